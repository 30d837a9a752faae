/*
 * A dialog-styled activity that shows the Constants.OWNER_TIME entries on a wheel and preselects
 * the value passed in the "timeData" extra, or entry 6 when none is passed. The wheel listener
 * keeps mCurrentSelected current. OK hands it back under "data" with result code 10. Cancel, or
 * any touch that reaches the activity itself, closes it without setting a result.
 */
package com.baidu.fangmi.pi.auth.owner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.fangmi.R;
import com.baidu.fangmi.ui.WheelView;
import com.baidu.fangmi.util.Constants;

import java.util.Arrays;

public class OwnerTimeSelectPopupWindow extends Activity implements
        View.OnClickListener {
    /**
     * The value returned on OK. It starts as OWNER_TIME[6] and then follows each wheel selection.
     */
    String mCurrentSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_select_dialog);
        WheelView wheelView = (WheelView) findViewById(R.id.fm_wheel_select);
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(Constants.OWNER_TIME));
        wheelView.setSeletion(0);
        mCurrentSelected = Constants.OWNER_TIME[6];
        String dataString = getIntent().getExtras().getString("timeData");
        // With no incoming value, the default entry is searched for instead, so the wheel moves
        // from index 0 to index 6.
        if (dataString == null) {
            dataString = mCurrentSelected;
        }
        // A linear search, stopped at the first equal entry, sets both the wheel position and the
        // returned value. For example, a value equal to OWNER_TIME[3] selects index 3.
        for (int i = 0; i < Constants.OWNER_TIME.length; i++) {
            if (Constants.OWNER_TIME[i].equals(dataString)) {
                wheelView.setSeletion(i);
                mCurrentSelected = dataString;
                break;
            }
        }
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                mCurrentSelected = item;
            }
        });
        findViewById(R.id.btn_wheel_select_cancel).setOnClickListener(this);
        findViewById(R.id.btn_wheel_select_ok).setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches no view consumed, such as taps outside the dialog content, dismiss the picker
        // the same way cancel does.
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_wheel_select_cancel:
            finish();
            break;
        case R.id.btn_wheel_select_ok:
            // Reuses the launching intent, so its extras, timeData included, go back alongside the
            // new data extra.
            Intent intent = getIntent();
            intent.putExtra("data", mCurrentSelected);
            setResult(10, intent);
            finish();
            break;
        default:
            break;
        }
    }
}
