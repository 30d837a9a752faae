/*
 * Lets the user pick up to three districts from a grid and returns the picks to the caller as
 * comma-separated ids and names. It starts from a preselection passed in the launching intent. On
 * create, the "areaData" names and "areaDataId" ids are split into fixed three-slot arrays and
 * copied into the live selection. Then the adapter is built and the district list is requested.
 * Taps toggle a cell's style and its slot, and AreaAdapter reads the names back through
 * getSelectState when it redraws. The finish button joins the filled slots and sets result code
 * 10.
 */
package com.baidu.fangmi.pi.auth.expert;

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
import com.baidu.fangmi.http.AsyncHttpClient;
import com.baidu.fangmi.http.HttpResponseHandler;
import com.baidu.fangmi.http.RequestParams;
import com.baidu.fangmi.util.Constants;
import com.baidu.fangmi.util.JsonUtil;
import com.baidu.fangmi.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AreaActivity extends Activity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener,
		AreaAdapter.GetSelectState {

	/**
	 * One district from the response; the annotations map its JSON keys onto these fields.
	 */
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

	AlertDialog mDialog;
	static final String TAG = AreaActivity.class.getSimpleName();
	private ImageView mBack;
	private TextView mTitle;
	private TextView mFinish;
	AreaAdapter mAreaAdapter;
	private SharedPreference mSharedPreference;
	/**
	 * Sent as city_id; nothing in this class changes it.
	 */
	private String mCity = "131";
	/**
	 * Filled from the intent with at most SMAXNUM entries; unused name slots stay null and unused
	 * id slots stay 0.
	 */
	private String[] mSelectInitNames = new String[SMAXNUM];
	private int mSelectInitIds[] = new int[SMAXNUM];
	/**
	 * Scratch field holding the unparsed remainder while a comma list is split.
	 */
	private String mLastName;
	GridView mGridView;
	ArrayList<HashMap<String, Object>> mArrayList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Number of selected cells, checked against SMAXNUM before another is added.
	 */
	private int mTotalNum = 0;
	private String mSelect;
	/**
	 * Static, so it is set before the instance arrays above take their length from it.
	 */
	private static int SMAXNUM = 3;
	/**
	 * Slot-parallel with mSelectNames; an id of 0 marks an empty slot.
	 */
	private int[] mSelectIds = new int[SMAXNUM];
	private String[] mSelectNames = new String[SMAXNUM];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fm_area);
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
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
							int position, long itemId) {
		// Both tags are set by AreaAdapter.getView: the district id and whether the cell is
		// currently chosen.
		TextView textView = (TextView)view.findViewById(R.id.text);
		int id = (int)view.getTag(R.id.id);
		boolean choice = (boolean)view.getTag(R.id.is_choice);
		// Deselect: restore the gray style and clear every slot holding this id.
		if(choice) {
			textView.setTextColor(Color.parseColor("#333333"));
			textView.setTextSize(15);
			textView.setBackgroundResource(R.drawable.fm_shanchang_gray);
			view.setTag(R.id.is_choice, false);
			mTotalNum --;
			for(int i = 0; i < mSelectIds.length; i ++) {
				if(id == mSelectIds[i]) {
					mSelectIds[i] = 0;
					mSelectNames[i]=null;
				}
			}
		}else {
			if(mTotalNum < SMAXNUM) {
				textView.setTextColor(Color.parseColor("#ff5a37"));
				textView.setTextSize(17);
				textView.setBackgroundResource(R.drawable.fm_shanchang_red);
				view.setTag(R.id.is_choice, true);
				// Takes the first empty slot, so a freed middle slot is reused; for example, slots
				// [5,0,9] become [5,7,9] when 7 is picked.
				for(int i = 0; i < mSelectIds.length; i ++) {
					if(mSelectIds[i] == 0) {
						mSelectIds[i] = id;
						mSelectNames[i]=textView.getText().toString();
						break;
					}
				}
				mTotalNum ++;
			}else {
				// At the limit, the toast text has the limit count appended.
				String text = getResources().getString(R.string.numlimit);
				text += SMAXNUM + "个";
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
			}	
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Splits on commas into slots in order and stops once SMAXNUM slots are filled. For example,
	 * "A,B,C,D" fills A, B, C and drops D. A null argument leaves every slot null.
	 */
	private void getInitString(String names) {
		mLastName = names;
		int slot = 0;
		while (mLastName != null) {
			int comma = mLastName.indexOf(",");
			if (slot >= SMAXNUM) {
				break;
			}
			if (comma == -1) {
				mSelectInitNames[slot] = mLastName;
				break;
			}
			String name = mLastName.substring(0, comma);
			mSelectInitNames[slot] = name;
			mLastName = mLastName.substring(comma + 1);
			slot++;
		}
	}


	/**
	 * Same split for ids; a non-numeric piece throws, which is caught, so earlier slots keep their
	 * values and later ones stay 0.
	 */
	private void getInitIdString(String ids) {
		try {
			int slot = 0;
			mLastName = ids;
			while (mLastName != null) {
				int comma = mLastName.indexOf(",");
				if (slot >= SMAXNUM) {
					break;
				}
				if (comma == -1) {
					mSelectInitIds[slot] = Integer.parseInt(mLastName);
					break;
				}
				String id = mLastName.substring(0, comma);
				mSelectInitIds[slot] = Integer.parseInt(id);
				mLastName = mLastName.substring(comma + 1);

				slot++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parsing and initString must run before the adapter is built so the first getView sees the
	 * preselection; getAreaInfo comes last because its callback uses mAreaAdapter and mGridView.
	 */
	private void init() {
		mTitle = (TextView) findViewById(R.id.fm_title_txt);
		mTitle.setText(getString(R.string.area));
		mBack = (ImageView) findViewById(R.id.fm_back_btn);
		mBack.setVisibility(View.VISIBLE);
		mBack.setOnClickListener(this);
		mFinish = (TextView) findViewById(R.id.fm_finish_btn);
		mFinish.setOnClickListener(this);
		mFinish.setVisibility(View.VISIBLE);
		mFinish.setTextSize(16);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);
		mSharedPreference = SharedPreference.getInstance(this);
		// 获取名字
		Intent intent = getIntent();
		getInitString(intent.getStringExtra("areaData"));
		getInitIdString(intent.getStringExtra("areaDataId"));
		initString();
		mAreaAdapter = new AreaAdapter(this, mArrayList, R.layout.fm_areaadpter_item,mSelectInitNames,this);
		mGridView.setAdapter(mAreaAdapter);
		getAreaInfo();
	}

	private void getAreaInfo() {
		Map<String, String> params = new HashMap<String, String>();
		// Each stored token is read from SharedPreference and sent along with the city id.
		params.put("bduss", mSharedPreference.getValue(SharedPreference.BDUSS, "bduss"));
		params.put("ptoken", mSharedPreference.getValue(SharedPreference.PTOKEN, "ptoken"));
		params.put("stoken", mSharedPreference.getValue(SharedPreference.STOKEN, "stoken"));
		params.put("city_id", mCity);

		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(null, Constants.getHttpUrl() + "list/district",
				new RequestParams(params), new HttpResponseHandler() {

					@Override
					protected void onSuccess(String content) {
						Logger.d(TAG, "post------" + content);
						try {
							// Each district becomes a map with "id" and "name" keys, the keys
							// AreaAdapter reads; if parsing fails partway, entries already added
							// remain.
							ResultInfo info = JsonUtil.fromJson(content,
									ResultInfo.class, false);
							for (int i = 0; i < info.result.length; i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", info.result[i].id);
								map.put("name", info.result[i].name);
								mArrayList.add(map);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Posted through the grid view so the adapter is refreshed on the UI
						// thread.
						mGridView.post(new Runnable() {
							@Override
							public void run() {
								mAreaAdapter.refreshData(mArrayList);
							}
						});
					}

					@Override
					protected void onFailure(Throwable error,
							String errorMessage) {
					}

					@Override
					protected void onFinish() {
					}
				});
	}

	/**
	 * Returns the live array rather than a copy, so the adapter sees each tap on its next getView.
	 */
	@Override
	public String[] getSelectState() {
		return mSelectNames;
	}
	/**
	 * Counts non-null name slots into mTotalNum; ids are copied separately, so names and ids pair
	 * up only by slot position.
	 */
	private void initString() {
		for(int i = 0;i<mSelectInitNames.length; i++) {
			if(mSelectInitNames[i]!=null) {
				mSelectNames[i]=mSelectInitNames[i];
				mTotalNum++;
			}
		}
		for(int i = 0;i<mSelectInitIds.length; i++) {
			if(mSelectInitIds[i]!=0) {
				mSelectIds[i]=mSelectInitIds[i];
			}
		}
	}

	/**
	 * Only slots with a positive id are joined, in slot order. For example, ids [4,0,7] with names
	 * [X,null,Z] give "4,7" and "X,Z". With none selected, a toast is shown and the screen stays
	 * open.
	 */
	private void finishSelect() {
		Intent intent = new Intent();
		String ids = null;
		String names = null;
		for(int i=0;i<mSelectNames.length;i++) {
			int id = mSelectIds[i];
			String name = mSelectNames[i];
			if(id>0) {
				if(ids==null) {
					ids = Integer.toString(id);
					names = name;
				}
				else {
					ids+=","+Integer.toString(id);
					names+=","+name;
				}
			}
		}
		if(names==null) {
			String text = getResources().getString(R.string.communitynull);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
		else {
			intent.putExtra("id", ids);
			intent.putExtra("name", names);
			// The caller receives the joined lists under the "id" and "name" extras.
			setResult(10, intent);
			finish();
		}
	
	}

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


}
