// Stands in for the app's backend: a small in-memory server speaking the app's "service=Module.Method" API.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/** HTTP plumbing, envelope, CDN, share, plugins and version. Domains: {@link Users}, {@link Groups}, {@link Scales}, {@link Feeds}. */
public class Backend {

	/** Business failure (ret 200 + data.code), or ret 400/401 with a top-level msg. */
	public static class Fail extends Exception {
		final int ret, code;
		public Fail(int ret, int code, String msg) { super(msg); this.ret = ret; this.code = code; }
		public Fail(String msg) { this(200, 1, msg); }
	}

	public interface Api { Map<String, Object> call(Call c) throws Fail; }

	public static class Part {
		public final String filename, type; public final byte[] data;
		Part(String filename, String type, byte[] data) { this.filename = filename; this.type = type; this.data = data; }
	}

	/** One API request: form fields, file parts and the caller. */
	public static class Call {
		public final Map<String, String> p; public final Map<String, Part> files; public Users.User me;
		Call(Map<String, String> p, Map<String, Part> files) { this.p = p; this.files = files; }
		public boolean has(String k) { String v = p.get(k); return v != null && !v.isEmpty(); }
		public String s(String k) { String v = p.get(k); return v == null ? "" : v; }
		public String need(String k) throws Fail { if (!has(k)) throw new Fail(400, 0, "缺少参数: " + k); return p.get(k); }
		public double d(String k, double def) throws Fail {
			if (!has(k)) return def;
			try { return Double.parseDouble(p.get(k).trim()); } catch (NumberFormatException e) { throw new Fail(400, 0, "参数错误: " + k); }
		}
		public long l(String k, long def) throws Fail { return (long) d(k, def); }
		public int i(String k, int def) throws Fail { return (int) d(k, def); }
	}

	static final Gson GSON = new Gson();
	static final SecureRandom RND = new SecureRandom();
	static final ZoneId TZ = ZoneId.of(System.getProperty("scale.tz", "Asia/Shanghai"));

	final Map<String, Api> apis = new HashMap<>();
	final Set<String> open = new HashSet<>();
	String version;
	final File dataDir = new File(System.getProperty("scale.data", "stubs/server/data"));
	final Map<String, Part> uploads = new ConcurrentHashMap<>();
	final Map<String, Object[]> shares = new HashMap<>(); // token -> {type, type_struct}
	public final Users users; public final Groups groups; public final Scales scales; public final Feeds feeds;
	private String base;

	public Backend() { this(System.getProperty("scale.version", "1.0")); }

	public Backend(String version) {
		this.version = version;
		users = new Users(this); groups = new Groups(this); scales = new Scales(this); feeds = new Feeds(this);
		on("CDN.UploadFile", false, this::upload);
		on("Share.SetInfo", false, c -> {
			String t;
			do { t = rnd("abcdefghijkmnpqrstuvwxyz23456789", 12); } while (shares.containsKey(t));
			shares.put(t, new Object[]{c.need("type"), json(c.s("type_struct"), "type_struct")});
			return m("token", t);
		});
		on("Share.GetInfoByToken", false, c -> {
			Object[] s = shares.get(c.s("token").trim());
			if (s == null) throw new Fail("邀请码无效");
			return m("info", m("type", s[0], "type_struct", s[1]));
		});
		on("SPlugin.GetAllPlugin", true, c -> {
			JsonElement e = json(read(new File(dataDir, "plugins.json")).replace("{server}/", url()), "plugins.json"); // {"plugins":[...]}
			return m("plugins", e.isJsonObject() && e.getAsJsonObject().has("plugins") ? e.getAsJsonObject().get("plugins") : new ArrayList<>());
		});
		on("Version.GetNewestVersion", false, c -> m("info", m("version", this.version,
				"update_content", "新版本 " + this.version, "url", url() + "app/famille_scale.apk", "force", 0)));
	}

	void on(String service, boolean auth, Api a) { apis.put(service, a); if (!auth) open.add(service); }

	// ---------------------------------------------------------------- server life

	public synchronized String start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return base;
	}

	/** Sets the newest version that Version.GetNewestVersion reports (at start the setting scale.version). */
	public synchronized void setVersion(String version) { this.version = version; }

	/** Base URL with a trailing slash, e.g. http://127.0.0.1:8080/ */
	public String url() { return base == null ? "http://127.0.0.1/" : base; }

	public static void main(String[] args) throws IOException {
		Backend b = new Backend(args.length > 1 ? args[1] : System.getProperty("scale.version", "1.0"));
		System.out.println("backend at " + b.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = new LinkedHashMap<>();
			Map<String, Part> files = new LinkedHashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				byte[] body = readAll(ex.getRequestBody());
				String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				if (ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, p, files);
				else form(new String(body, StandardCharsets.ISO_8859_1), p);
			} else if (!p.containsKey("service")) {
				if (serveStatic(ex, path)) return;
			}
			String out;
			if (!p.containsKey("service") && (p.containsKey("friendsubmit") || p.containsKey("agreesubmit") || p.containsKey("addsubmit"))) {
				synchronized (this) { out = GSON.toJson(users.friendRequest(p)); }
			} else {
				synchronized (this) { out = GSON.toJson(dispatch(new Call(p, files))); }
			}
			send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 200, "application/json; charset=utf-8",
					GSON.toJson(m("ret", 500, "data", m(), "msg", "服务器内部错误")).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	Map<String, Object> dispatch(Call c) {
		try {
			String service = c.need("service");
			Api a = apis.get(service);
			if (a == null) throw new Fail(400, 0, "未知服务: " + service);
			String tok = c.has("m_auth") ? c.s("m_auth") : c.s("token");
			c.me = users.bySession(tok);
			if (c.me == null && !open.contains(service)) throw new Fail(401, 0, "登录信息已过期，请重新登录");
			Map<String, Object> data = m("code", 0, "msg", "");
			Map<String, Object> r = a.call(c);
			if (r != null) data.putAll(r);
			return m("ret", 200, "data", data, "msg", data.get("msg"));
		} catch (Fail f) {
			if (f.ret != 200) return m("ret", f.ret, "data", m(), "msg", f.getMessage());
			return m("ret", 200, "data", m("code", f.code, "msg", f.getMessage()), "msg", f.getMessage());
		}
	}

	boolean serveStatic(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("/uploads/")) {
			String name = path.substring(9);
			int bang = name.indexOf('!');
			if (bang >= 0) name = name.substring(0, bang);
			Part f = uploads.get(name);
			if (f == null) send(ex, 404, "text/plain", "not found".getBytes());
			else send(ex, 200, f.type, f.data);
			return true;
		}
		if (path.matches("/pages/[a-z0-9_]+\\.html")) {
			File f = new File(dataDir, path.substring(1));
			if (f.isFile()) send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(f.toPath()));
			else send(ex, 404, "text/plain", "not found".getBytes());
			return true;
		}
		if (path.equals("/app/famille_scale.apk")) {
			File f = new File(dataDir, "famille_scale.apk");
			if (f.isFile()) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
			else send(ex, 404, "text/plain", "not found".getBytes());
			return true;
		}
		if (path.equals("/scale/share/scale")) {
			Map<String, String> q = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), q);
			String token = q.getOrDefault("token", "");
			JsonElement s;
			synchronized (this) { s = shares.containsKey(token) ? (JsonElement) shares.get(token)[1] : null; }
			JsonElement nick = s != null && s.isJsonObject() ? s.getAsJsonObject().get("nickname") : null;
			String html = s == null ? "<p>邀请码无效</p>" : "<p>" + esc(nick == null ? "" : nick.getAsString())
					+ " 邀请您一起关注TA的体重信息。</p><p>邀请码：<b>FAMISCALE" + esc(token) + "</b></p><p><a href=\"" + url()
					+ "app/famille_scale.apk\">下载应用</a></p>";
			html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>家庭邀请</title></head><body>" + html + "</body></html>";
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		return false;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(body); }
	}

	// ---------------------------------------------------------------- CDN

	Map<String, Object> upload(Call c) throws Fail {
		Part f = null;
		for (String k : new String[]{"Filedata", "sounddata", "file"}) if (f == null) f = c.files.get(k);
		if (f == null && !c.files.isEmpty()) f = c.files.values().iterator().next();
		if (f == null || f.data.length == 0) throw new Fail("没有上传文件");
		String fn = f.filename == null ? "" : f.filename.toLowerCase();
		String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : f.type.startsWith("audio") ? ".amr" : ".jpg";
		if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".bin";
		String type = ext.equals(".amr") ? "audio/amr" : ext.equals(".png") ? "image/png"
				: ext.equals(".jpg") || ext.equals(".jpeg") ? "image/jpeg" : f.type;
		String name = rnd("0123456789abcdef", 20) + ext;
		uploads.put(name, new Part(name, type, f.data));
		return m("url", url() + "uploads/" + name);
	}

	// ---------------------------------------------------------------- parsing

	static void form(String s, Map<String, String> out) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			out.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
		}
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
	}

	static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, Part> files) {
		String b = null;
		for (String x : ct.split(";")) if (x.trim().startsWith("boundary=")) b = x.trim().substring(9).replace("\"", "");
		if (b == null) return;
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hEnd < 0 || hEnd > next) break;
			String head = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, next - 2));
			String name = attr(head, "name"), filename = attr(head, "filename"), type = "application/octet-stream";
			for (String line : head.split("\r\n"))
				if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
			if (name != null) {
				if (filename != null) files.put(name, new Part(filename, type, data));
				else p.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static String attr(String head, String key) {
		Matcher mt = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return mt.find() ? mt.group(1) : null;
	}

	static int indexOf(byte[] a, byte[] k, int from) {
		outer:
		for (int i = from; i <= a.length - k.length; i++) {
			for (int j = 0; j < k.length; j++) if (a[i + j] != k[j]) continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
		return o.toByteArray();
	}

	static String read(File f) {
		try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); } catch (IOException e) { return ""; }
	}

	// ---------------------------------------------------------------- small helpers

	/** Parses JSON text sent in a form field. */
	static JsonElement json(String text, String field) throws Fail {
		try { return JsonParser.parseString(text.isEmpty() ? "{}" : text); } catch (RuntimeException e) { throw new Fail(400, 0, "参数错误: " + field); }
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	static <T> List<T> page(List<T> all, Call c, int defPer) throws Fail {
		int per = Math.max(1, c.i("perpage", defPer)), from = (Math.max(1, c.i("page", 1)) - 1) * per;
		return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + per)));
	}

	static String rnd(String abc, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
		return sb.toString();
	}

	static long now() { return System.currentTimeMillis() / 1000; }

	static String shortDate(long sec) { return DateTimeFormatter.ofPattern("yyyyMMdd").withZone(TZ).format(Instant.ofEpochSecond(sec)); }

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
