/*
 * An ImageView that downloads a thumbnail off the UI thread through PluginHttpExecutor, decodes it
 * and shows it once ready. Views of type 0 show the default photo placeholder while the download
 * runs. A failed or empty download leaves whatever image the view already had.
 */
package com.baidu.panosdk.plugin.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.pano.platform.plugin.PluginHttpExecutor;
import com.baidu.panosdk.plugin.indoor.res.IndoorResGlobal;

public class AsyncImageView extends ImageView {

    /**
     * This stays 0 for views made by the AttributeSet constructor, so those also get the
     * placeholder.
     */
    int mType;

    public AsyncImageView(Context context, int type) {
        super(context, null);
        mType = type;
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImage(String imageUrl) {

        new AsyncTask<String, Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                try {
                    // Any exception from fetching or decoding is swallowed and yields null, which
                    // onPostExecute treats as "keep the current image".
                    byte[] data = PluginHttpExecutor.getThumbnail(getContext(), params[0]);
                    if (data != null && data.length != 0)
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                }
                return bitmap;

            }

            @Override
            protected void onPreExecute() {
                // The placeholder is drawn centred at its own size, and only for photo entries.
                if (mType == 0) {
                    setScaleType(ImageView.ScaleType.CENTER);
                    setImageBitmap(IndoorResGlobal.PANOPHOTO_DEF);
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    // CENTER_CROP fills the whole cell, cropping the thumbnail instead of letting
                    // it keep the placeholder's size.
                    setScaleType(ImageView.ScaleType.CENTER_CROP);
                    setAdjustViewBounds(false);
                    setImageBitmap(result);
                }
            }

        }.execute(imageUrl);

    }
}
