/*
 * Shows Constants.EXPERT_TIME in a wheel and returns the chosen entry as the "data" extra with
 * result code 20. The wheel starts on the caller's "timeData" extra when that matches an entry.
 * Cancel or a touch outside closes the window without a result.
 */
package com.baidu.fangmi.pi.auth.expert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.fangmi.R;
import com.baidu.fangmi.ui.WheelView;
import com.baidu.fangmi.util.Constants;

import java.util.Arrays;

public class ExpertTimeSelectPopupWindow extends Activity implements View.OnClickListener {
    /**
     * Holds the value returned on OK. Wheel events update it only on selection, so onCreate must
     * seed it.
     */
    String mCurrentSelected;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wheel_select_cancel:
                finish();
                break;
            case R.id.btn_wheel_select_ok:
                // Returns on the launching intent, so the caller's extras, including timeData,
                // come back with the selection.
                Intent intent = getIntent();
                intent.putExtra("data", mCurrentSelected);
                setResult(20, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_select_dialog);
        final WheelView wheelView = (WheelView) findViewById(R.id.fm_wheel_select);
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(Constants.EXPERT_TIME));
        wheelView.setSeletion(0);
        // This is the default when no "timeData" is given. For example, a null extra becomes
        // EXPERT_TIME[6], the loop matches it at i = 6, and the wheel moves there.
        mCurrentSelected = Constants.EXPERT_TIME[6];

        // The launching intent must carry extras, since getExtras() is used without a null check.
        String timeData = getIntent().getExtras().getString("timeData");
        if(timeData == null) timeData = mCurrentSelected;

        for(int i=0; i<Constants.EXPERT_TIME.length; i++) {
            if(Constants.EXPERT_TIME[i].equals(timeData)) {
                wheelView.setSeletion(i);
                mCurrentSelected = timeData;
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
        finish();
        return true;
    }

}
