/*
 * Edits a free-text reason of at most MAX_LENGTH characters and returns it trimmed as the "data"
 * extra with result code 30. The field is prefilled from the caller's "reasonData" extra when
 * extras are present. The back button closes without a result.
 */
package com.baidu.fangmi.pi.auth.expert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.pi.CustomLengthFilter;

public class ReasonActivity extends Activity {
    /**
     * The limit is enforced through CustomLengthFilter, so how characters are counted is decided
     * there.
     */
    public static final int MAX_LENGTH = 30;

    private View mBackButton;
    private TextView mFinishBtn;
    EditText mReasonInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_reason);

        mReasonInput = (EditText) findViewById(R.id.fm_reason_input);
        mReasonInput.setFilters(new InputFilter[]{new CustomLengthFilter(MAX_LENGTH)});

        mReasonInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes need no handling.
            }
        });
        mBackButton = findViewById(R.id.fm_back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFinishBtn = (TextView) findViewById(R.id.fm_finish_btn);
        mFinishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    // Trimming happens only on return, so leading and trailing spaces count toward
                    // the limit while typing but are dropped from the result. An all-space entry
                    // returns an empty string.
                    intent.putExtra("data", mReasonInput.getText().toString().trim());
                    setResult(30, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A bundle without "reasonData" gives null here.
            final String data = bundle.getString("reasonData");
            mReasonInput.setText(data);
        }
    }
}
