/*
 * Drives the profile screens reached from the Me tab through Robolectric: each test logs in, opens
 * UserinfoActivity or ChangeInfoActivity, types and clicks, then checks toasts, whether the screen
 * is finishing, the shown text and what me() holds. Robolectric does not run a screen started for
 * a result on its own. open builds that screen from its recorded intent, and giveBack passes its
 * result back to the caller, so the caller's result handling runs in the same order as on a
 * device. ChangeInfoActivity serves both the nickname and the password forms; an intent extra
 * "type" of 1 gives the password form.
 */
package com.garmedex.scale;

import static com.garmedex.scale.AccountTest.await;
import static com.garmedex.scale.AccountTest.frames;
import static com.garmedex.scale.AccountTest.mainScreen;
import static com.garmedex.scale.AccountTest.me;
import static com.garmedex.scale.AccountTest.next;
import static com.garmedex.scale.AccountTest.toastIs;
import static com.garmedex.scale.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.garmedex.scale.avatar.CustomCropActivity;
import com.garmedex.scale.config.UserInfoMrg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import media.Gallery;

/** Avatar, nickname and password: from the Me tab's header, UserinfoActivity. */
@RunWith(AppRunner.class)
public class ProfileTest extends AppTest {
    /** Logs in, opens the Me tab and its header: UserinfoActivity. */
    static UserinfoActivity userinfo() throws Exception {
        login();
        MainActivity main = mainScreen();
        click(main, R.id.ibMe);
        // The Me tab needs a couple of frames to settle before its header row can be clicked.
        frames(2);
        // Drops activities started earlier, such as during login, so next(main) returns the screen
        // the header click starts.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.rlUser);
        return next(main);
    }

    /** Hands the result of the screen started for a result back to its caller. */
    static void giveBack(Activity caller, ShadowActivity.IntentForResult started, Activity callee) {
        // A result is only delivered once the callee finishes, so handing it back before that
        // would pass a result the screen never committed.
        assertTrue(callee.isFinishing());
        // receiveResult matches the original intent to recover the request code, then runs the
        // caller's onActivityResult with the callee's code and data.
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    static Activity open(ShadowActivity.IntentForResult started) throws Exception {
        // Loads the class named by the intent's component and runs it through setup (create,
        // start, resume) with that same intent, so its extras reach the screen.
        return Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup().get();
    }

    @Test
    public void changeAvatar() throws Exception {
        // Writes a blank 320x240 JPEG under DCIM and registers it with Gallery, so the album has
        // one picture to offer.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Gallery.install(picture.getPath());

        UserinfoActivity userinfo = userinfo();
        click(userinfo, R.id.rlAvatar);
        ShadowActivity.IntentForResult toAlbum = shadowOf(userinfo).getNextStartedActivityForResult();
        AlbumActivity album = (AlbumActivity) open(toAlbum);
        GridView grid = (GridView) album.findViewById(R.id.gridview);
        // The grid fills asynchronously; once it has two items, position 1 is picked.
        await(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        giveBack(userinfo, toAlbum, album);

        // The album's result makes UserinfoActivity start the cropper next, so it is read only
        // after giveBack.
        ShadowActivity.IntentForResult toCrop = shadowOf(userinfo).getNextStartedActivityForResult();
        CustomCropActivity crop = (CustomCropActivity) open(toCrop);
        click(crop, R.id.btnright);
        giveBack(userinfo, toCrop, crop);

        // An avatar URL under the backend's uploads path shows the cropped picture was uploaded;
        // the stored login info must then agree with the server.
        await(() -> me().avatar.startsWith(backend().url() + "uploads/"));
        await(() -> me().avatar.equals(UserInfoMrg.getInstance().getLoginInfo().getAvatar()));
    }

    @Test
    public void changeNickname() throws Exception {
        UserinfoActivity userinfo = userinfo();
        click(userinfo, R.id.rlChangeName);
        ShadowActivity.IntentForResult started = shadowOf(userinfo).getNextStartedActivityForResult();
        ChangeInfoActivity change = (ChangeInfoActivity) open(started);
        // In the nickname form, etOldPw is the nickname field.
        type(change, R.id.etOldPw, "Mia");
        click(change, R.id.btConfirm);
        // The screen finishes only after its asynchronous save, so the result is handed back after
        // that.
        await(change::isFinishing);
        giveBack(userinfo, started, change);
        assertEquals("Mia", text(userinfo, R.id.tvName));
        assertEquals("Mia", me().nickname);
    }

    @Test
    public void nicknameChecks() throws Exception {
        login();
        ChangeInfoActivity change = launch(ChangeInfoActivity.class);
        // The field opens filled with the current nickname, so confirming it unchanged is refused,
        // and so is an empty one; the screen stays open.
        assertEquals("Tester", text(change, R.id.etOldPw));
        click(change, R.id.btConfirm);
        toastIs(change.getString(R.string.nickname_not_change));
        type(change, R.id.etOldPw, "");
        click(change, R.id.btConfirm);
        toastIs(change.getString(R.string.please_input_new_nickname));
        assertFalse(change.isFinishing());
    }

    @Test
    public void changePassword() throws Exception {
        UserinfoActivity userinfo = userinfo();
        click(userinfo, R.id.rlChangePw);
        ChangeInfoActivity change = next(userinfo);
        type(change, R.id.etOldPw, "secret1");
        type(change, R.id.etNewPw, "secret9");
        type(change, R.id.etConfirmPw, "secret9");
        click(change, R.id.btConfirm);
        toastIs("修改密码成功");
        assertTrue(change.isFinishing());
        // Logging in with the new password shows the server stored the change.
        call("service", "User_Login.Email", "email", UserInfoMrg.getInstance().getLoginInfo().getUsername(), "password", "secret9");
    }

    @Test
    public void passwordChecks() throws Exception {
        login();
        // The extra type 1 opens the password form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeInfoActivity.class).putExtra("type", 1);
        ChangeInfoActivity change = Robolectric.buildActivity(ChangeInfoActivity.class, intent).setup().get();
        // The checks run in order: an empty current password first, then new passwords that
        // differ, then one under 6 characters ("short" has 5). Only input passing all three
        // reaches the server, which rejects the wrong current password.
        click(change, R.id.btConfirm);
        toastIs(change.getString(R.string.please_input_current_password));
        type(change, R.id.etOldPw, "wrong1");
        type(change, R.id.etNewPw, "secret9");
        type(change, R.id.etConfirmPw, "secret8");
        click(change, R.id.btConfirm);
        toastIs(change.getString(R.string.two_password_not_the_same));
        type(change, R.id.etNewPw, "short");
        click(change, R.id.btConfirm);
        toastIs(change.getString(R.string.password_can_not_less_6));
        type(change, R.id.etNewPw, "secret8");
        click(change, R.id.btConfirm);
        toastIs("当前密码错误");
        assertFalse(change.isFinishing());
    }

    @Test
    public void newNicknameShowsOnTheMeTabForALoginNotByEmail() throws Exception {
        login();
        // A login type other than email makes the Me tab show the name in tvName2; the change must
        // reach it while the tab stays open.
        UserInfoMrg.getInstance().getLoginInfo().setLogin_type("weixin");
        MainActivity main = mainScreen();
        click(main, R.id.ibMe);
        frames(2);
        assertEquals("Tester", text(main, R.id.tvName2));
        ChangeInfoActivity change = launch(ChangeInfoActivity.class);
        type(change, R.id.etOldPw, "Mia");
        click(change, R.id.btConfirm);
        await(change::isFinishing);
        await(() -> text(main, R.id.tvName2).equals("Mia"));
    }
}
