/*
 * Gives the scale tests an account bound to scale FAMI-0001. account() builds it with server calls
 * and can set a profile, then logs in again through the real login screen and waits for a token.
 * pregnant() and adult() are the common profiles, with dates in seconds from now(). run() only
 * advances the main looper's clock, while until() also sleeps in real time so work on the app's
 * own threads can progress.
 */
package com.garmedex.scale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.garmedex.scale.config.UserInfoMrg;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers for the weighing and profile tests: accounts with a bound scale, the clock, dialogs. */
public abstract class WeighBase extends AppTest {
    /** A new account that has bound scale FAMI-0001 and set its profile with the given call (if any), logged in as a user does. */
    static void account(String... profile) throws Exception {
        String[] account = login();
        int group = call("service", "Group.QuickCreateGroup").getInt("group_id");
        call("service", "Device_User.BindUserAndGroupIds", "UDID", "FAMI-0001", "group_ids", "" + group);
        if (profile.length > 0) call(profile);
        LoginActivity login = launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.etUsername)).setText(account[0]);
        ((TextView) login.findViewById(R.id.etPassword)).setText(account[1]);
        // Cleared first so the wait below can end only on a token stored by this login, not on one
        // left over from login().
        UserInfoMrg.getInstance().getLoginInfo().setToken(null);
        click(login, R.id.btLogin);
        waitUntil(() -> UserInfoMrg.getInstance().getLoginInfo().getToken() != null);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void pregnant() throws Exception {
        // Weights are in grams and heights in millimetres: 55000 is 55 kg, and the adult's 1750 is
        // the 1.75 m behind a BMI of 22.9 at 70 kg.
        account("service", "Device_Scale.SetPregnantMotherInfo", "type", "1", "expect_born_date", "" + (now() + 140 * 86400),
                "birthday", "" + (now() - 30L * 365 * 86400), "height", "1600", "weight_before_born", "55000");
    }

    static void adult() throws Exception {
        account("service", "Device_Scale.SetCommonInfo", "type", "0", "gender", "male",
                "birthday", "" + (now() - 30L * 365 * 86400), "height", "1750");
    }

    /** Lets ms of (main looper) time pass: animations, delayed messages, the scale's adverts. */
    static void run(long ms) {
        // Advances in 50 ms steps, rounding up: run(120) idles three steps (150 ms), and run(0)
        // idles none.
        for (long t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets time pass until the condition holds (the app's tasks run on real threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so one that is already true returns at once.
        // An exception from the condition ends the wait rather than being retried.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(50);
            Thread.sleep(10);
        }
    }

    static Dialog dialog() {
        // The newest dialog created, which may already be dismissed, so callers check isShowing()
        // where that matters.
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
    }

    static String next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
