// Stands in for the app's backend: accounts, sessions, aliases and family requests (User_*).
package backend;

import backend.Backend.Call;
import backend.Backend.Fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import static backend.Backend.m;

public class Users {

	public static class User {
		public String uuid, email, salt, pwd, nickname, avatar = "", loginType = "email";
		public int isNew = 1;
		public long created = Backend.now();
		public final Scales.Profile prof = new Scales.Profile();
	}

	final Backend b;
	final Map<String, User> byId = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();   // token -> UUID
	final Map<String, String> aliases = new HashMap<>();    // owner|target -> alias
	final Set<String> friends = new HashSet<>();            // a|b, both directions
	final Set<String> requests = new HashSet<>();           // applicant|target
	final Map<String, String> outbox = new HashMap<>();     // e-mail -> last reset mail text

	Users(Backend b) {
		this.b = b;
		b.on("User_Register.Email", false, this::register);
		b.on("User_Login.Email", false, this::login);
		b.on("User_Enter.Heartbeat", true, c -> m("info", b.scales.heartbeat(c.me.prof)));
		b.on("User_Logout.logout", false, c -> {
			for (String t : new String[]{c.s("token"), c.s("m_auth")}) {
				String id = sessions.get(t);
				if (id != null && (!c.has("UUID") || id.equals(c.s("UUID")))) sessions.remove(t);
			}
			return null;
		});
		b.on("User_Info.GetUserInfo", true, c -> {
			User u = c.has("other_UUID") ? byId.get(c.s("other_UUID")) : c.me;
			if (u == null) throw new Fail("用户不存在");
			Map<String, Object> info = info(u, c.me);
			info.put("pics", b.feeds.recentPics(u.uuid, c.me.uuid, c.i("feed_pic_num", 6)));
			return m("info", info);
		});
		b.on("User_Info.ChangeAvatar", true, c -> {
			c.me.avatar = c.need("avatar_url");
			return m("msg", "修改头像成功");
		});
		b.on("User_Info.ChangeNickname", true, c -> {
			String n = c.s("nickname").trim();
			if (n.isEmpty()) throw new Fail(400, 0, "昵称不能为空");
			c.me.nickname = n;
			return m("msg", "修改昵称成功");
		});
		b.on("User_Info.ChangePassword", true, c -> {
			if (!hash(c.me.salt, c.s("password")).equals(c.me.pwd)) throw new Fail("当前密码错误");
			String np = c.s("new_password");
			if (np.length() < 6) throw new Fail("新密码不能少于6位");
			if (!np.equals(c.s("new_password_confirm"))) throw new Fail("两次输入的密码不一致");
			setPassword(c.me, np);
			return m("msg", "修改密码成功");
		});
		b.on("User_Info.findPasswordByEmail", false, c -> {
			User u = byEmail(c.need("email"));
			if (u == null) throw new Fail("该邮箱还没有注册");
			String tmp = Backend.rnd("0123456789", 8);
			setPassword(u, tmp);
			outbox.put(u.email, "您的临时密码是 " + tmp + "，登录后请修改密码。");
			System.out.println("[mail to " + u.email + "] " + outbox.get(u.email));
			return m("msg", "重置密码邮件已发送至 " + u.email + "，请查收");
		});
		b.on("User_Relation.ChangeAlias", true, c -> {
			User o = byId.get(c.need("other_UUID"));
			if (o == null) throw new Fail("用户不存在");
			aliases.put(c.me.uuid + "|" + o.uuid, c.s("alias"));
			return m("msg", "修改备注成功");
		});
	}

	Map<String, Object> register(Call c) throws Fail {
		String email = c.need("email").trim(), pw = c.need("password");
		if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) throw new Fail("请输入合法的邮箱地址");
		if (pw.length() < 6) throw new Fail("密码不能少于6位");
		if (c.p.containsKey("confirm_password") && !pw.equals(c.s("confirm_password"))) throw new Fail("两次输入的密码不一致");
		if (byEmail(email) != null) throw new Fail(200, 4, "该邮箱已经注册，请直接登录");
		User u = new User();
		do { u.uuid = "u" + Backend.rnd("0123456789abcdef", 16); } while (byId.containsKey(u.uuid));
		u.email = email;
		u.nickname = c.has("nickname") ? c.s("nickname") : email.substring(0, email.indexOf('@'));
		u.avatar = c.s("avatar");
		setPassword(u, pw);
		byId.put(u.uuid, u);
		Map<String, Object> info = info(u, u);
		info.put("token", newSession(u));
		return m("info", info);
	}

	Map<String, Object> login(Call c) throws Fail {
		User u = byEmail(c.need("email"));
		if (u == null || !hash(u.salt, c.s("password")).equals(u.pwd)) throw new Fail("用户名或密码错误");
		Map<String, Object> info = info(u, u);
		info.put("token", newSession(u));
		u.isNew = 0;
		return m("info", info);
	}

	/** Legacy path calls from the member page: family request (addsubmit), agree (agreesubmit), delete/ignore (friendsubmit). */
	Map<String, Object> friendRequest(Map<String, String> p) {
		User me = bySession(p.containsKey("m_auth") ? p.get("m_auth") : p.getOrDefault("token", ""));
		if (me == null) return m("error", 1, "msg", "请先登录");
		String other = p.containsKey("friendsubmit") ? p.getOrDefault("uid", "") : p.getOrDefault("applyuid", "");
		if (!byId.containsKey(other) || other.equals(me.uuid)) return m("error", 1, "msg", "用户不存在");
		if (p.containsKey("friendsubmit")) {
			friends.remove(me.uuid + "|" + other); friends.remove(other + "|" + me.uuid);
			requests.remove(other + "|" + me.uuid); requests.remove(me.uuid + "|" + other);
		} else if (p.containsKey("agreesubmit")) {
			if (!requests.remove(other + "|" + me.uuid) && !friends.contains(me.uuid + "|" + other))
				return m("error", 1, "msg", "没有该家人的申请");
			friends.add(me.uuid + "|" + other); friends.add(other + "|" + me.uuid);
		} else {
			requests.add(me.uuid + "|" + other);
		}
		return m("error", 0, "msg", "");
	}

	/** User object as the viewer sees it (LoginInfo / other user). */
	Map<String, Object> info(User u, User viewer) {
		return m("UUID", u.uuid, "username", u.email, "nickname", u.nickname, "avatar", u.avatar,
				"alias", alias(viewer, u), "login_type", u.loginType, "is_new", u.isNew,
				"scale_num", b.groups.devicesOf(u.uuid, "scale").size(), "cube_num", b.groups.devicesOf(u.uuid, "cube").size(),
				"group_num", b.groups.groupsOf(u.uuid).size(), "fav_num", b.feeds.favCount(u.uuid),
				"not_read_notice_num", b.feeds.unread(u.uuid), "scale_info", b.scales.json(u.prof));
	}

	/** Author fields shared by feeds, comments, members and notices. */
	Map<String, Object> who(String uuid, User viewer) {
		User u = byId.get(uuid);
		return m("UUID", uuid, "uid", uuid, "nickname", u == null ? "" : u.nickname, "avatar", u == null ? "" : u.avatar,
				"alias", u == null ? "" : alias(viewer, u), "username", u == null ? "" : u.email);
	}

	String alias(User viewer, User u) { return viewer == null ? "" : aliases.getOrDefault(viewer.uuid + "|" + u.uuid, ""); }

	public User bySession(String token) { String id = token == null ? null : sessions.get(token); return id == null ? null : byId.get(id); }

	public User get(String uuid) { return byId.get(uuid); }

	User byEmail(String email) {
		for (User u : byId.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	/** Whether the two users are family: one agreed to the other's family request. */
	public boolean family(String uuid, String other) { synchronized (b) { return friends.contains(uuid + "|" + other); } }

	/** Last password-reset mail sent to this address (the stand-in sends no real mail). */
	public String mail(String email) { return outbox.get(email); }

	String newSession(User u) {
		String t;
		do { t = Backend.rnd("0123456789abcdefghijklmnopqrstuvwxyz", 32); } while (sessions.containsKey(t));
		sessions.put(t, u.uuid);
		return t;
	}

	void setPassword(User u, String pw) { u.salt = Backend.rnd("0123456789abcdef", 16); u.pwd = hash(u.salt, pw); }

	static String hash(String salt, String pw) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest((salt + pw).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : h) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}
}
