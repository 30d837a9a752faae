/*
 * Shows two wheels of whole-hour times, one for a start and one for an end, preset from the
 * starting intent's extras. Each wheel's listener keeps its matching field current, and the OK
 * button hands both strings back as the activity result. Cancel, or a touch that no view consumes,
 * closes the screen with no result set.
 */
package com.baidu.fangmi.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.fangmi.R;
import com.baidu.fangmi.ui.WheelView;

import java.util.Arrays;

/**
 * 适用于选择用户起始时间的时间选择框
 */
public class TimeSelectPopupWindow extends Activity implements View.OnClickListener {

	/**
	 * Wheel entries are matched to incoming extras by exact string, so "8:00" selects index 8 but
	 * "08:00" matches nothing.
	 */
	private static final String[] TIME = { "0:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00" };
	public static final String BEGINTIME = "beingtime";
	public static final String ENDTIME = "endtime";
	/**
	 * These hold the text shown on each wheel; onCreate starts them at TIME[0], and OK returns
	 * them.
	 */
	String mCurrentBeginSelected = null;
	String mCurrentEndSelected = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_wheel_select_ok:
			Intent data = getIntent();
			data.putExtra("begin", mCurrentBeginSelected);
			data.putExtra("end", mCurrentEndSelected);
			// Result code 10 carries extras "begin" and "end"; reusing getIntent() also sends the
			// incoming extras back.
			setResult(10, data);
			finish();
			break;
		case R.id.btn_wheel_select_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fm_timeselect_popup);
		WheelView wheel_begin = (WheelView) findViewById(R.id.fm_wheel_select_begin);
		wheel_begin.setOffset(1);
		wheel_begin.setItems(Arrays.asList(TIME));
		wheel_begin.setSeletion(0);
		mCurrentBeginSelected = TIME[0];
		WheelView wheel_end = (WheelView) findViewById(R.id.fm_wheel_select_end);
		wheel_end.setOffset(1);
		wheel_end.setItems(Arrays.asList(TIME));
		wheel_end.setSeletion(0);
		mCurrentEndSelected = TIME[0];

		// 如果有数据进行滚动
		String beginTime = getIntent().getExtras().getString(BEGINTIME);
		String endTime = getIntent().getExtras().getString(ENDTIME);
		// A value not found in TIME leaves its wheel at 0:00 and its field at TIME[0].
		for (int i = 0; i < TIME.length; i++) {
			if (TIME[i].equals(beginTime)) {
				wheel_begin.setSeletion(i);
				mCurrentBeginSelected = beginTime;
			}
			if (TIME[i].equals(endTime)) {
				wheel_end.setSeletion(i);
				mCurrentEndSelected = endTime;
			}
		}
		wheel_begin.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
				mCurrentBeginSelected = item;
			}
		});
		wheel_end.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

			@Override
			public void onSelected(int selectedIndex, String item) {
				mCurrentEndSelected = item;
			}
		});
		findViewById(R.id.btn_wheel_select_cancel).setOnClickListener(this);
		findViewById(R.id.btn_wheel_select_ok).setOnClickListener(this);
	}

	/**
	 * Activity.onTouchEvent only receives touches no view consumed, so such a tap dismisses
	 * without a result.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

}
