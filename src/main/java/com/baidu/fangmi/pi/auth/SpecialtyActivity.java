/*
 * Base screen for choosing up to getMaxNum() items from a grid of strings; subclasses supply the
 * layouts, title, entries, limit and result code. init reads the comma-separated "skillData" extra
 * into the initial selection and builds the AreaAdapter, then onResume fills the adapter's list
 * from getContentString. mSelectNames holds the current picks in fixed slots with empty slots
 * null, mTotalNum counts them, and the adapter reads that array through getSelectState. Finishing
 * joins the picks with commas and returns them as the "data" extra.
 */
package com.baidu.fangmi.pi.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.fangmi.R;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.pi.auth.expert.AreaAdapter;
import com.baidu.fangmi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SpecialtyActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AreaAdapter.GetSelectState {
    public static class Result {
        // 区域ID
        @JsonUtil.JsonField("district_id")
        public int id;
        // 区域名字
        @JsonUtil.JsonField("district_name")
        public String name;
    }

    public static class ResultInfo {
        // 每次请求一个request_id
        @JsonUtil.JsonField("request_id")
        public String requestId;
        // 擅长领域信息
        public Result[] result;
    }
    

    /**
     * Set from getMaxNum() in init and sizes both selection arrays; being static, it is shared by
     * every instance, so the most recently initialised screen's limit applies.
     */
    public static int SMAXNUM;

    private GridView mGridView;
    private TextView mTitle;
    private ImageView mBack;
    private TextView mFinish;
    private SharedPreference mSharedPreference;
    private String[] mSelectNames;
    private String[] mSelectInitNames;
    private int mTotalNum = 0;
    private String mLastName;
    private ArrayList<HashMap<String, Object>> mArrayList = new ArrayList<HashMap<String, Object>>();
    private AreaAdapter mAreaAdapter;
    AlertDialog mDialog;

    /**
     * Joins the non-null slots in slot order, so [null, "A", null, "B"] yields "A,B". With nothing
     * selected a toast is shown and the screen stays open; otherwise the string goes back under
     * getReturnCode().
     */
    private void finishSelect() {
        Intent intent = new Intent();
        String name = null;
        for (int i = 0; i < mSelectNames.length; i++) {
            if (mSelectNames[i] != null) {
                if (name != null) {
                    name = name + "," + mSelectNames[i];
                } else {
                    name = mSelectNames[i];
                }
            }
        }

        if (name == null) {
            String toast_skill_null = getResources().getString(
                    R.string.skillnull);
            Toast.makeText(getApplicationContext(), toast_skill_null,
                    Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra("data", name);
            setResult(getReturnCode(), intent);
            finish();
        }
    }

    /**
     * Splits on commas into mSelectInitNames from slot 0: for "A,B" the first pass stores "A" and
     * keeps "B", then the second finds no comma and stores "B". A null input stores nothing,
     * leaving every slot null.
     */
    private void getInitString(String names) {
        String name;
        int index;
        int lastIndex = 0;
        mLastName = names;
        for (int i = 0; mLastName != null; i++) {
            index = mLastName.indexOf(",");
            if (index == -1) {
                mSelectInitNames[i] = mLastName;
                break;
            }
            name = mLastName.substring(0, index);
            mSelectInitNames[i] = name;
            lastIndex = index + 1;
            mLastName = mLastName.substring(lastIndex);
        }
    }

    private void getSpecialtyInfo() {
        mArrayList.clear();
        String[] contentStrings = getContentString();
        for (int i = 0; i < contentStrings.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Every entry gets id 0; only the name comes from getContentString.
            map.put("id", 0);
            map.put("name", contentStrings[i]);
            mArrayList.add(map);
            // The list is cleared first, so repeated onResume calls don't duplicate entries; the
            // adapter receives the list after each addition.
            mAreaAdapter.refreshData(mArrayList);
        }

    }

    private void init() {
        mTitle = (TextView) findViewById(R.id.fm_title_txt);
        mTitle.setText(getTitleString());
        mBack = (ImageView) findViewById(R.id.fm_back_btn);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
        mFinish = (TextView) findViewById(R.id.fm_finish_btn);
        mFinish.setOnClickListener(this);
        mFinish.setVisibility(View.VISIBLE);
        mFinish.setTextSize(16);
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(this);
        // The limit must be read before the arrays are made, and both arrays must exist before
        // getInitString and initString fill them.
        SMAXNUM = getMaxNum();
        mSelectNames = new String[SMAXNUM];
        mSelectInitNames = new String[SMAXNUM];
        mSharedPreference = SharedPreference.getInstance(this);
        String skillData = getIntent().getStringExtra("skillData");
        getInitString(skillData);
        initString();
        // The adapter starts with the still-empty list; entries arrive in onResume.
        mAreaAdapter = new AreaAdapter(this, mArrayList, getContentItemXml(), mSelectInitNames, this);
        mGridView.setAdapter(mAreaAdapter);
    }

    /**
     * Copies the initial picks into the live selection at the same slots and counts them, so the
     * limit check in onItemClick includes them.
     */
    private void initString() {
        for (int i = 0; i < mSelectInitNames.length; i++) {
            if (mSelectInitNames[i] != null) {
                mSelectNames[i] = mSelectInitNames[i];
                mTotalNum++;
            }
        }
    }

    /**
     * Both buttons only dismiss the dialog.
     */
    private void showDialog(String message) {
        mDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                    }
                }).show();
    }

    abstract public int getContentXml();

    abstract public String getTitleString();

    abstract public String[] getContentString();

    abstract public int getReturnCode();

    abstract public int getMaxNum();

    abstract public int getContentItemXml();

    @Override
    public String[] getSelectState() {
        return mSelectNames;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fm_back_btn:
                SpecialtyActivity.this.finish();
                break;
            case R.id.fm_finish_btn:
                finishSelect();
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentXml());
        init();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView text = (TextView) view.findViewById(R.id.text);
        String txt = text.getText().toString();
        // The item's Boolean tag under R.id.is_choice says whether it is selected. Deselecting
        // restyles it grey, lowers the count and clears every slot holding the same text.
        if ((Boolean) view.getTag(R.id.is_choice)) {
            text.setTextColor(Color.parseColor("#333333"));
            text.setTextSize(15);
            text.setBackgroundResource(R.drawable.fm_shanchang_gray);
            view.setTag(R.id.is_choice, false);
            mTotalNum--;
            for (int i = 0; i < mSelectNames.length; i++) {
                if (txt.equals(mSelectNames[i])) {
                    mSelectNames[i] = null;
                }
            }
        } else if (mTotalNum < SMAXNUM) {
            // Reached only while mTotalNum is below SMAXNUM: with a limit of 3 and 3 picks, a
            // fourth tap falls to the toast below. The text goes into the first null slot, so
            // slots freed by deselection are reused.
            text.setTextColor(Color.parseColor("#FF5A37"));
            text.setTextSize(17);
            text.setBackgroundResource(R.drawable.fm_shanchang_red);
            view.setTag(R.id.is_choice, true);
            for (int i = 0; i < mSelectNames.length; i++) {
                if (mSelectNames[i] == null) {
                    mSelectNames[i] = text.getText().toString();
                    break;
                }
            }
            mTotalNum++;
        } else {
            String toast_bigger = getResources().getString(R.string.numlimit) + SMAXNUM + "个";
            Toast.makeText(getApplicationContext(), toast_bigger, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the grid's entries on every resume, after onCreate has created the adapter in
        // init.
        getSpecialtyInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
