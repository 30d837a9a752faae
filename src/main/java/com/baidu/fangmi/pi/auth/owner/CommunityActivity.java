/*
 * A search screen for picking an estate: each edit of the input field posts the whole current text
 * as "query" to the list/estate endpoint, and a successful, still-current answer replaces mArray.
 * mArray is shared state: the response handler writes it, and both the adapter and backPass read
 * it. Tapping a row copies that estate's id, name, district and area into the result Intent and
 * closes the screen. The back button closes it with no result set, and the cancel button clears
 * the text.
 */
package com.baidu.fangmi.pi.auth.owner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.JsonUtil.JsonField;
import com.baidu.fangmi.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class CommunityActivity extends Activity {

    static final String TAG = CommunityActivity.class.getSimpleName();

    /**
     * Target type for JsonUtil.fromJson; the JsonField annotations bind the snake_case keys
     * request_id, estate_id and estate_name to these camelCase fields.
     */
    public static class ResultInfo {

        @JsonField(value = "request_id")
        public String requestId;

        public Result[] result;
    }

    /**
     * One matching estate; getView shows every field except estateId, and backPass returns every
     * field except verifiedCount.
     */
    public static class Result {

        @JsonField(value = "estate_id")
        public String estateId;

        @JsonField(value = "estate_name")
        public String estateName;

        public String district;

        public String area;

        public String verifiedCount;
    }

    EditText mCommunityInput;

    /**
     * The latest text of the input field, written on each change before its request is sent;
     * onSuccess compares each reply's query against it.
     */
    String mInputStr;

    private View mBackButton;

    private View mCancelButton;

    private ListView mListView;

    CommunityAdapter mAdapter;

    /**
     * Null until the first successful parse, then replaced as a whole by each accepted reply.
     */
    Result[] mArray;

    private TextWatcher mTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            Logger.d(TAG, "beforeTextChanged--------------->");
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            Logger.d(TAG, "onTextChanged--------------->");
            // Setting mInputStr before sending the request lets replies to older text fail the
            // check in onSuccess. For example, typing "ab" sends "a" and then "ab"; a late reply
            // for "a" then compares unequal to "ab" and is dropped.
            mInputStr = mCommunityInput.getText().toString();
            getCommunityData(mInputStr);
        }

        public void afterTextChanged(Editable s) {
            Logger.d(TAG, "afterTextChanged--------------->");
        }
    };

    final void getCommunityData(String query) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("query", query);
        AsyncHttpClient client = new AsyncHttpClient();
        // onFinish and onFailure are empty, so a failed request leaves the list as it was and
        // shows no message.
        client.post(null, Constants.getHttpUrl() + "list/estate",
                new RequestParams(map), new HttpResponseHandler() {

                    @Override
                    protected void onFinish() {

                    }

                    @Override
                    protected void onFailure(Throwable error, String message) {

                    }

                    @Override
                    protected void onSuccess(String response) {
                        Logger.d(TAG, "post------" + response);
                        // An answer for an older text arrives too late to be shown.
                        if (!query.equals(mInputStr)) {
                            return;
                        }
                        try {
                            // If parsing throws, the exception is caught below and mArray keeps
                            // the previous results, so the list still shows the last successful
                            // search.
                            ResultInfo info = JsonUtil.fromJson(
                                    response, ResultInfo.class, false);
                            mArray = info.result;
                            // The adapter reads mArray directly rather than holding a copy, so
                            // this notify is what makes the ListView call getCount and getView
                            // again for the new results.
                            mAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

    /**
     * The index is a list position, and list rows map one to one onto mArray, so it indexes the
     * same array the row was drawn from.
     */
    final void backPass(int index) {
        Intent intent = new Intent();
        intent.putExtra("estate", mArray[index].estateId);
        intent.putExtra("name", mArray[index].estateName);
        intent.putExtra("district", mArray[index].district);
        intent.putExtra("area", mArray[index].area);
        // The caller receives result code 30 with the extras "estate", "name", "district" and
        // "area"; requestId and verifiedCount are not passed back.
        setResult(30, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_community);
        mCommunityInput = (EditText) findViewById(R.id.fm_community_input);
        mCommunityInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        mCommunityInput.addTextChangedListener(mTextWatcher);
        mBackButton = findViewById(R.id.fm_back_btn);
        mBackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // No setResult call happens on this path, so the caller gets Android's default
                // canceled result.
                finish();
            }
        });

        mCancelButton = findViewById(R.id.fm_cancel_btn);
        mCancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting the text fires the TextWatcher, so clearing also sends a request with an
                // empty query, and a parsable reply to it replaces the list.
                mCommunityInput.setText("");
            }

        });

        mListView = (ListView) findViewById(R.id.fm_community_listview);
        mAdapter = new CommunityAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                    long id) {
                // The index is recorded on the adapter before the result is built.
                mAdapter.setCurrentIndex(index);
                // setResult must run before finish, or the result would not reach the caller.
                backPass(index);
                finish();
            }
        });

    }

    class CommunityAdapter extends BaseAdapter {

        /**
         * -1 means no row has been chosen yet.
         */
        private int mCurrentIndex = -1;

        private LayoutInflater mInflater;

        public CommunityAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public void setCurrentIndex(int currentIndex) {
            mCurrentIndex = currentIndex;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        public int getCount() {
            // mArray is null until the first successful response, which shows as an empty list.
            return mArray == null ? 0 : mArray.length;
        }

        public Object getItem(int position) {
            // Rows are built straight from mArray by position, so no item object is needed here.
            return null;
        }

        public long getItemId(int position) {
            // The id is the position itself, so onItemClick receives the same value in index and
            // id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when the ListView has no view to recycle. Its four
            // TextViews are looked up once and kept in a ViewHolder stored as the view's tag. A
            // recycled view takes its holder back from the tag, which saves repeated findViewById
            // calls while scrolling.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fm_community_item,
                        null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.fm_community_name);
                holder.district = (TextView) convertView
                        .findViewById(R.id.fm_community_district);
                holder.area = (TextView) convertView
                        .findViewById(R.id.fm_community_area);
                holder.number = (TextView) convertView
                        .findViewById(R.id.fm_community_auth_number);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Position is always below getCount, which is mArray.length, so indexing is within
            // bounds while mArray is unchanged between the count and the draw.
            holder.name.setText(mArray[position].estateName);
            holder.district.setText(mArray[position].district);
            holder.area.setText(mArray[position].area);
            // The count is joined with a fixed suffix to form the row's verification line.
            holder.number.setText(mArray[position].verifiedCount + "人已验证");
            return convertView;
        }

        /**
         * Holds a row's four TextViews so that getView can fill a recycled row without looking
         * them up again.
         */
        public final class ViewHolder {

            public TextView name;

            public TextView district;

            public TextView area;

            public TextView number;

        }
    }
}
