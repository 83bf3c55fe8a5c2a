/*
 * Launches the launcher activity and reads which screen it asks Robolectric to start next: the
 * login screen before login() has run, and the main screen after it.
 */
package com.garmedex.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowView;

/** The launcher opens the login screen without a stored login and the main screen with one. */
@RunWith(AppRunner.class)
public class StartTest extends AppTest {
    /**
     * Reads the oldest started intent not yet read. If the activity started nothing, the null
     * result throws here rather than failing an assertion.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutLoginOpensLogin() {
        assertEquals(LoginActivity.class.getName(), next(launch(StartActivity.class)));
    }

    @Test
    public void withLoginOpensMain() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        login();
        assertEquals(MainActivity.class.getName(), next(launch(StartActivity.class)));
        // The test also fails if the main screen throws while it comes up.
        launch(MainActivity.class);
    }
}
