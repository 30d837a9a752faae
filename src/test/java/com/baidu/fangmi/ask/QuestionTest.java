/*
 * Checks the question screen's limits: how many types can be picked in expert and owner mode, how
 * empty, blank and overlong text are handled, and what the screen returns. The screen is opened
 * from FangMiActivity so the intent carries the current mode. Its result is handed back to confirm
 * that the main screen shows the text.
 */
package com.baidu.fangmi.ask;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;
import com.baidu.fangmi.util.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class QuestionTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void askQuestion_limitsTypesAndTextAndReturnsThem() {
        // Signed in first so the main screen does not redirect to sign-in.
        ServerRule.signIn("chenjing");
        FangMiActivity main = Robolectric.buildActivity(FangMiActivity.class).setup().get();
        main.findViewById(R.id.question).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        Question q = Robolectric.buildActivity(Question.class, open).setup().get();
        GridView grid = q.findViewById(R.id.gridview);
        EditText edit = q.findViewById(R.id.editquestion);
        // Expert mode offers one cell per ASKEXPERT entry.
        assertEquals(Constants.ASKEXPERT.length, grid.getCount());

        // experts: at most 2 types; a freed slot takes the next pick
        tap(grid, 0, 1, 2);
        // The third pick is refused, with a toast naming the limit of 2.
        assertEquals(q.getString(R.string.questionlimit_tip) + "2个", ShadowToast.getTextOfLatestToast());
        // Untapping 0 frees a slot that cell 2 then takes, leaving cells 1 and 2 chosen.
        tap(grid, 0, 2);

        // Cleared so the assertNull below shows that empty text raises no toast.
        ShadowToast.reset();
        edit.setText("");
        q.findViewById(R.id.fm_finish_btn).performClick();
        // Empty text only switches the field to its focus background.
        assertEquals(R.drawable.fm_name_input_bg_focus1, shadowOf(edit.getBackground()).getCreatedFromResId());
        assertNull(ShadowToast.getLatestToast());
        edit.setText("   ");
        q.findViewById(R.id.fm_finish_btn).performClick();
        // Whitespace-only text is treated as blank but, unlike empty text, gets a toast, and the
        // screen stays open.
        assertEquals(q.getString(R.string.question_space_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(q.isFinishing());

        // 35 characters are typed and the field keeps the first 30, so input is capped at 30.
        edit.setText("123456789012345678901234567890abcde");
        assertEquals("123456789012345678901234567890", edit.getText().toString());
        q.findViewById(R.id.fm_finish_btn).performClick();
        assertTrue(q.isFinishing());
        Intent data = shadowOf(q).getResultIntent();
        // The result lists cell 2 before cell 1, so the expected string depends on that order, not
        // on pick order.
        assertEquals(Constants.ASKEXPERT[2] + "," + Constants.ASKEXPERT[1], data.getStringExtra("type"));
        assertEquals(edit.getText().toString(), data.getStringExtra("data"));
        shadowOf(main).receiveResult(open, Question.RESULT_OK, data);
        assertEquals(edit.getText().toString(), ((TextView) main.findViewById(R.id.question)).getText().toString());

        // owners: at most 3 types; no type chosen toasts ask_tip
        main.findViewById(R.id.fm_askowner).performClick();
        main.findViewById(R.id.question).performClick();
        q = Robolectric.buildActivity(Question.class, shadowOf(main).getNextStartedActivity()).setup().get();
        grid = q.findViewById(R.id.gridview);
        // Owner mode offers one cell per ASKOWNER entry.
        assertEquals(Constants.ASKOWNER.length, grid.getCount());
        q.findViewById(R.id.fm_finish_btn).performClick();
        // Finishing with no type chosen gives ask_tip.
        assertEquals(q.getString(R.string.ask_tip), ShadowToast.getTextOfLatestToast());
        tap(grid, 0, 1, 2, 3);
        // The fourth pick is refused with the owner limit of 3.
        assertEquals(q.getString(R.string.questionlimit_tip) + "3个", ShadowToast.getTextOfLatestToast());
        q.findViewById(R.id.fm_finish_btn).performClick();
        // Here the three types come back in cell order 0, 1, 2.
        assertEquals(Constants.ASKOWNER[0] + "," + Constants.ASKOWNER[1] + "," + Constants.ASKOWNER[2],
                shadowOf(q).getResultIntent().getStringExtra("type"));
    }

    private static void tap(GridView grid, int... cells) {
        for (int i : cells) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            // Idling after each tap lets its toast or state change happen before the next tap.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
