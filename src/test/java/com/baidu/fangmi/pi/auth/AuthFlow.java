/*
 * Shared helpers that drive the verification screens for the expert and owner tests. profile()
 * prepares the device and waits until the profile has loaded. open() and close() then pair each
 * started child screen with the result it hands back to its opener. The grid, wheel and image
 * helpers stand in for the user and the camera or crop apps. cell(), answerCrop() and
 * waitForClose() poll or idle the main looper, since the screens fill and close asynchronously.
 */
package com.baidu.fangmi.pi.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.pi.PersonalActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.Instant;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's steps through the verification screens, shared by the expert and owner tests. */
public final class AuthFlow {

    /** Signs in on a device with storage and today's date, and opens the loaded profile. */
    public static PersonalActivity profile(String name) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The test clock is set to the real time, so code reading SystemClock sees today's date
        // and not the clock Robolectric starts with.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ServerRule.signIn(name);
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        // An auth status of "0" in shared preferences marks the profile load as done; the
        // verification tests start from that state.
        ServerRule.waitFor(() -> "0".equals(SharedPreference.getInstance(personal).getValue(SharedPreference.AUTH_STATUS, "")));
        return personal;
    }

    /** Taps the view and starts the screen it opened. */
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Failing here names the wrong screen rather than crashing later inside buildActivity.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the closed child's result back to its opener. */
    public static void close(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        // Delivered against the child's starting intent, so the opener's request code matches.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean isRed(View view) {
        // Only works on views whose background is a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor() == view.getContext().getColor(R.color.red);
    }

    /** The grid cell showing this text, once the grid shows it. */
    public static View cell(Activity screen, String text) throws Exception {
        GridView grid = screen.findViewById(R.id.gridview);
        // A one-slot array lets the lambda record the match, since captured locals must be
        // effectively final. If several cells match, the last one wins.
        View[] cell = new View[1];
        ServerRule.waitFor(() -> {
            // Only laid-out children are searched, so the text must be in a visible cell.
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (text.equals(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
                    cell[0] = grid.getChildAt(i);
                }
            }
            return cell[0] != null;
        });
        return cell[0];
    }

    public static void tapCells(Activity screen, String... texts) throws Exception {
        GridView grid = screen.findViewById(R.id.gridview);
        for (String text : texts) {
            View cell = cell(screen, text);
            // The child index is passed as the position and 0 as the id, which agree with the
            // adapter only while the first visible row is position 0.
            grid.performItemClick(cell, grid.indexOfChild(cell), 0);
        }
    }

    /** Spins the wheel to the item at index, lets go, taps OK. */
    public static void pickYear(Activity wheelScreen, int index) {
        View wheel = wheelScreen.findViewById(R.id.fm_wheel_select);
        // Each item is a third of the wheel's height: with a height of 300 and index 3, the wheel
        // scrolls to 300 px.
        wheel.scrollTo(0, index * wheel.getHeight() / 3);
        // The ACTION_UP with no prior DOWN makes the wheel settle at the scrolled position, and
        // 200 ms of looper time lets it finish.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        wheelScreen.findViewById(R.id.btn_wheel_select_ok).performClick();
    }

    /** Writes a real small JPEG where the camera or crop app is told to. */
    public static void writeJpeg(Intent request) throws Exception {
        File file = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // assertTrue fails if ImageIO found no JPEG writer. The 30x30 image is black.
        assertTrue(ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", file));
    }

    /** Answers the crop app as a device would: the file written, the bitmap returned. */
    public static void answerCrop(Activity popup) throws Exception {
        Intent crop = shadowOf(popup).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        writeJpeg(crop);
        // The crop result carries both the written file and a 300x300 bitmap, so either way the
        // popup reads it finds an image.
        shadowOf(popup).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
    }

    /** Lets time pass until the screen closes. */
    public static void waitForClose(Activity screen) throws Exception {
        ServerRule.waitFor(() -> {
            // Each poll advances the main looper 100 ms, so delayed work that closes the screen
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
    }
}
