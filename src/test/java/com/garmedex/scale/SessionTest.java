/*
 * Robolectric tests of leaving a session: logging out from the Me tab's settings list, being
 * logged out when the server no longer knows the session, and the profile prompts the main screen
 * shows when it opens. Each test logs in first, opens the main screen through AccountTest's
 * helpers, then checks the local login info and, where it applies, the backend's sessions.
 */
package com.garmedex.scale;

import static com.garmedex.scale.AccountTest.dialogWith;
import static com.garmedex.scale.AccountTest.await;
import static com.garmedex.scale.AccountTest.frames;
import static com.garmedex.scale.AccountTest.mainScreen;
import static com.garmedex.scale.AccountTest.me;
import static com.garmedex.scale.AccountTest.started;
import static com.garmedex.scale.AccountTest.toastIs;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garmedex.scale.config.UserInfoMrg;

import org.junit.Test;
import org.junit.runner.RunWith;

import backend.Scales;
import backend.Users;

/** Log out from the Me tab, the heartbeat at start. */
@RunWith(AppRunner.class)
public class SessionTest extends AppTest {
    @Test
    public void logOut() throws Exception {
        login();
        MainActivity main = mainScreen();
        // Kept before logging out so the backend can be asked afterwards whether the session is
        // gone.
        String token = UserInfoMrg.getInstance().getLoginInfo().getToken();
        click(main, R.id.ibMe);
        frames(2);
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("setting").getView().findViewById(R.id.root);
        // The log out row is last in the list; selecting it scrolls there so the row is laid out
        // and can be found.
        list.setSelection(list.getCount() - 1);
        frames(2);
        assertTrue(byText(list, "退出登录", false).performClick());
        // Confirms the log out in the dialog that follows.
        assertTrue(byText(main.getWindow().getDecorView(), "退出", false).performClick());
        assertTrue(main.isFinishing());
        assertTrue(started(main).contains(LoginActivity.class.getName()));
        assertNull(UserInfoMrg.getInstance().getLoginInfo().getToken());
        await(() -> backend().users.bySession(token) == null);
    }

    @Test
    public void expiredLoginLogsOut() throws Exception {
        login();
        // Ending the session on the server leaves the app holding a stale token when the main
        // screen opens.
        call("service", "User_Logout.logout");
        MainActivity main = mainScreen();
        toastIs("登录信息已过期，请重新登录！");
        assertTrue(main.isFinishing());
        assertTrue(started(main).contains(LoginActivity.class.getName()));
        assertNull(UserInfoMrg.getInstance().getLoginInfo().getToken());
    }

    @Test
    public void dueDateAndFirstBirthdayPrompts() throws Exception {
        login();
        Users.User me = me();
        // Times are epoch seconds; a due date 86400 seconds back is one day past.
        long now = System.currentTimeMillis() / 1000;
        me.prof.type = 1;
        me.prof.expect_born_date = now - 86400;
        MainActivity main = mainScreen();
        assertTrue(dialogWith("您的预产期已经到达").findViewById(R.id.btPositive).performClick());
        assertTrue(started(main).contains(EditScaleInfoActivity.class.getName()));

        Scales.Baby baby = new Scales.Baby();
        // 366 days before now puts the birthday more than a year back.
        baby.birthday = now - 366 * 86400;
        me.prof.babys.add(baby);
        me.prof.type = 2;
        // A fresh main screen runs its checks again with the changed profile.
        mainScreen();
        dialogWith("宝宝已经满一周岁了");
    }
}
