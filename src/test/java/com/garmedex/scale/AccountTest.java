package com.garmedex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garmedex.scale.config.UserInfoMrg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Users;

/** Log in, register and recover the password: from the launcher, against the test backend. */
@RunWith(AppRunner.class)
public class AccountTest extends AppTest {
    /** The screen the activity started last, built from that intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static String nextName(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** waitUntil that also draws a frame each round while frames are paused (see mainScreen). */
    static void await(Callable<Boolean> condition) {
        waitUntil(() -> {
            if (ShadowChoreographer.isPaused()) frames(1);
            return condition.call();
        });
    }

    static void toastIs(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a dialog showing this message and returns it. */
    static Dialog dialogWith(String message) {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView tv = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.tvMessage);
            return tv != null && tv.getText().toString().contains(message);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * With a login, the launcher opens the main screen. Frames then run only through frames() and await(): on an empty
     * home tab the feed's tip bounces for ever, and each frame moves Robolectric's clock on, so an idle would never end.
     */
    static MainActivity mainScreen() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        MainActivity main = next(launch(StartActivity.class));
        ShadowChoreographer.setPaused(true);
        return main;
    }

    /** Draws n frames (lays out what was just shown). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** The logged-in user on the backend. */
    static Users.User me() {
        return backend().users.get(UserInfoMrg.getInstance().getLoginInfo().getUUID());
    }

    /** Names of all the screens the activity started so far. */
    static List<String> started(Activity from) {
        List<String> names = new ArrayList<String>();
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    static LoginActivity loginScreen() throws Exception {
        return next(launch(StartActivity.class));
    }

    @Test
    public void logIn() throws Exception {
        String[] account = newAccount();
        LoginActivity login = loginScreen();
        type(login, R.id.etUsername, account[0]);
        type(login, R.id.etPassword, account[1]);
        click(login, R.id.btLogin);
        waitUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextName(login));
        String token = UserInfoMrg.getInstance().getLoginInfo().getToken();
        assertEquals(account[0], backend().users.bySession(token).email);
    }

    @Test
    public void logInChecks() throws Exception {
        String[] account = newAccount();
        LoginActivity login = loginScreen();
        type(login, R.id.etUsername, "no-address");
        type(login, R.id.etPassword, account[1]);
        click(login, R.id.btLogin);
        toastIs(login.getString(R.string.email_invalid));
        type(login, R.id.etUsername, account[0]);
        type(login, R.id.etPassword, "wrong-password");
        click(login, R.id.btLogin);
        toastIs("用户名或密码错误");
        assertFalse(login.isFinishing());
    }

    @Test
    public void register() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.id.btRegister);
        RegisterActivity register = next(login);
        String email = "anna" + System.nanoTime() + "@mail.test";
        type(register, R.id.etUsername, email);
        type(register, R.id.etPassword, "secret1");
        click(register, R.id.btContinue);
        EditInfoActivity info = next(register);
        type(info, R.id.etName, "Anna");
        click(info, R.id.btRegister);
        waitUntil(info::isFinishing);
        assertEquals(MainActivity.class.getName(), nextName(info));
        Users.User user = me();
        assertEquals(email, user.email);
        assertEquals("Anna", user.nickname);
        assertTrue(user.avatar, user.avatar.startsWith(backend().url() + "uploads/"));
    }

    @Test
    public void registerChecks() throws Exception {
        String[] taken = newAccount();
        RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.etUsername, "anna@mail");
        type(register, R.id.etPassword, "secret1");
        click(register, R.id.btContinue);
        toastIs("请输入合法的邮箱地址");
        type(register, R.id.etUsername, taken[0]);
        type(register, R.id.etPassword, "12345");
        click(register, R.id.btContinue);
        toastIs("密码不能少于6位");
        // an address already taken: back to login, prefilled
        type(register, R.id.etPassword, "secret2");
        click(register, R.id.btContinue);
        EditInfoActivity info = next(register);
        click(info, R.id.btRegister);
        toastIs("该邮箱已经注册，请直接登录");
        LoginActivity login = next(info);
        assertEquals(taken[0], text(login, R.id.etUsername));
        assertEquals("secret2", text(login, R.id.etPassword));
    }

    @Test
    public void recoverPassword() throws Exception {
        String[] account = newAccount();
        LoginActivity login = loginScreen();
        type(login, R.id.etUsername, account[0]);
        click(login, R.id.btFindPw);
        FindPasswordActivity find = next(login);
        assertEquals(account[0], text(find, R.id.etEmail));
        click(find, R.id.btConfirm);
        Dialog sent = dialogWith(account[0]);
        assertNotNull(backend().users.mail(account[0]));
        assertTrue(sent.findViewById(R.id.btPositive).performClick());
        assertTrue(find.isFinishing());
    }

    @Test
    public void recoverPasswordChecks() throws Exception {
        FindPasswordActivity find = launch(FindPasswordActivity.class);
        assertFalse(find.findViewById(R.id.btConfirm).performClick());
        type(find, R.id.etEmail, "nobody-mail.test");
        click(find, R.id.btConfirm);
        toastIs(find.getString(R.string.email_invalid));
        type(find, R.id.etEmail, "nobody" + System.nanoTime() + "@mail.test");
        click(find, R.id.btConfirm);
        toastIs("该邮箱还没有注册");
        assertFalse(find.isFinishing());
    }

    @Test
    public void skippingTheNameWithoutAnAddressGoesBackToRegister() throws Exception {
        EditInfoActivity info = launch(EditInfoActivity.class);
        click(info, R.id.btRegister);
        waitUntil(info::isFinishing); // the server refuses the empty address
        assertEquals(RegisterActivity.class.getName(), nextName(info));
    }

    @Test
    public void eachLoadingDialogAnimatesItsOwnIcon() throws Exception {
        LoginActivity one = launch(LoginActivity.class);
        LoginActivity two = launch(LoginActivity.class);
        Dialog first = new com.garmedex.scale.widget.LoadingDialog.Builder(one).setMessage("one").create();
        Dialog second = new com.garmedex.scale.widget.LoadingDialog.Builder(two).setMessage("two").create();
        first.show();
        assertNotNull(first.findViewById(R.id.ivIcon).getAnimation());
        assertEquals(null, second.findViewById(R.id.ivIcon).getAnimation());
        first.dismiss();
    }
}
