/*
 * Lets the user type a question of at most 30 characters, tag it with categories picked from a
 * grid, and return both to the calling activity. init wires the views and the adapter and reads
 * the "state" and "value" extras. getInitInfo then fills the grid: state 0 offers
 * Constants.ASKEXPERT with a limit of 2, and any other state offers Constants.ASKOWNER with a
 * limit of 3. onItemClick toggles an item's style and keeps mSelectNames and mTotalNum in step,
 * and the adapter reads mSelectNames back through getSelectState. finishSelect checks the input
 * and returns it with RESULT_OK.
 */
package com.baidu.fangmi.ask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.fangmi.R;
import com.baidu.fangmi.pi.auth.expert.AreaAdapter;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class Question extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AreaAdapter.GetSelectState {

    private TextView mTitle;
    private ImageView mBack;
    private TextView mFinish;
    private GridView mGridView;
    private TextView mTexttip;

    private AreaAdapter mAreaAdapter;

    EditText mEditText;

    private int mFlag;

    /**
     * Static, so it is shared by every instance of this activity and holds whatever the latest
     * getInitInfo call wrote.
     */
    private static int SMAXNUM;// 咨询类型的限制
    /**
     * Counts the non-null slots in mSelectNames. onItemClick relies on this count to know that a
     * free slot exists whenever it is below SMAXNUM.
     */
    private int mTotalNum = 0;// 记录总个数

    private String[] mSelectInitNames = new String[5];// 初始化选择的数据
    /**
     * Holds one slot per allowed selection and is sized to SMAXNUM in getInitInfo. Deselected
     * slots go back to null, so the filled slots need not be contiguous.
     */
    private String[] mSelectNames;

    /**
     * True from the moment an overflow is detected until setText re-enters the watcher with
     * exactly 30 characters.
     */
    boolean mIsMaxText;

    private AlertDialog mDialog;
    String mMaxText;

    private ArrayList<HashMap<String, Object>> mArrayList = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_question);
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fm_back_btn:
                finish();
                break;
            case R.id.fm_finish_btn:
                finishSelect();
                break;

            default:
                break;
        }
    }

    /**
     * 处理完成的操作
     */
    private void finishSelect() {
        
        String type = null;
        Intent intent = new Intent();

        // Joins the filled slots in slot order and skips nulls, so slots {"A", null, "C"} give
        // "A,C". If every slot is null, type stays null.
        for (int i = 0; i < mSelectNames.length; i++) {
            String tempName = mSelectNames[i];
            if (tempName != null) {
                type = type == null ? tempName : type + "," + tempName;
            }
        }

        // The checks run in this order: an empty box only switches to the warning background,
        // whitespace-only text shows a toast, and only then is a missing category reported. Any
        // failed check returns without setting a result.
        if (mEditText.getText().toString().equals("")) {
            mEditText.setBackgroundResource(R.drawable.fm_name_input_bg_focus1);
            return;
        } else if (mEditText.getText().toString().trim().equals("")) {
            String text = getResources().getString(R.string.question_space_tip);
            Toast.makeText(getApplicationContext(), text,
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (type == null) {
            String text = getResources().getString(R.string.ask_tip);
            Toast.makeText(getApplicationContext(), text,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The text is returned untrimmed under "data".
        intent.putExtra("type", type);
        intent.putExtra("data", mEditText.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void init() {
        mTitle = (TextView) findViewById(R.id.fm_title_txt);
        mTitle.setText(getString(R.string.questiontitle));

        mBack = (ImageView) findViewById(R.id.fm_back_btn);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);

        mFinish = (TextView) findViewById(R.id.fm_finish_btn);
        mFinish.setOnClickListener(this);
        mFinish.setVisibility(View.VISIBLE);
        mFinish.setTextSize(16);

        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(this);

        mEditText = (EditText) findViewById(R.id.editquestion);
        mEditText.addTextChangedListener(mTextWatcher);

        mTexttip = (TextView) findViewById(R.id.texttip);

        // The adapter gets mSelectInitNames and this activity as its GetSelectState. mArrayList is
        // the same list that getInitInfo fills afterwards.
        mAreaAdapter = new AreaAdapter(this, mArrayList, R.layout.fm_areaadpter_item, mSelectInitNames, this);
        mGridView.setAdapter(mAreaAdapter);

        // 初始化传过来值
        mFlag = getIntent().getIntExtra("state", 0);

        // Prefills the box. setText goes through mTextWatcher, so a value longer than 30
        // characters is cut to its first 30.
        String value = getIntent().getStringExtra("value");
        if (value != null) {
            mEditText.setText(value);
        }

        // 初始化数据
        getInitInfo(mFlag);
    }

    /**
     * 初始化数据
     */
    private void getInitInfo(int flag) {

        // Emptying the list first keeps a repeated call from appending the types twice.
        mArrayList.clear();

        String[] types;
        if (flag == 0) {
            types = Constants.ASKEXPERT;
            SMAXNUM = 2;
            mTexttip.setText(R.string.ask_expert_tip);
        } else {
            types = Constants.ASKOWNER;
            SMAXNUM = 3;
            mTexttip.setText(R.string.ask_owner_tip);
        }
        mSelectNames = new String[SMAXNUM];
        for (int i = 0; i < types.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", 0);
            map.put("name", types[i]);
            mArrayList.add(map);
            // refreshData is called once for each added item, always with the same growing list.
            mAreaAdapter.refreshData(mArrayList);
        }

    }

    public static class Result {
        @JsonUtil.JsonField("district_id")
        public int id;
        @JsonUtil.JsonField("district_name")
        public String name;
    }

    public static class ResultInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;
        public Result[] result;
    }

    // 限制输入最多30个字
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // When the text passes 30 characters, the first pass stores its first 30 and shows the
            // warning background. setText then re-enters this method with 30 characters, which
            // clears mIsMaxText, and the cursor moves to the end. For example, typing a 31st
            // character in the middle of the text keeps only the first 30 characters of the new
            // text, so the last old character is dropped.
            if (s.toString().length() > 30) {
                if (!mIsMaxText) {
                    mEditText.setBackgroundResource(R.drawable.fm_name_input_bg_focus1);
                    mMaxText = s.toString().substring(0, 30);
                    mIsMaxText = true;
                }
                mEditText.setText(mMaxText);
                mEditText.setSelection(mMaxText.length());
            } else if (s.toString().length() == 30) {
                mIsMaxText = false;
            } else {
                mIsMaxText = false;
                mEditText.setBackgroundResource(R.drawable.fm_name_input_bg1);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        
        // 保存当前的选择的项和背景
        TextView tv = (TextView) view.findViewById(R.id.text);
        // The item view must carry an Integer under R.id.id and a Boolean under R.id.is_choice,
        // because a missing tag fails on unboxing.
        int itemId = (Integer) view.getTag(R.id.id);
        String name = tv.getText().toString();
        boolean isChoice = (Boolean) view.getTag(R.id.is_choice);
        
        
        if (isChoice) {// 是，则变为否
            tv.setTextColor(Color.parseColor("#333333"));
            tv.setTextSize(15);
            tv.setBackgroundResource(R.drawable.fm_shanchang_gray);
            view.setTag(R.id.is_choice, false);
            mTotalNum--;
            
            // Frees the slot that holds this name, so the next selection can reuse it.
            for (int i = 0; i< mSelectNames.length; i++){
                if (name.equals(mSelectNames[i])){
                    mSelectNames[i] = null;
                }
            }

        } else {

            // With SMAXNUM at 2 and two items already chosen, a third tap only shows the limit
            // toast (the tip followed by "2个") and leaves that item unselected.
            if (mTotalNum >= SMAXNUM) {
                String text = getResources().getString(R.string.questionlimit_tip) + SMAXNUM + "个";
                Toast.makeText(getApplicationContext(), text,
                        Toast.LENGTH_SHORT).show();
            } else {
                tv.setTextColor(Color.parseColor("#ff5a37"));
                tv.setTextSize(17);
                tv.setBackgroundResource(R.drawable.fm_shanchang_red);

                view.setTag(R.id.is_choice, true);

                // 放入第一个空位，避免覆盖已选的项
                for (int i = 0; i < mSelectNames.length; i++) {
                    if (mSelectNames[i] == null) {
                        mSelectNames[i] = name;
                        break;
                    }
                }

                mTotalNum++;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public String[] getSelectState() {
        // Returns the field itself, so the adapter sees every later change to the slots.
        return mSelectNames;
    }

}
