// Stand-in for the panorama SDK's PanoramaView: a plain view that holds the panorama shown.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * No panorama imagery is drawn; the view keeps the id of the panorama it would show.
 */
public class PanoramaView extends FrameLayout {

    private String mPanoramaId;

    public PanoramaView(Context context) {
        super(context);
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanorama(String pid) {
        mPanoramaId = pid;
    }

    /** The pid last given to setPanorama, or null. */
    public String getPanoramaId() {
        return mPanoramaId;
    }
}
