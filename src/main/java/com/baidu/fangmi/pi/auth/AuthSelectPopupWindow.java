/*
 * Popup that lets the user choose between the expert and owner authentication flows, launching
 * ExpertActivity with request code 10 or OwnerActivity with request code 20. When the chosen flow
 * returns an intent with extras, those extras and its data are copied into the launching intent
 * and the popup finishes, relaying child result 10 as 50 and 20 as 60. Cancel, or a touch on the
 * background layout or the activity, closes the popup.
 */
package com.baidu.fangmi.pi.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.pi.auth.expert.ExpertActivity;
import com.baidu.fangmi.pi.auth.owner.OwnerActivity;

/**
 * 房米达人？行业从业者？
 *
 */
public class AuthSelectPopupWindow extends Activity implements View.OnClickListener {

    private TextView mExpertButton;
    private TextView mOwnerButton;
    private TextView mCancelButton;
    private RelativeLayout mLayout;
    private Intent mIntent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 认证返回结果
        if(data != null && data.getExtras() != null) {
            mIntent.putExtras(data.getExtras());
            mIntent.setData(data.getData());
            if (resultCode == 10) {
                setResult(50,mIntent);
            } else if (resultCode == 20) {
                setResult(60,mIntent);
            }

            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.btn_expert:
                intent.setClass(AuthSelectPopupWindow.this, ExpertActivity.class);
                startActivityForResult(intent,10);
                break;
            case R.id.btn_owner:
                intent.setClass(AuthSelectPopupWindow.this, OwnerActivity.class);
                startActivityForResult(intent,20);
                break;
            case R.id.btn_cancel:
                finish();
                break;
            default:
                break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_select_auth_dialog);
        mIntent = getIntent();

        mExpertButton = (TextView)findViewById(R.id.btn_expert);
        mOwnerButton = (TextView)findViewById(R.id.btn_owner);
        mCancelButton = (TextView)findViewById(R.id.btn_cancel);

        mExpertButton.setOnClickListener(this);
        mOwnerButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mLayout = (RelativeLayout) findViewById(R.id.pop_layout);

        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Returning true consumes every touch on the layout, so the empty click listener above
        // never runs and any touch there closes the popup.
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

}
