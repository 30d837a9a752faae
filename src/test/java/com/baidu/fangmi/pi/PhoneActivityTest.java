/*
 * Opens the phone-binding screen from the main screen's button and checks that its back button
 * closes it.
 */
package com.baidu.fangmi.pi;

import android.content.Intent;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class PhoneActivityTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void openFromMenu_backCloses() {
        ServerRule.signIn("zhoujie");
        FangMiActivity main = Robolectric.buildActivity(FangMiActivity.class).setup().get();
        main.findViewById(R.id.fm_bind_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Matching the class name proves the button targets this screen before it is built.
        assertEquals(PhoneActivity.class.getName(), open.getComponent().getClassName());
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, open).setup().get();
        phone.findViewById(R.id.fm_back_btn).performClick();
        assertTrue(phone.isFinishing());
    }
}
