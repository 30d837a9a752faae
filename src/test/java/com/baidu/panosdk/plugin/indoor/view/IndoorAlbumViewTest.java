/*
 * Builds an album with one PhotoInfo left at its defaults and checks its name overlay, the tile's
 * second child, whose gradient background must start with a transparent color. It then waits for
 * the thumbnail to load; the thumbnail is fetched through the HTTP proxy properties, and its
 * CENTER_CROP scale type shows the load finished.
 */
package com.baidu.panosdk.plugin.indoor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.ServerRule;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.panosdk.plugin.indoor.model.PhotoInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(FangMiTestRunner.class)
public class IndoorAlbumViewTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void photoName_gradientStartsTransparent() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1"); // the thumbnail's outside host: the stand-in
        System.setProperty("http.proxyPort", String.valueOf(serverRule.server.getPort()));
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
        Context context = RuntimeEnvironment.getApplication();
        IndoorAlbumView album = new IndoorAlbumView(context);
        // List.of is immutable; the copy gives setPhotos a mutable ArrayList.
        album.setPhotos(new PanoramaView(context), new ArrayList<>(List.of(new PhotoInfo())));
        ViewGroup tile = (ViewGroup) ((ViewGroup) album.getChildAt(0)).getChildAt(0);
        assertEquals(Color.TRANSPARENT, ((GradientDrawable) tile.getChildAt(1).getBackground()).getColors()[0]);
        ImageView thumbnail = (ImageView) tile.getChildAt(0);
        ServerRule.waitFor(() -> thumbnail.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        // Without http.proxyHost the proxy port is ignored, so clearing only the host turns the
        // proxy off for later tests.
        System.clearProperty("http.proxyHost"); // once the thumbnail is in
    }
}
