/*
 * A horizontally scrolling strip of album thumbnails that drives a PanoramaView. setPhotos stores
 * the view and the list, then notifyDataSetChanged rebuilds one framed cell per PhotoInfo. Each
 * cell is topped by a transparent TextView that takes clicks and draws the selection border.
 * Clicking a cell gives it the blue frame and resets the others, then either switches the panorama
 * to that pid or calls the exit listener for type 1 entries. onDraw and a delayed Runnable report
 * when scrolling has paused.
 */
package com.baidu.panosdk.plugin.indoor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.panosdk.plugin.indoor.model.PhotoInfo;
import com.baidu.panosdk.plugin.indoor.res.IndoorResGlobal;
import com.baidu.panosdk.plugin.indoor.util.ScreenUtils;

import java.util.ArrayList;

public class IndoorAlbumView extends HorizontalScrollView {

    /**
     * Set only by setPhotos. notifyDataSetChanged reads its size, so setPhotos must have run
     * first.
     */
    private ArrayList<PhotoInfo> photoInfoList;
    private int imageTitleSize = 10;
    private LinearLayout tabContainer;
    private LinearLayout.LayoutParams singlePhotoParams;
    /**
     * A single shared instance, set on the default cell and on whichever cell is clicked.
     */
    GradientDrawable bg_imageFrame_Check;
    PanoramaView panoramaView;
    /**
     * Overlay TextViews indexed like photoInfoList. The click handler walks them to move the
     * selection border.
     */
    View[] views;
    OnClickExitListner onClickExitListner;

    public interface OnClickExitListner {
        void onClickExit();
    }


    public interface OnScrollStopListner {
        void onScrollStoped();
    }

    public IndoorAlbumView(Context context) {
        this(context, null);
    }

    public IndoorAlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndoorAlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the container across the strip when there are few cells.
        // setWillNotDraw(false) lets onDraw run, and scroll-stop detection relies on it.
        setFillViewport(true);
        setWillNotDraw(false);
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setBackgroundColor(0xC0141932);

        LinearLayout.LayoutParams tabContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        tabContainer.setLayoutParams(tabContainerLp);
        addView(tabContainer);
        // Each cell is 60dp square with 8dp margins all round, so it takes 8 + 60 + 8 = 76dp of
        // strip width.
        singlePhotoParams = new LinearLayout.LayoutParams(ScreenUtils.dip2px(
                60, context), ScreenUtils.dip2px(60, context));

        singlePhotoParams.setMargins(ScreenUtils.dip2px(8, context), ScreenUtils.dip2px(8, context),
                ScreenUtils.dip2px(8, context), ScreenUtils.dip2px(8, context));


        bg_imageFrame_Check = new GradientDrawable();
        bg_imageFrame_Check.setColor(Color.TRANSPARENT);
        bg_imageFrame_Check.setShape(GradientDrawable.RECTANGLE);
        bg_imageFrame_Check.setStroke(ScreenUtils.dip2px(2, context), 0xFF3385FF);

    }

    /**
     * The caller passes info.photoURL here, so that field acts as the sid query value.
     */
    private String fromPhotoUrl(String sid) {
        return "http://pcsv1.map.bdimg.com/scape/?qt=pdata&sid=" + sid + "&pos=0_0&z=0";

    }

    /**
     * Builds a new state list on every call. It uses a 1px blue stroke when pressed or focused and
     * a 1px grey stroke otherwise. The empty state set must be added last, because
     * StateListDrawable picks the first matching entry and an empty set matches every state.
     */
    final StateListDrawable getImageFrameBDrawable() {
        StateListDrawable pressBD =
                new StateListDrawable();

        GradientDrawable normalBD = new GradientDrawable();

        normalBD.setColor(Color.TRANSPARENT);
        normalBD.setShape(GradientDrawable.RECTANGLE);
        normalBD.setStroke(1, 0xFF4E596A);

        GradientDrawable selectBD = new GradientDrawable();
        selectBD.setColor(Color.TRANSPARENT);
        selectBD.setShape(GradientDrawable.RECTANGLE);
        selectBD.setStroke(1, 0xFF3385FF);

        pressBD.addState(new int[]{
                android.R.attr.state_pressed
        }, selectBD);
        pressBD.addState(new int[]{
                android.R.attr.state_focused
        }, selectBD);
        pressBD.addState(new int[]{

        }, normalBD);

        return pressBD;
    }


    public void notifyDataSetChanged() {

        // The old cells and overlay array are thrown away and rebuilt from the current list.
        tabContainer.removeAllViews();
        views = new View[photoInfoList.size()];
        for (int i = 0; i < photoInfoList.size(); ++i) {
            final PhotoInfo info = photoInfoList.get(i);
            FrameLayout frameLayout = new FrameLayout(getContext());
            frameLayout.setBackgroundColor(0xFF2E3542);
            // Passing the entry type lets photo cells show the placeholder while loading.
            AsyncImageView imageView = new AsyncImageView(getContext(), info.type);
            imageView.loadImage(fromPhotoUrl(info.photoURL));
            FrameLayout.LayoutParams frameParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            frameParams1.gravity = Gravity.CENTER;
            frameLayout.addView(imageView, frameParams1);

            // Type 0 gets a name label over a bottom gradient, type 1 gets the exit icon over the
            // thumbnail, and any other type shows only the thumbnail.
            if (info.type == 0) {
                TextView photoName = new TextView(getContext());

                photoName.setBackgroundDrawable(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        Color.TRANSPARENT, 0xFF282C36
                }));
                photoName.setTextColor(0xFFEBEDF0);
                photoName.setGravity(Gravity.CENTER_HORIZONTAL);
                photoName.setPadding(ScreenUtils.dip2px(
                        2, getContext()), 0, ScreenUtils.dip2px(2, getContext()),
                        ScreenUtils.dip2px(3, getContext()));


                // The int is read as sp, so labels are 10sp.
                photoName.setTextSize(imageTitleSize);
                photoName.setSingleLine(true);
                photoName.setEllipsize(TextUtils.TruncateAt.END);
                photoName.setText(info.photoName);
                // This LayoutParams resolves to FrameLayout.LayoutParams through
                // HorizontalScrollView, matching the FrameLayout parent.
                FrameLayout.LayoutParams frameParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                frameParams.gravity = Gravity.BOTTOM;
                frameLayout.addView(photoName, frameParams);
            } else if (info.type == 1) {

                ImageView exitImage = new ImageView(getContext());

                exitImage.setScaleType(ImageView.ScaleType.CENTER);
                exitImage.setBackgroundColor(0xC0141932);
                exitImage.setImageBitmap(IndoorResGlobal.INDOOR_EXIT);
                frameLayout.addView(exitImage, frameParams1);
            }

            // Added last, so it sits on top of the image and label, receives the clicks, and its
            // background draws the frame over everything.
            TextView textView = new TextView(getContext());
            // A default entry loads its panorama at build time and starts framed. If several
            // entries are default, each calls setPanorama, the last one wins, and all of them show
            // the frame.
            if (info.isDefault) {
                panoramaView.setPanorama(info.pid);
                textView.setBackgroundDrawable(bg_imageFrame_Check);
            } else {
                textView.setBackgroundDrawable(getImageFrameBDrawable());
            }
            frameLayout.addView(textView, frameParams1);
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Compares against every overlay, so exactly the clicked cell gets the check
                    // frame. This includes an exit cell.
                    for (View view : views) {
                        if (view.equals(v))
                            view.setBackgroundDrawable(bg_imageFrame_Check);
                        else view.setBackgroundDrawable(getImageFrameBDrawable());
                    }


                    if (info.type == 0)
                        panoramaView.setPanorama(info.pid);
                    else if (info.type == 1 && onClickExitListner != null) {
                        onClickExitListner.onClickExit();
                    }

                }
            });

            views[i] = textView;

            tabContainer.addView(frameLayout, singlePhotoParams);
        }

    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame drawn at a new scroll position puts the listener off; it fires once the
        // strip has stayed still for 100 ms.
        super.onDraw(canvas);
        // stopScrollX holds the position at the last report, so redraws without a scroll change do
        // not restart the timer. For example, scrolling from 0 to 300 with draws at 120, 250 and
        // 300 resets the timer each time. 100 ms after the last draw, run records 300 and
        // notifies, and later redraws at 300 do nothing.
        if (onScrollStopListner != null && getScrollX() != stopScrollX) {
            removeCallbacks(scrollStopped);
            postDelayed(scrollStopped, 100);
        }

    }

    /**
     * Starts at 0, so no report fires while the strip rests at its origin.
     */
    private int stopScrollX;

    private final Runnable scrollStopped = new Runnable() {
        @Override
        public void run() {
            stopScrollX = getScrollX();
            if (onScrollStopListner != null)
                onScrollStopListner.onScrollStoped();
        }
    };

    public void setOnClickExitListner(OnClickExitListner onClickExitListner) {
        this.onClickExitListner = onClickExitListner;
    }

    private OnScrollStopListner onScrollStopListner;

    /**
     * 设置列表scroll停止监听事件
     */
    public void setOnScrollStopListner(
            OnScrollStopListner onScrollStopListner) {
        this.onScrollStopListner = onScrollStopListner;
    }

    /**
     * This is the only way to populate the strip. It keeps the caller's list reference and
     * rebuilds the cells at once.
     */
    public void setPhotos(PanoramaView p, ArrayList<PhotoInfo> photos) {
        this.panoramaView = p;
        photoInfoList = photos;
        notifyDataSetChanged();
    }


}
