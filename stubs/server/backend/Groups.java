// Stands in for the app's backend: family groups (Group*, Group_Member.*, Group_Number.*) and scales (Device_User.*).
package backend;

import backend.Backend.Call;
import backend.Backend.Fail;

import java.io.File;
import java.util.*;

import static backend.Backend.m;

public class Groups {

	public static class Group {
		public int id; public String number, name, pwd, creator; public long created = Backend.now();
		public final Set<String> members = new LinkedHashSet<>();
	}

	public static class Device {
		public String udid, type = "scale", owner = "";
		public final Set<Integer> groups = new LinkedHashSet<>();
		public final Map<String, String> users = new LinkedHashMap<>(); // UUID -> remark
	}

	final Backend b;
	final Map<Integer, Group> groups = new LinkedHashMap<>();
	final Map<String, String> reserved = new HashMap<>(); // UUID -> reserved group number
	final Map<String, Device> devices = new LinkedHashMap<>();
	int nextId = 1;

	Groups(Backend b) {
		this.b = b;
		// data/scales.txt: one UDID a line, optionally followed by its type ("scale" or "cube")
		for (String line : Backend.read(new File(b.dataDir, "scales.txt")).split("\\r?\\n")) {
			String[] t = line.trim().split("\\s+");
			if (t[0].isEmpty() || t[0].startsWith("#")) continue;
			Device d = new Device();
			d.udid = t[0];
			if (t.length > 1) d.type = t[1];
			devices.put(d.udid, d);
		}
		b.on("Group_Number.CreateGroupNum", true, c -> m("group_num", reserve(c.me.uuid)));
		b.on("Group.CreateGroup", true, c -> {
			String num = c.need("group_num");
			if (!num.equals(reserved.get(c.me.uuid))) throw new Fail("家庭群号无效，请刷新后重试");
			return m("group_id", create(c.me.uuid, num, c.need("group_pwd"), c.s("group_name")).id);
		});
		b.on("Group.QuickCreateGroup", true, c -> m("group_id",
				create(c.me.uuid, reserve(c.me.uuid), Backend.rnd("0123456789", 4), "家庭群" + (groupsOf(c.me.uuid).size() + 1)).id));
		b.on("Group_Member.JoinGroup", true, c -> {
			Group g = null;
			for (Group x : groups.values()) if (x.number.equals(c.need("group_num"))) g = x;
			if (g == null || !g.pwd.equals(c.s("group_pwd"))) throw new Fail("家庭群号或密码错误");
			if (g.members.contains(c.me.uuid)) throw new Fail(200, 2, "你已经在这个家庭群中了");
			join(g, c.me.uuid);
			return m("group_id", g.id);
		});
		b.on("Group.GetList", true, c -> {
			List<Object> out = new ArrayList<>();
			for (Group g : Backend.page(groupsOf(c.me.uuid), c, 1000)) out.add(json(g, c.me, c.i("member_perpage", 4)));
			return m("groups", out);
		});
		b.on("Group.RemoveGroup", true, c -> {
			Group g = mine(c);
			if (!g.creator.equals(c.me.uuid)) throw new Fail("只有群主才能解散家庭群");
			if (!g.pwd.equals(c.s("group_pwd"))) throw new Fail("家庭群密码错误");
			groups.remove(g.id);
			prune();
			return m("msg", "已解散家庭群");
		});
		b.on("Group_Member.QuitGroup", true, c -> {
			Group g = mine(c);
			if (g.creator.equals(c.me.uuid)) throw new Fail("群主不能退出家庭群，请解散家庭群");
			g.members.remove(c.me.uuid);
			prune();
			return m("msg", "已退出家庭群");
		});
		b.on("Group_Member.GetList", true, c -> {
			List<Object> out = new ArrayList<>();
			for (String u : Backend.page(new ArrayList<>(mine(c).members), c, 20)) out.add(b.users.who(u, c.me));
			return m("members", out);
		});
		b.on("Group_Member.RemoveGroupMember", true, c -> {
			Group g = mine(c);
			String o = c.need("other_UUID");
			if (!g.creator.equals(c.me.uuid)) throw new Fail("只有群主才能移除成员");
			if (o.equals(c.me.uuid)) throw new Fail("不能移除自己");
			if (!g.members.remove(o)) throw new Fail("该用户不在家庭群中");
			prune();
			return null;
		});
		b.on("Group.ChangeGroupName", true, c -> { mine(c).name = c.s("new_group_name"); return m("msg", "修改成功"); });
		b.on("Group.ChangeGroupPwd", true, c -> {
			Group g = mine(c);
			if (!g.creator.equals(c.me.uuid)) throw new Fail("只有群主才能修改密码");
			if (c.s("new_group_pwd").length() < 4) throw new Fail("密码不能少于4位");
			g.pwd = c.s("new_group_pwd");
			return m("msg", "修改成功");
		});

		b.on("Device_User.GetDeviceInfo", true, c -> {
			List<Object> out = new ArrayList<>();
			for (String id : c.s("UDIDs").split(",")) {
				Device d = devices.get(id.trim());
				if (d != null) out.add(json(d, c.me));
			}
			return m("devices", out);
		});
		b.on("Device_User.BindUserAndGroupIds", true, c -> bind(c, c.s("UDID"), c.s("group_ids")));
		b.on("Device_User.Bind", true, c -> bind(c, c.s("UDID"), ""));
		b.on("Device_User.BindGroupIds", true, c -> bind(c, c.s("device_id"), c.s("group_ids")));
		b.on("Device_User.GetList", true, c -> {
			List<Object> out = new ArrayList<>();
			for (Device d : devicesOf(c.me.uuid, c.has("deviceType") && !c.s("deviceType").equals("all") ? c.s("deviceType") : null))
				out.add(json(d, c.me));
			return m("devices", out);
		});
		b.on("Device_User.SetDeviceInfo", true, c -> {
			Device d = bound(c);
			d.users.put(c.me.uuid, c.s("name"));
			return m("msg", "设置成功");
		});
		b.on("Device_User.UnBindDeviceAndGroup", true, c -> {
			Device d = bound(c);
			Group first = d.groups.isEmpty() ? null : groups.get(d.groups.iterator().next());
			if (first != null && first.creator.equals(c.me.uuid)) {
				d.groups.clear(); d.users.clear(); d.owner = "";
			} else {
				d.users.remove(c.me.uuid);
				if (d.owner.equals(c.me.uuid)) d.owner = d.users.isEmpty() ? "" : d.users.keySet().iterator().next();
			}
			return m("msg", "解绑成功");
		});
		b.on("Device_User.GetDeviceBindedGroupInfo", true, c -> m("groups", json(bound(c), c.me).get("binded_groups")));
	}

	String reserve(String uuid) {
		Set<String> used = new HashSet<>(reserved.values());
		for (Group g : groups.values()) used.add(g.number);
		if (used.size() >= 10000) throw new IllegalStateException("no group numbers left");
		String n;
		do { n = String.format("%04d", Backend.RND.nextInt(10000)); } while (used.contains(n));
		reserved.put(uuid, n);
		return n;
	}

	Group create(String uuid, String number, String pwd, String name) {
		reserved.remove(uuid);
		Group g = new Group();
		g.id = nextId++; g.number = number; g.pwd = pwd; g.name = name; g.creator = uuid;
		g.members.add(uuid);
		groups.put(g.id, g);
		return g;
	}

	void join(Group g, String uuid) {
		if (g.members.add(uuid)) b.feeds.notice(g.creator, uuid, "join_group", 0, "加入了家庭群" + g.name);
	}

	Map<String, Object> bind(Call c, String udid, String groupIds) throws Fail {
		Device d = devices.get(udid);
		if (d == null) throw new Fail("设备不存在");
		List<Group> add = new ArrayList<>();
		for (String id : groupIds.split(",")) {
			if (id.trim().isEmpty()) continue;
			Group g = null;
			try { g = groups.get(Integer.parseInt(id.trim())); } catch (NumberFormatException e) { /* unknown id */ }
			if (g == null || !g.members.contains(c.me.uuid)) throw new Fail("家庭群不存在");
			add.add(g);
		}
		if (add.isEmpty()) {
			if (d.groups.isEmpty()) throw new Fail("该设备还没有绑定家庭群");
			for (int id : d.groups) join(groups.get(id), c.me.uuid);
		}
		for (Group g : add) d.groups.add(g.id);
		if (!d.users.containsKey(c.me.uuid)) d.users.put(c.me.uuid, "");
		if (d.owner.isEmpty()) d.owner = c.me.uuid;
		return m("msg", "绑定成功");
	}

	/** After a group or membership goes: drop gone groups from scales, and users who share no group with a scale. */
	void prune() {
		for (Device d : devices.values()) {
			d.groups.retainAll(groups.keySet());
			d.users.keySet().removeIf(u -> {
				for (int id : d.groups) if (groups.get(id).members.contains(u)) return false;
				return true;
			});
			if (!d.users.containsKey(d.owner)) d.owner = d.users.isEmpty() ? "" : d.users.keySet().iterator().next();
		}
	}

	Group mine(Call c) throws Fail { return member(c.i("group_id", -1), c.me.uuid); }

	Group member(int id, String uuid) throws Fail {
		Group g = groups.get(id);
		if (g == null || !g.members.contains(uuid)) throw new Fail("家庭群不存在");
		return g;
	}

	Device bound(Call c) throws Fail {
		Device d = devices.get(c.s("UDID"));
		if (d == null || !d.users.containsKey(c.me.uuid)) throw new Fail("您没有绑定该设备");
		return d;
	}

	public List<Group> groupsOf(String uuid) {
		List<Group> r = new ArrayList<>();
		for (Group g : groups.values()) if (g.members.contains(uuid)) r.add(g);
		return r;
	}

	public List<Device> devicesOf(String uuid, String type) {
		List<Device> r = new ArrayList<>();
		for (Device d : devices.values())
			if (d.users.containsKey(uuid) && (type == null || type.equals(d.type)))
				r.add(d); // prune() keeps every bound user in one of the scale's groups
		return r;
	}

	Map<String, Object> json(Group g, Users.User viewer, int memberCap) {
		boolean in = viewer != null && g.members.contains(viewer.uuid);
		List<Object> ms = new ArrayList<>();
		if (in) for (String u : g.members) if (ms.size() < memberCap) ms.add(b.users.who(u, viewer));
		return m("group_id", g.id, "number", g.number, "groupname", g.name, "password", in ? g.pwd : "",
				"amount", g.members.size(), "is_creator", viewer != null && g.creator.equals(viewer.uuid), "members", ms);
	}

	Map<String, Object> json(Device d, Users.User viewer) {
		StringBuilder ids = new StringBuilder();
		List<Object> bg = new ArrayList<>();
		for (int id : d.groups) {
			ids.append(ids.length() == 0 ? "" : ",").append(id);
			Group g = groups.get(id);
			if (viewer != null && g.members.contains(viewer.uuid)) bg.add(json(g, viewer, 4));
		}
		return m("UDID", d.udid, "type", d.type, "name", viewer == null ? "" : d.users.getOrDefault(viewer.uuid, ""),
				"is_owner", viewer != null && d.owner.equals(viewer.uuid) ? 1 : 0, "group_ids", ids.toString(), "binded_groups", bg);
	}
}
