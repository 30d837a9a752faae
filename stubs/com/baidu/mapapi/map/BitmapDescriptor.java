// Stand-in for the map SDK's (com.baidu.mapapi) BitmapDescriptor: the bitmap of a marker icon.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Frees the bitmap; the descriptor must not be used afterwards.
     */
    public void recycle() {
        bitmap.recycle();
    }
}
