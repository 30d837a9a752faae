package com.baidu.fangmi.ask;

import android.widget.TextView;

import com.baidu.fangmi.FangMiActivity;
import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.R;
import com.baidu.fangmi.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

@RunWith(FangMiTestRunner.class)
public class FangMiMapTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /** Issue 7.2: the count comes from list/maplist; "//list/maplist" gets no answer. */
    @Test
    public void mapData_askedAtListMaplist() throws Exception {
        ServerRule.signIn("lina");
        FangMiActivity main = Robolectric.buildActivity(FangMiActivity.class).setup().get();
        TextView num = (TextView) main.findViewById(R.id.num);
        ServerRule.waitFor(() -> num.getText().length() > 0);
        assertEquals("2", num.getText().toString());
    }
}
