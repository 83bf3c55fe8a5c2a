/*
 * Exercises the family-group screens under Robolectric against a backend whose group state the
 * tests read directly through backend().groups. Each test sets up accounts and groups with service
 * calls, acts on the screens, then checks toasts, views and the backend's live Groups.Group
 * objects. Screens started for a result are built from the intent the shadow recorded, and their
 * results are handed back with receiveResult so the parent screen reloads. Much of the work is
 * asynchronous, so waitUntil polls for the expected state and settle drains the main looper. Order
 * matters: self() and me() read the current login, so group(self(), ...) must come after login().
 */
package com.garmedex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Device;
import com.garmedex.scale.model.Member;
import com.garmedex.scale.tools.HttpUtil;
import com.garmedex.scale.tools.UrlFormat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Groups;

/** Family groups, their members and a member's page. */
@RunWith(AppRunner.class)
public class GroupsTest extends AppTest {

    /**
     * Read at call time, so the value changes after every login() or theirGroup().
     */
    static String me() {
        return UserInfoMrg.getInstance().getLoginInfo().getUUID();
    }

    /** A new group "Home" created by this user ({UUID, token}). */
    static Groups.Group group(String[] user, String pwd) throws Exception {
        // Creating a group takes two calls: the first reply's "group_num" is passed to
        // CreateGroup, and that reply's "group_id" is used to find the backend object.
        String num = call("token", user[1], "service", "Group_Number.CreateGroupNum").getString("group_num");
        int id = call("token", user[1], "service", "Group.CreateGroup", "group_num", num, "group_pwd", pwd, "group_name", "Home").getInt("group_id");
        // Returns the backend's own object rather than a copy of the reply, so tests see later
        // changes to its name, pwd and members.
        return group(user[0], id);
    }

    static Groups.Group group(String uuid, int id) {
        // Linear scan of the groups listed for uuid; returns null when none has this id, which
        // refusedDissolveKeepsTheGroup relies on.
        for (Groups.Group g : backend().groups.groupsOf(uuid)) if (g.id == id) return g;
        return null;
    }

    /** The logged-in user: {UUID, token}. */
    static String[] self() {
        // Pairs UUID and token in the {UUID, token} order that group(String[], String) indexes as
        // user[0] and user[1].
        return new String[] { me(), UserInfoMrg.getInstance().getLoginInfo().getToken() };
    }

    /** Another new user's new group with this password; then a new user logs in. Returns that group. */
    static Groups.Group theirGroup(String pwd) throws Exception {
        // The group is created by the account from otherAccount() before login(), so the user who
        // logs in afterwards is not its creator.
        Groups.Group theirs = group(otherAccount(), pwd);
        login();
        return theirs;
    }

    /** A new user logs in and joins another new user's group, password 1111; returns that group. */
    static Groups.Group joinedGroup() throws Exception {
        Groups.Group theirs = theirGroup("1111");
        // The password matches the one theirGroup was given, so the join is expected to succeed.
        call("service", "Group_Member.JoinGroup", "group_num", theirs.number, "group_pwd", "1111");
        return theirs;
    }

    static String txt(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int i) {
        // Adapter positions count header views first, so i is offset by getHeaderViewsCount(); the
        // row is built fresh with no convertView, which works even before the list has laid out
        // its children.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    @Test
    public void myGroupsAreListed() throws Exception {
        login();
        Groups.Group g = group(self(), "1234");
        // myGroups(1) has already asserted that there is exactly one data row.
        View row = row(myGroups(1), 0);
        assertEquals("Home", txt(row, R.id.tvGroupName));
        assertEquals("家庭号：" + g.number, txt(row, R.id.tvGroupAccount));
    }

    /** Opens the add screen from My groups' "+" button, as the user does. */
    static AddGroupActivity addScreen() {
        return addScreen(launch(MyGroupActivity.class));
    }

    static AddGroupActivity addScreen(MyGroupActivity a) {
        click(a, R.id.ibAddGroup);
        // Robolectric records the started intent but does not launch the screen itself, so the
        // intent is replayed into a new activity.
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AddGroupActivity.class, next).setup().get();
    }

    @Test
    public void createGroup() throws Exception {
        login();
        MyGroupActivity a = myGroups(0);
        AddGroupActivity add = addScreen(a);
        click(add, R.id.llCreate);
        // A single character in the fourth number box means the number fetched through llCreate
        // has arrived; clicking create before that gives the toast checked in createAndJoinChecks.
        waitUntil(() -> text(add, R.id.tvNum3).length() == 1);
        ((TextView) add.findViewById(R.id.etPw)).setText("4321");
        click(add, R.id.btCreate);
        waitUntil(add::isFinishing);
        assertEquals("创建家庭群成功", ShadowToast.getTextOfLatestToast());
        // The user had no group before this test, so the new group is at index 0.
        Groups.Group g = backend().groups.groupsOf(me()).get(0);
        // The number is shown one character per box; joining the four boxes gives the full number,
        // e.g. "1","2","3","4" gives "1234".
        String number = text(add, R.id.tvNum0) + text(add, R.id.tvNum1) + text(add, R.id.tvNum2) + text(add, R.id.tvNum3);
        assertEquals(number, g.number);
        assertEquals("4321", g.pwd);
        // Delivers the add screen's result to My groups as the system would; without it the list
        // keeps zero rows.
        shadowOf(a).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ListView list = (ListView) a.findViewById(R.id.listView);
        // Data rows are the adapter count minus header and footer views; this is polled because
        // the reload is asynchronous.
        waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        assertEquals("家庭号：" + number, txt(row(list, 0), R.id.tvGroupAccount));
    }

    @Test
    public void joinGroup() throws Exception {
        Groups.Group g = theirGroup("7777");
        AddGroupActivity add = addScreen();
        click(add, R.id.llJoin);
        int[] boxes = { R.id.etNum0, R.id.etNum1, R.id.etNum2, R.id.etNum3 };
        // Box i takes one character of the number, substring(i, i + 1).
        for (int i = 0; i < 4; i++) ((TextView) add.findViewById(boxes[i])).setText(g.number.substring(i, i + 1));
        ((TextView) add.findViewById(R.id.etJoinPw)).setText("7777");
        click(add, R.id.btJoin);
        waitUntil(add::isFinishing);
        assertEquals("加入家庭群成功", ShadowToast.getTextOfLatestToast());
        // Membership is checked on the backend's live list, not in the UI.
        assertTrue(g.members.contains(me()));
    }

    /** My groups with its list loaded (count rows). */
    static MyGroupActivity myGroups(int count) {
        MyGroupActivity a = launch(MyGroupActivity.class);
        ListView list = (ListView) a.findViewById(R.id.listView);
        // The refresh header's last-updated text is the signal that loading has finished; only
        // then is the row count asserted.
        waitUntil(() -> text(a, R.id.head_lastUpdatedTextView).startsWith("最近更新"));
        assertEquals(count, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        return a;
    }

    static View row(MyGroupActivity a, int i) {
        return row((ListView) a.findViewById(R.id.listView), i);
    }

    /** Clicks a view in a row and opens the screen it starts for a result. */
    static <T extends android.app.Activity> T open(MyGroupActivity a, View v, Class<T> type) {
        // performClick returns false when the view has no click listener, which fails the test
        // here.
        assertTrue(v.performClick());
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void renameGroupAndChangePassword() throws Exception {
        login();
        Groups.Group g = group(self(), "1234");
        MyGroupActivity a = myGroups(1);
        // Both the name and the edit-password link open GroupPwActivity; the view clicked decides
        // what it edits, seen from etPw holding the name here and the password below.
        GroupPwActivity name = open(a, row(a, 0).findViewById(R.id.tvGroupName), GroupPwActivity.class);
        assertEquals("Home", text(name, R.id.etPw));
        ((TextView) name.findViewById(R.id.etPw)).setText("Our home");
        click(name, R.id.btConfirm);
        waitUntil(() -> "Our home".equals(g.name));
        // Without handing the result back, row 0 would still show "Home".
        shadowOf(a).receiveResult(name.getIntent(), shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("Our home", txt(row(a, 0), R.id.tvGroupName));

        GroupPwActivity pw = open(a, row(a, 0).findViewById(R.id.tvEditPw), GroupPwActivity.class);
        assertEquals("1234", text(pw, R.id.etPw));
        ((TextView) pw.findViewById(R.id.etPw)).setText("5678");
        click(pw, R.id.btConfirm);
        // A password change needs a second confirmation through btPositive before the backend
        // changes.
        click(pw, R.id.btPositive);
        waitUntil(() -> "5678".equals(g.pwd));
    }

    /** Clicks the view showing this text (or its nearest ancestor that listens for clicks). */
    static void clickText(android.app.Activity a, String text) {
        // Settles first so a menu or dialog that is still appearing is in the view tree before it
        // is searched.
        settle();
        View v = byText(a.getWindow().getDecorView(), text, true);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        assertTrue(v.performClick());
        settle();
    }

    @Test
    public void quitAndDissolveGroups() throws Exception {
        // joinedGroup makes the user a member of another account's group, and the next line adds
        // one the user created, so My groups lists two rows.
        Groups.Group theirs = joinedGroup();
        group(self(), "2222");
        MyGroupActivity a = myGroups(2);
        // The test expects row 0 to be the joined group, offering "退出"; after leaving it, row 0 is
        // the user's own group, offering "解散".
        assertTrue(row(a, 0).findViewById(R.id.llAvatarList).performLongClick());
        clickText(a, "退出");
        waitUntil(() -> !theirs.members.contains(me()));
        assertTrue(row(a, 0).findViewById(R.id.llAvatarList).performLongClick());
        clickText(a, "解散");
        // Dissolving removes the user's only remaining group, so the backend list becomes empty.
        waitUntil(() -> backend().groups.groupsOf(me()).isEmpty());
    }

    @Test
    public void inviteToGroupBySms() throws Exception {
        login();
        Groups.Group g = group(self(), "3456");
        MyGroupActivity a = myGroups(1);
        assertTrue(row(a, 0).findViewById(R.id.ibGroupAdd).performClick());
        // Removes starts recorded earlier so the next started activity is the one the SMS choice
        // launches.
        shadowOf(a).clearNextStartedActivities(); // the login's main screen
        clickText(a, "手机短信");
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.startsWith("Tester邀请您加入") && body.contains(UrlFormat.share_url));
        // The share token is everything after share_url in the body; resolving it on the backend
        // shows the group number and password the invite carries.
        String token = body.substring(body.indexOf(UrlFormat.share_url) + UrlFormat.share_url.length());
        JSONObject info = call("service", "Share.GetInfoByToken", "token", token).getJSONObject("info");
        assertEquals("group_info", info.getString("type"));
        assertEquals(g.number, info.getJSONObject("type_struct").getString("number"));
        assertEquals("3456", info.getJSONObject("type_struct").getString("password"));
    }

    /** Lets the screen's animations run to their end. */
    static void settle() {
        // Advances the main looper by one second of simulated time, running the tasks and
        // animation frames due in that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Confirms the dialog on screen, after checking its message. */
    static void confirm(String message) {
        // Takes the most recently shown dialog, so this must follow directly after the step that
        // shows it.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(d.findViewById(R.id.btPositive).performClick());
        settle();
    }

    @Test
    public void scaleUsersListedAndOneRemoved() throws Exception {
        login();
        Groups.Group g = group(self(), "1234");
        String[] them = otherAccount();
        call("token", them[1], "service", "Group_Member.JoinGroup", "group_num", g.number, "group_pwd", "1234");
        // Binding "FAMI-0005" to the group makes the group's members the users of that scale,
        // which the device screen lists below.
        call("service", "Device_User.BindUserAndGroupIds", "UDID", "FAMI-0005", "group_ids", "" + g.id);
        JSONObject devices = call("service", "Device_User.GetList");
        // A TypeToken is needed because Gson cannot recover the element type of List<Device> from
        // a plain Class.
        List<Device> mine = new Gson().fromJson(devices.getString("devices"), new TypeToken<List<Device>>() {}.getType());
        Intent intent = new Intent().putExtra("device", mine.get(0));
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
        click(detail, R.id.ibMore);
        clickText(detail, "查看绑定此秤的用户");
        Intent next = shadowOf(detail).getNextStartedActivity();
        GroupDetailActivity users = Robolectric.buildActivity(GroupDetailActivity.class, next).setup().get();
        GridView grid = (GridView) users.findViewById(R.id.gridview);
        // Two users: the logged-in user and the account that joined.
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        settle();
        // grid children exist only after layout, hence the settle above; child 1 is the other
        // member.
        assertEquals("Tester", txt(grid.getChildAt(1), R.id.tvItemNote));
        click(users, R.id.btGD_remove);
        settle();
        // In remove mode the user's own tile, child 0, shows no remove button while the other
        // member's does.
        assertTrue(!grid.getChildAt(0).findViewById(R.id.btItemRemove).isShown());
        assertTrue(grid.getChildAt(1).findViewById(R.id.btItemRemove).isShown());
        assertTrue(grid.getChildAt(1).findViewById(R.id.btItemRemove).performClick());
        confirm("将Tester与此母婴秤解绑");
        // Unbinding the user from the scale shows up on the backend as removal from the group's
        // members.
        waitUntil(() -> !g.members.contains(them[0]));
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** The member page of another user, opened as a feed avatar opens it. */
    static MemberDetailActivity memberPage(String uuid) {
        Member m = new Member();
        m.setUUID(uuid);
        m.setNickname("Tester");
        // Only UUID and nickname are set; the page loads the rest, and a UUID the backend does not
        // know gives the error checked in memberPageErrors.
        return Robolectric.buildActivity(MemberDetailActivity.class, new Intent().putExtra("member", m)).setup().get();
    }

    /** Another user in a group with me. */
    static String[] relative() throws Exception {
        // The current user creates a group with password 1234 and the other account joins it with
        // its own token, so the two share a group.
        login();
        String[] them = otherAccount();
        Groups.Group g = group(self(), "1234");
        call("token", them[1], "service", "Group_Member.JoinGroup", "group_num", g.number, "group_pwd", "1234");
        return them;
    }

    @Test
    public void memberProfilePostsAndAlias() throws Exception {
        String[] them = relative();
        // Posted by the other account with one picture, so the member page should show exactly one
        // photo tile.
        call("token", them[1], "service", "Feed.PostFeed", "message", "hello", "group_ids", "all", "pics", "[{\"url\":\"" + backend().url() + "uploads/x.jpg\"}]");
        call("service", "User_Relation.ChangeAlias", "other_UUID", them[0], "alias", "Mum");
        MemberDetailActivity page = memberPage(them[0]);
        waitUntil(() -> ((android.view.ViewGroup) page.findViewById(R.id.llPhotos)).getChildCount() == 1);
        assertEquals("Mum", text(page, R.id.tvAlias));

        click(page, R.id.rlPhoto);
        FeedListActivity posts = Robolectric.buildActivity(FeedListActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ListView list = (ListView) posts.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

        click(page, R.id.rlNote);
        // The same intent is later passed to receiveResult so the page treats the alias screen's
        // result as a reply to this request.
        Intent next = shadowOf(page).getNextStartedActivityForResult().intent;
        ChangeInfoActivity alias = Robolectric.buildActivity(ChangeInfoActivity.class, next).setup().get();
        assertEquals("Mum", text(alias, R.id.etOldPw));
        ((TextView) alias.findViewById(R.id.etOldPw)).setText("Mother");
        click(alias, R.id.btConfirm);
        waitUntil(alias::isFinishing);
        shadowOf(page).receiveResult(next, shadowOf(alias).getResultCode(), shadowOf(alias).getResultIntent());
        assertEquals("Mother", text(page, R.id.tvAlias));
        // Checks the backend stored the new alias as well as the page showing it.
        assertEquals("Mother", call("service", "User_Info.GetUserInfo", "other_UUID", them[0]).getJSONObject("info").getString("alias"));
    }

    @Test
    public void familyRequestAgreedThenDeleted() throws Exception {
        String[] them = relative();
        Map<String, String> apply = new HashMap<String, String>();
        // Posts a family request straight over HTTP with the other account's token as m_auth and
        // the current user as applyuid, so the member page then offers "同意成为家人".
        apply.put("m_auth", them[1]);
        apply.put("applyuid", me());
        apply.put("addsubmit", "1");
        HttpUtil.post(RuntimeEnvironment.getApplication().getString(R.string.http_apply_and_agree_friend), apply, false);
        MemberDetailActivity page = memberPage(them[0]);
        clickText(page, "同意成为家人");
        waitUntil(() -> "添加家人成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend().users.family(me(), them[0]));
        click(page, R.id.ibRight);
        clickText(page, "删除家人");
        confirm("是否删除家人？");
        waitUntil(() -> !backend().users.family(me(), them[0]));
    }

    static void assertToast(String expected) {
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createAndJoinChecks() throws Exception {
        Groups.Group g = theirGroup("7777");
        AddGroupActivity add = addScreen();
        // Clicked before any number has been fetched, giving the "请先获取家庭号" toast.
        click(add, R.id.btCreate);
        assertToast("请先获取家庭号");
        click(add, R.id.llCreate);
        waitUntil(() -> text(add, R.id.tvNum3).length() == 1);
        ((TextView) add.findViewById(R.id.etPw)).setText("123");
        click(add, R.id.btCreate);
        assertToast("密码不能少于4位");

        AddGroupActivity join = addScreen();
        int[] boxes = { R.id.etNum0, R.id.etNum1, R.id.etNum2, R.id.etNum3 };
        // Only three of the four number boxes are filled, so the join is refused locally.
        for (int i = 0; i < 3; i++) ((TextView) join.findViewById(boxes[i])).setText(g.number.substring(i, i + 1));
        ((TextView) join.findViewById(R.id.etJoinPw)).setText("7777");
        click(join, R.id.btJoin);
        assertToast("请输入完整的家庭号");
        ((TextView) join.findViewById(boxes[3])).setText(g.number.substring(3));
        ((TextView) join.findViewById(R.id.etJoinPw)).setText("777");
        click(join, R.id.btJoin);
        assertToast("密码不能少于4位");
        ((TextView) join.findViewById(R.id.etJoinPw)).setText("7778");
        click(join, R.id.btJoin);
        // Length checks give their toasts at once, but a wrong password is refused by the server,
        // so this toast is polled for.
        waitUntil(() -> "家庭群号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open and the user is in no group.
        assertTrue(!join.isFinishing() && backend().groups.groupsOf(me()).isEmpty());
    }

    @Test
    public void passwordShownToMembersAndCheckedForCreators() throws Exception {
        joinedGroup();
        group(self(), "2222");
        MyGroupActivity a = myGroups(2);
        // Row 0 is the joined group, password 1111: a member may view it but etPw is not focusable
        // and the edit link is hidden.
        GroupPwActivity view = open(a, row(a, 0).findViewById(R.id.tvCheckPw), GroupPwActivity.class);
        assertEquals("1111", text(view, R.id.etPw));
        assertTrue(!view.findViewById(R.id.etPw).isFocusable());
        assertTrue(!row(a, 0).findViewById(R.id.tvEditPw).isShown());

        // Row 1 is the user's own group, so its edit link opens the editable password screen.
        GroupPwActivity change = open(a, row(a, 1).findViewById(R.id.tvEditPw), GroupPwActivity.class);
        ((TextView) change.findViewById(R.id.etPw)).setText("333");
        click(change, R.id.btConfirm);
        assertToast("密码不能少于4位");
        // The short password is refused before any confirmation dialog appears, so btPositive is
        // absent and the screen stays open.
        assertTrue(change.findViewById(R.id.btPositive) == null && !change.isFinishing());
    }

    @Test
    public void aliasChecks() throws Exception {
        String[] them = relative();
        call("service", "User_Relation.ChangeAlias", "other_UUID", them[0], "alias", "Dad");
        MemberDetailActivity page = memberPage(them[0]);
        waitUntil(() -> text(page, R.id.tvAlias).equals("Dad"));
        click(page, R.id.rlNote);
        ChangeInfoActivity alias = Robolectric.buildActivity(ChangeInfoActivity.class, shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        // Confirming the unchanged alias gives "备注名没有修改"; an empty one gives "请输入备注名".
        click(alias, R.id.btConfirm);
        assertToast("备注名没有修改");
        ((TextView) alias.findViewById(R.id.etOldPw)).setText("");
        click(alias, R.id.btConfirm);
        assertToast("请输入备注名");
        // On the user's own page the alias row is hidden.
        assertTrue(!memberPage(me()).findViewById(R.id.rlNote).isShown());
    }

    @Test
    public void memberPageErrors() throws Exception {
        login();
        // A UUID the backend does not know gives the network-error toast.
        memberPage("nobody");
        waitUntil(() -> "网络出错，请检查你的网络".equals(ShadowToast.getTextOfLatestToast()));
        // A fresh account has sent no family request, so agreeing fails and ibRight stays hidden.
        MemberDetailActivity page = memberPage(otherAccount()[0]);
        clickText(page, "同意成为家人");
        waitUntil(() -> "添加家人失败了，请重新同意".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!page.findViewById(R.id.ibRight).isShown());
    }

    @Test
    public void onlyTheCreatorRemovesMembers() throws Exception {
        joinedGroup();
        MyGroupActivity a = myGroups(1);
        // A plain click on the avatar strip opens the group's user list; as a member, not the
        // creator, the remove button is hidden.
        assertTrue(row(a, 0).findViewById(R.id.llAvatarList).performClick());
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        GroupDetailActivity users = Robolectric.buildActivity(GroupDetailActivity.class, next).setup().get();
        assertEquals("Home", text(users, R.id.tvTitle));
        GridView grid = (GridView) users.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertTrue(!users.findViewById(R.id.btGD_remove).isShown());
    }

    @Test
    public void removeModeOnScrolledGrid() throws Exception {
        login();
        Groups.Group g = group(self(), "1234");
        // Nineteen fresh accounts join, giving 20 members with the creator.
        for (int i = 0; i < 19; i++)
            call("token", otherAccount()[1], "service", "Group_Member.JoinGroup", "group_num", g.number, "group_pwd", "1234");
        MyGroupActivity a = myGroups(1);
        assertTrue(row(a, 0).findViewById(R.id.llAvatarList).performClick());
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        GroupDetailActivity users = Robolectric.buildActivity(GroupDetailActivity.class, next).setup().get();
        GridView grid = (GridView) users.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter().getCount() == 20);
        settle();
        // Scrolling to the last tile moves the creator's own tile, position 0, out of sight.
        grid.setSelection(19);
        settle();
        assertTrue(grid.getFirstVisiblePosition() > 0); // my own tile, the first, is out of sight
        assertTrue(users.findViewById(R.id.btGD_remove).performClick());
        // getChildAt(0) is the first visible tile, not position 0; the remove button is expected
        // to start animating on it.
        assertTrue(grid.getChildAt(0).findViewById(R.id.btItemRemove).getAnimation() != null);
        settle();
        // After the animation every visible tile shows its remove button, since the creator's tile
        // is off screen.
        for (int i = 0; i < grid.getChildCount(); i++)
            assertTrue("tile " + i, grid.getChildAt(i).findViewById(R.id.btItemRemove).isShown());
    }

    @Test
    public void groupScreenWithoutModeCloses() throws Exception {
        login();
        MyGroupActivity a = myGroups(0);
        // gotoNext is called directly with no mode set; the test expects confirm to just close the
        // screen.
        a.gotoNext();
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        GroupPwActivity pw = Robolectric.buildActivity(GroupPwActivity.class, next).setup().get();
        click(pw, R.id.btConfirm);
        assertTrue(pw.isFinishing());
    }

    @Test
    public void refusedDissolveKeepsTheGroup() throws Exception {
        login();
        Groups.Group g = group(self(), "2222");
        MyGroupActivity a = myGroups(1);
        // The password changes on the backend while the screen still shows the old state; the test
        // expects the dissolve that follows to be refused.
        call("service", "Group.ChangeGroupPwd", "group_id", "" + g.id, "new_group_pwd", "3333"); // from another phone
        assertTrue(row(a, 0).findViewById(R.id.llAvatarList).performLongClick());
        clickText(a, "解散");
        waitUntil(() -> "解散家庭群失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Home", txt(row(a, 0), R.id.tvGroupName));
        // The group still exists on the backend and the row keeps its name.
        assertTrue(group(me(), g.id) != null);
    }
}
