/*
 * Searches as the user types, for communities when mFlag is 1 or for areas otherwise, and returns
 * the row the user taps to the calling activity. Each text change posts the current text, together
 * with the stored bduss, ptoken and stoken, to list/estate or list/areasearch. A response for the
 * still-current text is parsed into mArray or mAreaArray, and CommunityAdapter is told to redraw.
 * A tap copies that row's id, name, longitude and latitude into the result with RESULT_OK and
 * closes the screen.
 */
package com.baidu.fangmi.ask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.fangmi.R;
import com.baidu.fangmi.cache.SharedPreference;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SelectArea extends Activity {
    final static String TAG = SelectArea.class.getSimpleName();
    private View mBackButton;
    EditText mCommunityInput;
    private ListView mListView;
    CommunityAdapter mAdapter;
    /**
     * Holds the latest text in the input box and is rewritten on each change. Request callbacks
     * compare their own query with it to drop outdated responses.
     */
    String mInputStr;
    private SharedPreference mSharedPreference;
    /**
     * Holds the community rows of the latest accepted response. It stays null until one arrives,
     * and the adapter counts null as zero rows.
     */
    Result[] mArray;
    /**
     * Holds the area rows and follows the same rules as mArray.
     */
    ResultArea[] mAreaArray;
    /**
     * In the adapter, the watcher and backPass, 1 means community mode and reads mArray. Any
     * other value reads mAreaArray. The value is fixed in onCreate.
     */
    int mFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_choicearea);
        mCommunityInput = (EditText) findViewById(R.id.fm_community_input);

        mCommunityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
        mCommunityInput.addTextChangedListener(mTextWatcher);

        TextView tv = (TextView) findViewById(R.id.city);
        tv.setText("北京");

        mBackButton = findViewById(R.id.cancel);

        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mListView = (ListView) findViewById(R.id.fm_community_listview);

        mAdapter = new CommunityAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored here but is only read back through getCurrentIndex.
                mAdapter.setCurrentIndex(position);
                // backPass must run before finish so that the result is set when the activity
                // closes. position indexes whichever array the list currently shows.
                backPass(position);
                finish();
            }
        });

        mSharedPreference = SharedPreference.getInstance(this);

        mFlag = getIntent().getIntExtra("state", 0);
        // Only 0 gets the area hint; every other value, including 1, gets the community hint.
        if (mFlag == 0) {
            mCommunityInput.setHint("请输入片区的名字");   
        }else {
            mCommunityInput.setHint("请输入小区的名字");
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.d(TAG, "beforeTextChanged--------------->");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.d(TAG, "onTextChanged--------------->");
            // Each keystroke starts its own request. Only the response for the text now typed
            // replaces the shown array; a late one for older text is dropped.
            mInputStr = mCommunityInput.getText().toString();
            // Picks the endpoint with the same mFlag test that the adapter and backPass use, so
            // parsed results land in the array the list reads.
            if (mFlag == 1) {
                getCommunityData(mInputStr);
            }else {
                getAreaData(mInputStr);
            }
            
        }

        @Override
        public void afterTextChanged(Editable s) {

            Logger.d(TAG, "afterTextChanged--------------->");
        }
    };

    /**
     * Maps one community row, with each annotation naming the JSON key for its field; for example,
     * estate_name fills estateName.
     */
    public static class Result {
        @JsonUtil.JsonField("estate_id")
        public String estateId;

        @JsonUtil.JsonField("estate_name")
        public String estateName;
        @JsonUtil.JsonField("longitude")
        public String longitude;
        @JsonUtil.JsonField("latitude")
        public String latitude;
        @JsonUtil.JsonField("avg_price")
        public String avgprice;
        @JsonUtil.JsonField("district")
        public String district;
        @JsonUtil.JsonField("area")
        public String area;
    }

    /**
     * Wraps a list/estate response. result is stored as mArray unchanged, so a null result shows
     * an empty list.
     */
    public static class ResultInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;
        public Result[] result;
    }

    /**
     * Maps one area row from list/areasearch. getView shows estatenum as the number of communities
     * in the area.
     */
    public static class ResultArea {
        @JsonUtil.JsonField("area_id")
        public String areaid;

        @JsonUtil.JsonField("area_name")
        public String areaname;
        @JsonUtil.JsonField("latitude")
        public String latitude;
        @JsonUtil.JsonField("longitude")
        public String longitude;
        @JsonUtil.JsonField("estate_num")
        public String estatenum;
    }

    /**
     * Wraps a list/areasearch response, whose result is stored as mAreaArray.
     */
    public static class ResultAreaInfo {
        @JsonUtil.JsonField("request_id")
        public String requestId;
        public ResultArea[] result;
    }

    /**
     * Because this is an inner class, getCount and getView read mFlag, mArray and mAreaArray
     * straight from the activity. The list therefore shows whatever array the last accepted
     * response stored.
     */
    class CommunityAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            this.mCurrentIndex = currentIndex;
        }

        /**
         * Stays at -1 until a row is tapped.
         */
        private int mCurrentIndex = -1;

        public CommunityAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public final class ViewHolder {
            public TextView name;
            public TextView district;
            public TextView area;
            public TextView price;
            public TextView num;
        }

        @Override
        public int getCount() {
            // The row count comes from the array for the current mode, so a null array gives an
            // empty list.
            if (mFlag == 1){
                return mArray == null ? 0 : mArray.length;
            }else{
                return mAreaArray == null ? 0 : mAreaArray.length;
            }
            
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed, so callers pair the position with mArray or mAreaArray
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // mFlag does not change after onCreate, so a recycled view always has the current
            // mode's layout and holder. The holder fields of the other mode stay null.
            if (convertView == null) {
                holder = new ViewHolder();
                if (mFlag == 1){
                    convertView = this.mInflater.inflate(R.layout.fm_question_community, null);
                    holder.name = (TextView) convertView
                            .findViewById(R.id.fm_community_name);
                    holder.district = (TextView) convertView
                            .findViewById(R.id.fm_community_district);
                    holder.area = (TextView) convertView
                            .findViewById(R.id.fm_community_area);
                    holder.price = (TextView) convertView
                            .findViewById(R.id.fm_community_price);
                    convertView.setTag(holder);
                }else {
                    convertView = this.mInflater.inflate(R.layout.fm_question_area, null);
                    holder.area = (TextView) convertView
                            .findViewById(R.id.fm_area_name);
                    holder.num = (TextView) convertView
                            .findViewById(R.id.fm_area_num);
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            if (mFlag == 1){
                holder.name.setText(mArray[position].estateName);
                holder.district.setText(mArray[position].district);
                holder.area.setText(mArray[position].area);
                // The price string is shown as received with "/m2" appended, so "52000" becomes
                // "52000/m2".
                holder.price.setText(mArray[position].avgprice + "/m2");
            } else{
                holder.area.setText(mAreaArray[position].areaname);
                // For example, an estatenum of "12" is shown as "共有12个小区".
                holder.num.setText("共有" + mAreaArray[position].estatenum
                        + "个小区");
            }

            return convertView;
        }
    }

    /**
     * Sets the result without closing the activity; the click handler calls finish afterwards. All
     * four extras are strings copied from the tapped row's parsed fields.
     */
    final void backPass(int position) {
        Intent intent = new Intent();
        if (mFlag == 1){
            intent.putExtra("id", mArray[position].estateId);
            intent.putExtra("name", mArray[position].estateName);
            intent.putExtra("longitude", mArray[position].longitude);
            intent.putExtra("latitude", mArray[position].latitude);
        }else{
            intent.putExtra("id", mAreaArray[position].areaid);
            intent.putExtra("name", mAreaArray[position].areaname);
            intent.putExtra("longitude", mAreaArray[position].longitude);
            intent.putExtra("latitude", mAreaArray[position].latitude);
        }
        
        setResult(RESULT_OK, intent);
    }

    final void getCommunityData(String query) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The second argument is the fallback that getValue returns when nothing is stored under
        // the key. All three session values are sent with every search.
        params.put("bduss", mSharedPreference.getValue(SharedPreference.BDUSS, "bduss"));
        params.put("ptoken", mSharedPreference.getValue(SharedPreference.PTOKEN, "ptoken"));
        params.put("stoken", mSharedPreference.getValue(SharedPreference.STOKEN, "stoken"));
        params.put("query", query);

        // A new client is created on every text change, and responses may arrive out of order. The
        // query checks in the callbacks handle that.
        new AsyncHttpClient().post(
                null,
                Constants.getHttpUrl() + "list/estate",
                new RequestParams(params), new HttpResponseHandler() {

                    @Override
                    protected void onFailure(Throwable err, String content) {
                        // Failures for outdated text stay silent; only a failure for the current
                        // text shows a toast.
                        if (query.equals(mInputStr)) {
                            Toast.makeText(SelectArea.this, "搜索失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onSuccess(String content) {

                        Logger.d(TAG, "post------" + content);
                        if (!query.equals(mInputStr)) {
                            return;
                        }
                        // A body that fails to parse is only printed, and mArray and the list stay
                        // as they were.
                        try {
                            ResultInfo info = JsonUtil.fromJson(content,
                                    ResultInfo.class, false);
                            mArray = info.result;
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    final void getAreaData(String query) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("bduss", mSharedPreference.getValue(SharedPreference.BDUSS, "bduss"));
        params.put("ptoken", mSharedPreference.getValue(SharedPreference.PTOKEN, "ptoken"));
        params.put("stoken", mSharedPreference.getValue(SharedPreference.STOKEN, "stoken"));
        params.put("query", query);
        // Only the area search sends a fixed city_id; list/estate sends none.
        params.put("city_id", "131");

        new AsyncHttpClient().post(null, Constants.getHttpUrl()
                + "list/areasearch", new RequestParams(params),
                new HttpResponseHandler() {

                    @Override
                    protected void onFailure(Throwable err, String content) {
                        if (query.equals(mInputStr)) {
                            Toast.makeText(SelectArea.this, "搜索失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    protected void onFinish() {
                    }

                    @Override
                    protected void onSuccess(String content) {

                        Logger.d(TAG, "post------" + content);
                        if (!query.equals(mInputStr)) {
                            return;
                        }
                        try {
                            // Parses and ignores failures the same way as getCommunityData, but
                            // stores the rows in mAreaArray.
                            ResultAreaInfo info = JsonUtil.fromJson(content,
                                    ResultAreaInfo.class, false);
                            mAreaArray = info.result;
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

}
