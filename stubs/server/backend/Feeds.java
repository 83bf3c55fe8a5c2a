// Stands in for the app's backend: family feed, likes/favourites, comments and notices (Feed*, Notice.*).
package backend;

import backend.Backend.Call;
import backend.Backend.Fail;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import static backend.Backend.m;

public class Feeds {

	public static class Feed {
		public int id; public String uuid, type, message; public long dateline = Backend.now();
		public final Set<Integer> groups = new LinkedHashSet<>();
		public final List<Map<String, Object>> pics = new ArrayList<>(), sounds = new ArrayList<>();
		public Map<String, Object> typeStruct;
	}

	static class Comment { int id, feedId; String uuid, message; long dateline = Backend.now(); }

	static class Notice { int id, feedId; String to, actor, type, message; long dateline = Backend.now(); boolean read; }

	final Backend b;
	final Map<Integer, Feed> feeds = new LinkedHashMap<>();
	final List<Comment> comments = new ArrayList<>();
	final Map<String, List<Integer>> loves = new HashMap<>(); // UUID -> feed ids, oldest first
	final List<Notice> notices = new ArrayList<>();
	int nextFeed = 1, nextComment = 1, nextNotice = 1;

	Feeds(Backend b) {
		this.b = b;
		b.on("Feed.PostFeed", true, this::post);
		b.on("Feed_Info.GetListByGroup", true, c -> {
			int gid = c.i("group_id", 0);
			if (gid != 0) b.groups.mine(c);
			return list(c, f -> gid == 0 || f.groups.contains(gid));
		});
		b.on("Feed_Info.GetListByLove", true, c -> {
			List<Feed> r = new ArrayList<>();
			List<Integer> mine = loves.getOrDefault(c.me.uuid, new ArrayList<>());
			for (int i = mine.size() - 1; i >= 0; i--) if (visible(feeds.get(mine.get(i)), c.me.uuid)) r.add(feeds.get(mine.get(i)));
			return m("feeds", views(Backend.page(r, c, 10), c.me));
		});
		b.on("Feed_Info.GetSameGroupFeedList", true, c -> {
			String o = c.need("other_UUID");
			return list(c, f -> f.uuid.equals(o));
		});
		b.on("Feed_Info.SearchByKeyword", true, c -> {
			String k = c.need("keyword").toLowerCase();
			return list(c, f -> f.message.toLowerCase().contains(k));
		});
		b.on("Feed.DeleteFeed", true, c -> {
			Feed f = feed(c);
			if (!f.uuid.equals(c.me.uuid)) throw new Fail("只能删除自己的帖子");
			feeds.remove(f.id);
			comments.removeIf(x -> x.feedId == f.id);
			notices.removeIf(x -> x.feedId == f.id);
			for (List<Integer> l : loves.values()) l.remove((Integer) f.id);
			return m("msg", "删除成功");
		});
		b.on("Feed_Fav.UploadLove", true, c -> {
			Feed f = feed(c);
			List<Integer> mine = loves.computeIfAbsent(c.me.uuid, k -> new ArrayList<>());
			boolean had = mine.remove((Integer) f.id);
			if (c.i("will_love", 1) == 1) {
				mine.add(f.id);
				if (!had) notice(f.uuid, c.me.uuid, "love", f.id, "赞了你的帖子");
			}
			return null;
		});
		b.on("Feed_Comment.GetCommentList", true, c -> {
			Feed f = feed(c);
			List<Comment> all = new ArrayList<>();
			for (Comment x : comments) if (x.feedId == f.id) all.add(x);
			List<Object> out = new ArrayList<>();
			for (Comment x : Backend.page(all, c, 20)) {
				Map<String, Object> v = m("comment_id", x.id, "feed_id", x.feedId);
				v.putAll(b.users.who(x.uuid, c.me));
				v.put("message", x.message);
				v.put("dateline", x.dateline);
				out.add(v);
			}
			return m("comments", out);
		});
		b.on("Feed_Comment.UploadComment", true, c -> {
			Feed f = feed(c);
			if (!c.has("message")) throw new Fail("评论内容不能为空");
			Comment x = new Comment();
			x.id = nextComment++; x.feedId = f.id; x.uuid = c.me.uuid; x.message = c.s("message");
			comments.add(x);
			notice(f.uuid, c.me.uuid, "comment", f.id, x.message);
			return m("comment_id", x.id);
		});
		b.on("Feed_Comment.DeleteComment", true, c -> {
			int id = c.i("comment_id", -1);
			for (Comment x : comments)
				if (x.id == id) {
					if (!x.uuid.equals(c.me.uuid)) throw new Fail("只能删除自己的评论");
					comments.remove(x);
					return m("msg", "删除成功");
				}
			throw new Fail("评论不存在");
		});
		b.on("Notice.GetMyList", true, c -> {
			List<Notice> all = new ArrayList<>();
			for (int i = notices.size() - 1; i >= 0; i--) if (notices.get(i).to.equals(c.me.uuid)) all.add(notices.get(i));
			List<Object> out = new ArrayList<>();
			for (Notice n : Backend.page(all, c, 10)) {
				Map<String, Object> v = m("notice_id", n.id, "type", n.type);
				v.putAll(b.users.who(n.actor, c.me));
				v.putAll(m("message", n.message, "feed_id", n.feedId, "dateline", n.dateline, "is_read", n.read));
				n.read = true;
				out.add(v);
			}
			return m("notices", out);
		});
	}

	Map<String, Object> post(Call c) throws Fail {
		Feed f = new Feed();
		f.uuid = c.me.uuid;
		f.type = c.has("type") ? c.s("type") : "photo";
		f.message = c.s("message");
		String ids = c.s("group_ids");
		if (ids.equals("all")) for (Groups.Group g : b.groups.groupsOf(c.me.uuid)) f.groups.add(g.id);
		else for (String id : ids.split(",")) {
			try { if (!id.trim().isEmpty()) f.groups.add(b.groups.member(Integer.parseInt(id.trim()), c.me.uuid).id); }
			catch (NumberFormatException e) { throw new Fail(400, 0, "参数错误: group_ids"); }
		}
		if (c.has("pics")) for (JsonElement e : arr(c, "pics")) {
			JsonObject o = e.getAsJsonObject();
			String url = str(o, "url");
			if (!url.isEmpty()) f.pics.add(m("url", url, "width", num(o, "width", 480), "height", num(o, "height", 480)));
		}
		if (c.has("sounds")) for (JsonElement e : arr(c, "sounds")) {
			JsonObject o = e.getAsJsonObject();
			String url = str(o, "url");
			if (!url.isEmpty()) f.sounds.add(m("url", url, "total_time", num(o, "time", 0), "time", num(o, "time", 0)));
		}
		JsonElement ts = Backend.json(c.s("type_struct"), "type_struct");
		JsonObject o = ts.isJsonObject() ? ts.getAsJsonObject() : new JsonObject();
		f.typeStruct = m("content_type", num(o, "content_type", 0), "recipe_id", num(o, "recipe_id", 0),
				"week_num", num(o, "week_num", 0), "month_num", num(o, "month_num", 0), "url", str(o, "url"));
		if (f.message.isEmpty() && f.pics.isEmpty() && f.sounds.isEmpty()) throw new Fail("至少说点什么吧");
		f.id = nextFeed++;
		feeds.put(f.id, f);
		return m("feed_id", f.id, "msg", "发布成功");
	}

	static Iterable<JsonElement> arr(Call c, String k) throws Fail {
		JsonElement e = Backend.json(c.s(k), k);
		if (!e.isJsonArray()) throw new Fail(400, 0, "参数错误: " + k);
		List<JsonElement> r = new ArrayList<>();
		for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) r.add(x);
		return r;
	}

	static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

	static int num(JsonObject o, String k, int def) {
		try { return o.has(k) && !o.get(k).isJsonNull() && !str(o, k).isEmpty() ? (int) Double.parseDouble(str(o, k)) : def; }
		catch (NumberFormatException e) { return def; }
	}

	interface Filter { boolean ok(Feed f); }

	Map<String, Object> list(Call c, Filter flt) throws Fail {
		List<Feed> r = new ArrayList<>();
		for (Feed f : feeds.values()) if (visible(f, c.me.uuid) && flt.ok(f)) r.add(0, f);
		return m("feeds", views(Backend.page(r, c, 10), c.me));
	}

	Feed feed(Call c) throws Fail {
		Feed f = feeds.get(c.i("feed_id", -1));
		if (f == null || !visible(f, c.me.uuid)) throw new Fail("帖子不存在或已删除");
		return f;
	}

	boolean visible(Feed f, String uuid) {
		if (f == null) return false;
		if (f.uuid.equals(uuid)) return true;
		for (Groups.Group g : b.groups.groupsOf(uuid)) if (f.groups.contains(g.id)) return true;
		return false;
	}

	List<Object> views(List<Feed> fs, Users.User viewer) {
		List<Object> out = new ArrayList<>();
		for (Feed f : fs) {
			int n = 0;
			for (Comment x : comments) if (x.feedId == f.id) n++;
			StringBuilder ids = new StringBuilder();
			for (int g : f.groups) ids.append(ids.length() == 0 ? "" : ",").append(g);
			Map<String, Object> v = m("feed_id", f.id, "id", f.id, "idtype", "feedid", "type", f.type, "type_struct", f.typeStruct);
			v.putAll(b.users.who(f.uuid, viewer));
			v.remove("uid"); // FeedItem.uid is the old interface's number; a feed names its author by UUID
			v.putAll(m("message", f.message, "dateline", f.dateline, "group_ids", ids.toString(), "pic_list", f.pics,
					"pics_num", f.pics.size(), "sounds", f.sounds, "sounds_num", f.sounds.size(), "comments_num", n,
					"is_my_love", loves.getOrDefault(viewer.uuid, new ArrayList<>()).contains(f.id)));
			out.add(v);
		}
		return out;
	}

	/** Photo URLs of a user's newest feeds that the viewer can see. */
	List<Object> recentPics(String author, String viewer, int max) {
		List<Object> r = new ArrayList<>();
		List<Feed> all = new ArrayList<>(feeds.values());
		for (int i = all.size() - 1; i >= 0 && r.size() < max; i--)
			if (all.get(i).uuid.equals(author) && visible(all.get(i), viewer))
				for (Map<String, Object> p : all.get(i).pics) if (r.size() < max) r.add(p.get("url"));
		return r;
	}

	void notice(String to, String actor, String type, int feedId, String message) {
		if (to.equals(actor)) return;
		Notice n = new Notice();
		n.id = nextNotice++; n.to = to; n.actor = actor; n.type = type; n.feedId = feedId; n.message = message;
		notices.add(n);
	}

	int favCount(String uuid) {
		int n = 0;
		for (int id : loves.getOrDefault(uuid, new ArrayList<>())) if (visible(feeds.get(id), uuid)) n++;
		return n;
	}

	int unread(String uuid) {
		int n = 0;
		for (Notice x : notices) if (x.to.equals(uuid) && !x.read) n++;
		return n;
	}
}
