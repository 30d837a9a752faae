/*
 * Shows a wheel of Constants.TRIP_MODE entries, preselecting the one passed in the "tripModeData"
 * extra, or the first entry if none matches, and tracks the current choice in mCurrentSelected. OK
 * returns that choice as the "data" extra with result code 40. Cancel, or any touch reaching the
 * activity, closes it without setting a result.
 */
package com.baidu.fangmi.pi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.fangmi.R;
import com.baidu.fangmi.ui.WheelView;
import com.baidu.fangmi.util.Constants;

import java.util.Arrays;

public class TripModeSelectPopupWindow extends Activity implements View.OnClickListener {
    
    String mCurrentSelected ; 

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wheel_select_cancel:
                finish();
                break;
            case R.id.btn_wheel_select_ok:
                // Reuses the launching intent as the result, so its own extras go back alongside
                // "data".
                Intent intent = getIntent();
                intent.putExtra("data", mCurrentSelected);
                setResult(40, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_select_dialog);

        WheelView wv = (WheelView) findViewById(R.id.fm_wheel_select);
        wv.setOffset(1);
        // The first entry is the fallback, so OK has a value even when the incoming mode matches
        // no entry; the loop then moves the wheel to the matching entry.
        wv.setItems(Arrays.asList(Constants.TRIP_MODE));
        wv.setSeletion(0);
        mCurrentSelected = Constants.TRIP_MODE[0];
        String tripMode = getIntent().getExtras().getString("tripModeData");      
        for(int i = 0; i < Constants.TRIP_MODE.length; i++){   
           if(Constants.TRIP_MODE[i].equals(tripMode)){
               wv.setSeletion(i);
               mCurrentSelected = tripMode;
               break;
           }
        }      
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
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
