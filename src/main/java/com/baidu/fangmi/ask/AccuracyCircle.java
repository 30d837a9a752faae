/*
 * A view that draws one circle centred in its canvas, first as a translucent fill and then as a
 * 1-pixel outline. The diameter is 80% of the canvas width, the same 80%-of-width rule
 * FangMiMap.init uses to place its circle-edge point.
 */
package com.baidu.fangmi.ask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AccuracyCircle extends View
{
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mCircle;

	public AccuracyCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setDither(true);
		mPaint.setColor(Color.parseColor("#33fdbe89"));
		mPaint.setStyle(Paint.Style.FILL);

		mCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCircle.setDither(true);
		mCircle.setColor(Color.parseColor("#ff5a37"));
		mCircle.setStyle(Paint.Style.STROKE);
		mCircle.setStrokeWidth(1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Integer arithmetic runs before the float conversion. For width 1080: 1080*80/100 = 864,
		// halved to 432. For width 1081 the result is also 864 and 432.
		float radius = (width*80/100) / 2;
		canvas.drawCircle(width/2, height/2, radius, mPaint);
		// The outline is drawn after the fill, so the stroke lies on top of it.
		canvas.drawCircle(width/2, height/2, radius, mCircle);
	}
}
