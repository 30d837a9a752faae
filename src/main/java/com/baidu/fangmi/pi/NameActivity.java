/*
 * Edits a name and returns it in the "data" extra with result code 20. A TextWatcher caps the text
 * at 20 characters by cutting longer input and showing the tip, while the finish button refuses
 * names under 2 characters by showing the same tip. Back closes with no result. mIsMaxText and
 * mMaxText carry the cut text between watcher calls.
 */
package com.baidu.fangmi.pi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.fangmi.R;

public class NameActivity extends Activity {

    EditText         mNameInput;
    private TextView mFinishBtn;
    TextView         mNameTip;
    private View     mBackButton;
    boolean          mIsMaxText;
    String           mMaxText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_name);

        mNameInput = (EditText) findViewById(R.id.fm_name_input);
        mFinishBtn = (TextView) findViewById(R.id.fm_finish_btn);
        mNameTip = (TextView) findViewById(R.id.fm_name_tip);

        mNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        mNameInput.addTextChangedListener(mTextWatcher);

        mBackButton = findViewById(R.id.fm_back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length counts raw characters, spaces included; e.g. "A" shows the tip and stays
                // open, "Al" is returned.
                if (mNameInput.getText().toString().length() < 2) {
                    mNameTip.setVisibility(View.VISIBLE);
                } else {
                    try {
                        Intent intent = new Intent();
                        String data = mNameInput.getText().toString();
                        intent.putExtra("data", data);
                        setResult(20, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            }
        });
        mNameInput.addTextChangedListener(mTextWatcher);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For input over 20 characters, setText below runs this watcher again with the
            // 20-character text, which resets mIsMaxText; the cursor is then moved to the end.
            if (s.toString().length() > 20) {
                if (!mIsMaxText) {
                    mNameTip.setVisibility(View.VISIBLE);
                    // mMaxText is saved only on the first overflowing pass; while mIsMaxText stays
                    // true, later overflows restore this saved text, not the new input's first 20
                    // characters.
                    mMaxText = s.toString().substring(0, 20);
                    mIsMaxText = true;
                }

                mNameInput.setText(mMaxText);
                mNameInput.setSelection(mMaxText.length());
            } else if (s.toString().length() == 20) {
                mIsMaxText = false;
            } else {
                mIsMaxText = false;
                // Shrinking below 20 hides the tip, which also clears a too-short tip from the
                // finish button once the user edits.
                mNameTip.setVisibility(View.GONE);
            }
        }
    };
}
