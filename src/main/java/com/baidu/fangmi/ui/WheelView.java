/*
 * ScrollView subclass holding one vertical LinearLayout of fixed-height TextViews, with offset
 * blank rows at each end. The scroll position maps to an item index as scrollY divided by the item
 * height, and setSeletion and the settle check both use that mapping. Colours follow the scroll as
 * it moves, while the listener hears only about settled positions, through a delayed poll started
 * when the touch ends.
 */
package com.baidu.fangmi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: a vertical list of items, offset items shown above and below the selected
 * one in the middle. When a drag or fling settles, the wheel snaps to the nearest item and
 * reports it.
 */
public class WheelView extends ScrollView {

    /**
     * Told the item a scroll settled on. selectedIndex is its index in the list given to setItems.
     */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private static final int COLOR_SELECTED = 0xFF333333;
    private static final int COLOR_NORMAL = 0xFFBBBBBB;
    /**
     * Milliseconds between checks of whether scrolling has stopped.
     */
    private static final int SETTLE_CHECK_DELAY = 50;

    private final LinearLayout mViews;
    /**
     * 40dp in pixels, rounded; at density 1.5 that is (int)(60 + 0.5) = 60.
     */
    private final int mItemHeight;
    private List<String> mItems = new ArrayList<String>();
    /**
     * Blank rows at each end; it also sets the view's height, so it must be set before setItems
     * builds the rows.
     */
    private int mOffset = 1;
    /**
     * Index of the item last placed in the middle, reapplied in onLayout.
     */
    private int mSelected;
    private int mLastScrollY;
    private OnWheelViewListener mListener;

    /**
     * Polls the scroll position after a touch ends; once it stops changing, snaps and reports.
     */
    private final Runnable mSettleCheck = new Runnable() {
        @Override
        public void run() {
            // The position is still changing, for example during a fling, so check again after
            // another delay.
            if (getScrollY() != mLastScrollY) {
                mLastScrollY = getScrollY();
                postDelayed(this, SETTLE_CHECK_DELAY);
                return;
            }
            // With no items there is nothing to snap to or report.
            if (mItems.isEmpty()) {
                return;
            }
            // Rounds to the nearest row: with 60px rows, scrollY 130 gives 2.17, so item 2.
            int index = Math.round((float) getScrollY() / mItemHeight);
            // Clamped so that an overscroll past either end still names a real item.
            index = Math.max(0, Math.min(index, mItems.size() - 1));
            setSeletion(index);
            if (mListener != null) {
                mListener.onSelected(index, mItems.get(index));
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is built in code; no attributes are read.
        mItemHeight = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5f);
        setVerticalScrollBarEnabled(false);
        mViews = new LinearLayout(context);
        mViews.setOrientation(LinearLayout.VERTICAL);
        addView(mViews);
    }

    /**
     * Number of items shown above and below the selected one. Call before setItems.
     */
    public void setOffset(int offset) {
        mOffset = offset;
    }

    /**
     * Shows these items, with offset blank rows at each end so every item can reach the middle.
     */
    public void setItems(List<String> items) {
        // Copied, so later changes to the caller's list do not affect the wheel.
        mItems = new ArrayList<String>(items);
        mViews.removeAllViews();
        for (int i = 0; i < mOffset; i++) {
            mViews.addView(createItemView(""));
        }
        for (String item : mItems) {
            mViews.addView(createItemView(item));
        }
        for (int i = 0; i < mOffset; i++) {
            mViews.addView(createItemView(""));
        }
        // Each new list starts at its first item, without telling the listener.
        setSeletion(0);
    }

    /**
     * Moves the item at position to the middle without telling the listener.
     */
    public void setSeletion(int position) {
        mSelected = position;
        // The blank rows on top let a scroll of position times the height put that item in the
        // middle row: with offset 1 and position 2, child 3 is centred.
        scrollTo(0, position * mItemHeight);
        refreshColors(position);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    private TextView createItemView(String text) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        view.setSingleLine(true);
        view.setText(text);
        return view;
    }

    private void refreshColors(int selected) {
        // Child indexes include the leading blank rows, hence selected plus mOffset.
        for (int i = 0; i < mViews.getChildCount(); i++) {
            ((TextView) mViews.getChildAt(i)).setTextColor(
                    i == selected + mOffset ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    /**
     * Always exactly tall enough for the selected item and offset items on either side.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With offset 1 and 60px rows, the view is three rows or 180px tall, whatever the parent
        // asks.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                mItemHeight * (mOffset * 2 + 1), MeasureSpec.EXACTLY));
    }

    /**
     * A scroll set before the first layout is clamped away, so the selection is applied again.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Reapplies the scroll whenever the size changes, since an earlier scrollTo could be
            // clamped before the content was measured.
            scrollTo(0, mSelected * mItemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Colours follow the live scroll, so the centred row is highlighted before the wheel
        // settles.
        refreshColors(Math.round((float) t / mItemHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            mLastScrollY = getScrollY();
            // Cancels any pending check so that repeated touches never run two polls at once.
            removeCallbacks(mSettleCheck);
            postDelayed(mSettleCheck, SETTLE_CHECK_DELAY);
        }
        return super.onTouchEvent(ev);
    }
}
