package com.garmedex.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmedex.scale.config.UserInfoMrg;
import com.garmedex.scale.model.Respond;
import com.garmedex.scale.tools.UrlFormat;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

/** Test support for tests run with AppRunner: the test backend, logins, and waits for the app's threads. */
public abstract class AppTest {
    /** The test backend that AppRunner started. */
    public static Backend backend() {
        return (Backend) System.getProperties().get("scale.backend");
    }

    private static final AtomicInteger users = new AtomicInteger();

    /**
     * A test whose home tab shows the empty feed first calls ShadowView.setUseRealViewAnimations(true), so view
     * animations run only where drawn, as on a device: the feed's logo bounces for ever, and each of Robolectric's
     * frames steps its clock, so the main looper would otherwise never go idle. Each test ends with the default back.
     */
    @After
    public void legacyAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /** Runs the main looper until the condition holds (the app's tasks run on real threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("not clickable", view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The view under root whose text is this one (when shown is true, only a shown one), or null. */
    public static View byText(View root, String text, boolean shown) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && (!shown || root.isShown())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text, shown);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Calls a service as the logged-in user (the app adds the login's token and UUID; a token or UUID given here is
     * sent instead); returns the reply's data, which must have code 0.
     */
    public static JSONObject call(String... keysAndValues) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        Respond r = UrlFormat.post(map);
        JSONObject data = new JSONObject(r.getData()).getJSONObject("data");
        assertEquals(r.getData(), 0, data.getInt("code"));
        return data;
    }

    /** A new account on the backend: {email, password}. */
    public static String[] newAccount() throws Exception {
        String email = "user" + users.incrementAndGet() + "x" + System.nanoTime() % 100000 + "@mail.test";
        call("service", "User_Register.Email", "email", email, "password", "secret1", "nickname", "Tester");
        return new String[] { email, "secret1" };
    }

    /** Another new account, logged in over the API, not in the app: {UUID, token}. */
    public static String[] otherAccount() throws Exception {
        String[] account = newAccount();
        JSONObject info = call("service", "User_Login.Email", "email", account[0], "password", account[1]).getJSONObject("info");
        return new String[] { info.getString("UUID"), info.getString("token") };
    }

    /** Logs a new account in through LoginActivity, as a user does; returns {email, password}. */
    public static String[] login() throws Exception {
        String[] account = newAccount();
        LoginActivity login = launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.etUsername)).setText(account[0]);
        ((TextView) login.findViewById(R.id.etPassword)).setText(account[1]);
        click(login, R.id.btLogin);
        waitUntil(() -> UserInfoMrg.getInstance().getLoginInfo() != null && UserInfoMrg.getInstance().getLoginInfo().getToken() != null);
        return account;
    }
}
