/*
 * Checks both modes of the place search: expert mode lists areas with their estate counts, and
 * owner mode lists estates with their prices. Each search opens SelectArea from the main screen's
 * place row, types a query, waits for the one-row reply, taps it and hands the result back. The
 * tapped row is kept in a field so the test can read its views afterwards.
 */
package com.baidu.fangmi.ask;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FangMiTestRunner.class)
public class SelectAreaTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void searchPlace_showsRowsAndReturnsTheTappedOne() throws Exception {
        // Signed in first, so FangMiActivity starts in expert mode without a sign-in redirect.
        ServerRule.signIn("zhaolei");
        FangMiActivity main = Robolectric.buildActivity(FangMiActivity.class).setup().get();

        // state 0: areas from list/areasearch with their estate counts
        Intent data = search(main, "东单");
        // row was set by the search call above and is the row that was tapped.
        assertEquals("东单", text(row, R.id.fm_area_name));
        assertEquals("共有2个小区", text(row, R.id.fm_area_num));
        assertEquals("东单", data.getStringExtra("name"));
        assertEquals("103", data.getStringExtra("id"));
        // Coordinates are compared as strings, so the digits must match exactly: 116.337 is not
        // equal to 116.3370.
        assertEquals("116.4177", data.getStringExtra("longitude"));
        assertEquals("39.9087", data.getStringExtra("latitude"));

        // state 1: estates from list/estate with their prices
        main.findViewById(R.id.fm_askowner).performClick();
        data = search(main, "华清");
        assertEquals("华清嘉园", text(row, R.id.fm_community_name));
        assertEquals("108000/m2", text(row, R.id.fm_community_price));
        assertEquals("华清嘉园", data.getStringExtra("name"));
        assertEquals("2017", data.getStringExtra("id"));
        assertEquals("116.337", data.getStringExtra("longitude"));
        assertEquals("39.992", data.getStringExtra("latitude"));
    }

    /**
     * Shared between search and the test body; only the last search's row is kept.
     */
    private View row;

    /** Opens SelectArea from the place row, types query, taps the only row and hands the result back. */
    private Intent search(FangMiActivity main, String query) throws Exception {
        main.findViewById(R.id.area).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SelectArea select = Robolectric.buildActivity(SelectArea.class, open).setup().get();
        final ListView list = select.findViewById(R.id.fm_community_listview);
        ((EditText) select.findViewById(R.id.fm_community_input)).setText(query);
        // Waits for the list to fill from the background request, not just for the typing.
        ServerRule.waitFor(() -> list.getChildCount() == 1);
        row = list.getChildAt(0);
        // Clicking with the row view lets the list's item listener build and set the result
        // intent.
        list.performItemClick(row, 0, 0);
        Intent data = shadowOf(select).getResultIntent();
        shadowOf(main).receiveResult(open, shadowOf(select).getResultCode(), data);
        // The main screen's place row must show the chosen name once the result is handed back.
        assertEquals(data.getStringExtra("name"), text(main.getWindow().getDecorView(), R.id.area));
        return data;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
