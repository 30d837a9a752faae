/*
 * Shows a wheel of the entries in Constants.FAMILY, preselects the one passed in the "familyData"
 * extra, and returns the chosen entry. mCurrentSelected starts as the first entry, becomes the
 * passed value if it matches one, then follows each wheel selection. OK puts it in the "data"
 * extra with result code 30; cancel, or a touch no view consumes, closes without a result.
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

public class FamilySelectPopupWindow extends Activity implements View.OnClickListener {

    String mCurrentSelected = null;
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wheel_select_cancel:
                finish();
                break;
            case R.id.btn_wheel_select_ok:
                // Reusing the launching Intent sends its extras, such as familyData, back
                // alongside "data".
                Intent intent = getIntent();
                intent.putExtra("data", mCurrentSelected);
                setResult(30, intent);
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
        
        WheelView wheelView = (WheelView) findViewById(R.id.fm_wheel_select);
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(Constants.FAMILY));
        wheelView.setSeletion(0);
        mCurrentSelected = Constants.FAMILY[0];
        
        // getExtras() is used without a check, so the caller must pass extras; a missing or
        // unmatched value keeps index 0, since equals is called on the FAMILY entry.
        String family = getIntent().getExtras().getString("familyData");
        for (int i = 0; i < Constants.FAMILY.length; i++) {
            if (Constants.FAMILY[i].equals(family)) {
                wheelView.setSeletion(i);
                mCurrentSelected = family;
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
        // Any touch that no child view consumes closes the screen without a result.
        finish();
        return true;
    }

}
