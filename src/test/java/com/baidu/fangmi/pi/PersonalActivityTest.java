/*
 * Tests the profile screen end to end against the test server: loading the name and verified
 * state, editing the name, and picking family and trip mode on wheel pickers. It also covers
 * setting a preset or camera avatar and logging out. open() signs in and builds the profile screen
 * into the shared personal field. Each test then taps a row, runs the child screen it started, and
 * hands that child's result back to the profile. Saved values are checked by polling the server's
 * user/getprofile answer, because uploads run asynchronously.
 */
package com.baidu.fangmi.pi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.util.Constants;
import com.baidu.sapi2.SapiAccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class PersonalActivityTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /**
     * Set by open(); text, tap, handBack and assertShownAndUploaded all read it, so every test
     * must call open first.
     */
    private PersonalActivity personal;

    /** Signs in as user and opens the profile from the main screen's menu. */
    private void open(String user) {
        ServerRule.signIn(user);
        FangMiActivity main = buildActivity(FangMiActivity.class).setup().get();
        main.findViewById(R.id.fm_avatar_left).performClick();
        // The profile is built from the intent the avatar tap tried to start, so it gets the same
        // extras as in the app.
        personal = buildActivity(PersonalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String text(int id) {
        return ((TextView) personal.findViewById(id)).getText().toString();
    }

    /** Taps a row of the profile and runs the screen it opens. */
    private <T extends Activity> T tap(int row, Class<T> screen) {
        personal.findViewById(row).performClick();
        // Returns null-safe only if the row started an activity; otherwise buildActivity gets a
        // null intent.
        return buildActivity(screen, shadowOf(personal).getNextStartedActivity()).setup().get();
    }

    /** Hands the finished screen's result back to the profile. */
    private void handBack(Activity screen) {
        assertTrue(screen.isFinishing());
        // The result is delivered against the child's own starting intent, so the request code the
        // profile used to start it matches.
        shadowOf(personal).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** What a fresh user/getprofile on the server answers for user. */
    private String serverProfile(String user) throws Exception {
        URLConnection c = new URL(serverRule.server.getUrl() + "user/getprofile").openConnection();
        // setDoOutput turns the request into a POST with a form body. A new connection per call
        // lets waitFor poll the latest state.
        c.setDoOutput(true);
        c.getOutputStream().write(("bduss=BDUSS-" + user).getBytes(UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void profile_loadsNameAndVerifiedState() throws Exception {
        open("zhangwei");
        ServerRule.waitFor(() -> text(R.id.fm_auth_txt).equals("业内专家"));
        assertEquals("张伟", text(R.id.fm_name_txt));
    }

    @Test
    public void editName_checksLengthSavesAndShows() throws Exception {
        open("renamer");
        NameActivity name = tap(R.id.fm_name, NameActivity.class);
        EditText input = name.findViewById(R.id.fm_name_input);
        input.setText("李");
        name.findViewById(R.id.fm_finish_btn).performClick();
        // A one-character name is refused: the tip shows and the screen stays open.
        assertTrue(name.findViewById(R.id.fm_name_tip).isShown());
        assertFalse(name.isFinishing());
        input.setText("abcdefghijklmnopqrstuvwxy");
        // Twenty-five letters are cut to twenty, so the field holds at most 20 characters.
        assertEquals("abcdefghijklmnopqrst", input.getText().toString());
        // The plus sign checks that the name reaches the server unchanged rather than being read
        // as a space in the form body.
        input.setText("李雷+韩梅梅");
        name.findViewById(R.id.fm_finish_btn).performClick();
        handBack(name);
        assertEquals("李雷+韩梅梅", text(R.id.fm_name_txt));
        // The server answer is JSON, so the saved name is matched as a quoted "name" field.
        ServerRule.waitFor(() -> serverProfile("renamer").contains("\"name\":\"李雷+韩梅梅\""));
    }

    /** Drags the picker's wheel up by rows items, lets it settle and taps OK. */
    private void spin(Activity picker, float rows) {
        View wheel = picker.findViewById(R.id.fm_wheel_select);
        // The drag starts 5 px above the wheel's bottom and spans rows thirds of its height plus
        // 20 px. With a height of 300 and rows 2.3, dy is 230 + 20 = 250.
        float y = wheel.getHeight() - 5, dy = rows * wheel.getHeight() / 3 + 20;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 100 ms apart, each a tenth of dy further up, give the wheel a steady drag
            // rather than a jump.
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, i * 100, MotionEvent.ACTION_MOVE, 10, y - dy * i / 10, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, y - dy, 0));
        // 500 ms of looper time lets the wheel's fling and snap finish before OK reads its
        // selection.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        picker.findViewById(R.id.btn_wheel_select_ok).performClick();
    }

    @Test
    public void familyAndTripMode_pickedOnWheels_savedAndLoaded() throws Exception {
        open("wheels");
        FamilySelectPopupWindow family = tap(R.id.fm_family, FamilySelectPopupWindow.class);
        // The asserts expect a 2.3-row drag to settle on index 2 and a 3.6-row drag on index 4.
        spin(family, 2.3f);
        handBack(family);
        assertEquals(Constants.FAMILY[2], text(R.id.fm_family_txt));
        TripModeSelectPopupWindow trip = tap(R.id.fm_trip_mode, TripModeSelectPopupWindow.class);
        spin(trip, 3.6f);
        handBack(trip);
        assertEquals(Constants.TRIP_MODE[4], text(R.id.fm_trip_mode_txt));
        ServerRule.waitFor(() -> serverProfile("wheels").contains(Constants.TRIP_MODE[4]));
        // A second open reads the profile back from the server, so the wheel values must have been
        // stored and not only shown.
        open("wheels");
        ServerRule.waitFor(() -> text(R.id.fm_family_txt).equals(Constants.FAMILY[2]));
        assertEquals(Constants.TRIP_MODE[4], text(R.id.fm_trip_mode_txt));
    }

    /** Picks a grid cell of the avatar screen. */
    private static void pick(AvatarActivity avatar, int cell) {
        GridView grid = avatar.findViewById(R.id.fm_gridview_avatar);
        // The child view, position and id are all the cell index, so cell must be a child that is
        // currently laid out.
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
    }

    /** The bitmap shown is the one picked, and the server got the saved file's bytes. */
    private void assertShownAndUploaded(Bitmap picked, String user) throws Exception {
        ImageView shown = personal.findViewById(R.id.fm_avatar_img);
        // assertSame requires the very Bitmap instance returned by the picker, not an equal copy.
        assertSame(picked, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        // The avatar URL only holds "/file/" once the upload is done, so the test waits before
        // reading it.
        ServerRule.waitFor(() -> serverProfile(user).contains("/file/"));
        Matcher url = Pattern.compile("headportrait_url\":\"([^\"]+)").matcher(serverProfile(user));
        assertTrue(url.find());
        try (InputStream in = new URL(url.group(1)).openStream()) {
            // The served bytes must equal the cached temp_userimage.jpg, so the upload sends that
            // saved file.
            assertArrayEquals(Files.readAllBytes(new File(Constants.CACHE_PATH, "temp_userimage.jpg").toPath()),
                    in.readAllBytes());
        }
    }

    @Test
    public void presetAvatar_shownAndUploaded() throws Exception {
        open("preset");
        AvatarActivity avatar = tap(R.id.fm_avatar, AvatarActivity.class);
        pick(avatar, 1);
        avatar.findViewById(R.id.fm_finish_btn).performClick();
        handBack(avatar);
        // The preset avatar screen returns its Bitmap in the "data" extra, which is what the
        // profile must show.
        assertShownAndUploaded(shadowOf(avatar).getResultIntent().getParcelableExtra("data"), "preset");
    }

    @Test
    public void cameraPhoto_croppedShownAndUploaded() throws Exception {
        // The camera path needs mounted external storage, so the state is set before the profile
        // opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("photo");
        AvatarActivity avatar = tap(R.id.fm_avatar, AvatarActivity.class);
        // Cell 6 opens the photo popup rather than choosing a preset, so the next started intent
        // is the popup's.
        pick(avatar, 6);
        Intent popupIntent = shadowOf(avatar).getNextStartedActivity();
        PicSelectPopupWindow popup = buildActivity(PicSelectPopupWindow.class, popupIntent).setup().get();
        popup.findViewById(R.id.btn_take_photo).performClick();
        // The user grants the camera permission the popup asks for.
        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        // Request code 1 is the one the popup's permission callback is driven with here.
        popup.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        // The camera writes its photo where the app asked, the crop app returns it cut to 50x50.
        Intent capture = shadowOf(popup).getNextStartedActivity();
        // The app later decodes this file for cropping, so a real JPEG must exist at the
        // EXTRA_OUTPUT path.
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(popup).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(popup).getNextStartedActivity();
        // The crop answer is the captured photo scaled to 50x50 and returned as the "data" extra.
        Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.getData().getPath()), 50, 50, true);
        shadowOf(popup).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertTrue(popup.isFinishing());
        // The popup's result goes back to the avatar screen against popupIntent, then on to the
        // profile.
        shadowOf(avatar).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        handBack(avatar);
        assertShownAndUploaded(cropped, "photo");
    }

    /** A real small JPEG at file. */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // ImageIO runs on the JVM, giving a real 80x60 black JPEG that Android's decoders accept.
        // mkdirs first, since the write fails without the directory.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void logout_signsOutAndClearsCache() throws Exception {
        open("leaver");
        // The shown name equals the user id, so the wait marks the server profile as loaded.
        ServerRule.waitFor(() -> text(R.id.fm_name_txt).equals("leaver"));
        // A cached avatar file is planted so the test can see logout delete it.
        File cached = jpeg(new File(Constants.CACHE_PATH, "temp_userimage.jpg"));
        personal.findViewById(R.id.fm_exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the looper runs the logout work posted by the confirm button before the checks.
        shadowOf(getMainLooper()).idle();
        assertFalse(SapiAccountManager.getInstance().isLogin());
        assertTrue(personal.getSharedPreferences(SharedPreference.FILENAME, Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(cached.exists());
        assertTrue(personal.isFinishing());
    }
}
