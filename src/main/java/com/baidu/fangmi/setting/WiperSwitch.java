/*
 * Draws an on or off background bitmap for mStatus and reports taps to an OnChangedListener. A tap
 * does not change the state itself: on release the listener receives the current value. The state
 * changes only through refreshState, which flips it, or setChecked.
 */
package com.baidu.fangmi.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.fangmi.R;

/**
 * 控制打开和关闭的开关
 */
public class WiperSwitch extends View implements View.OnTouchListener {

	private Bitmap mSlipperBtn;
	private Bitmap mOnBg;
	private Bitmap mOffBg;
	private boolean mStatus = false;
	private OnChangedListener mListener;

	public WiperSwitch(Context context) {
		super(context);
		init();
	}

	public WiperSwitch(Context context, AttributeSet atts) {
		super(context, atts);
		init();
	}

	public void init() {
		mOnBg = BitmapFactory.decodeResource(getResources(), R.drawable.fm_on_btn);
		mOffBg = BitmapFactory.decodeResource(getResources(), R.drawable.fm_off_btn);
		mSlipperBtn = BitmapFactory.decodeResource(getResources(), R.drawable.fm_white_btn);
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only the bitmap for the current state is drawn, at the view's origin with an identity
		// matrix, so no scaling is applied.
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		if (!mStatus) {
			canvas.drawBitmap(mOffBg, matrix, paint);
		} else {
			canvas.drawBitmap(mOnBg, matrix, paint);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (mListener != null) {
				// Passes the state as it was before any change, so a listener that wants a toggle
				// must call refreshState.
				mListener.onChanged(mStatus);
			}
			break;
		}
		// Returning true also consumes ACTION_DOWN, which is needed for the later ACTION_UP to
		// reach this listener.
		return true;
	}

	public void refreshState() {
		{
			if (mStatus) {
				mStatus = false;
			} else {
				mStatus = true;
			}
		}
		invalidate();
	}

	/*
	 * 设置开关状态
	 */
	public void setChecked(boolean status) {
		mStatus = status;
		invalidate();
	}

	public interface OnChangedListener {
		public void onChanged(boolean status);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}
}
