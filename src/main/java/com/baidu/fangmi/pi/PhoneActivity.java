/*
 * Shows the phone layout with a back button that finishes the activity; there is no other
 * behaviour.
 */
package com.baidu.fangmi.pi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.fangmi.R;

public class PhoneActivity extends Activity {

    private View mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_phone);
        mBackButton = findViewById(R.id.fm_back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
