/*
 * Runs the indoor album against a PanoramaView and prints what the panorama holds after each step
 * instead of asserting. The JVM's HTTP proxy properties send thumbnail requests to ServerRule's
 * server. The album is filled through setPhotos, each load is detected through its tile's scale
 * type, and taps go to each tile's top layer.
 */
package com.baidu.panosdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.fangmi.FangMiTestRunner;
import com.baidu.fangmi.ServerRule;
import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.panosdk.plugin.indoor.model.PhotoInfo;
import com.baidu.panosdk.plugin.indoor.res.IndoorResGlobal;
import com.baidu.panosdk.plugin.indoor.view.IndoorAlbumView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The panorama plug-in's example (README), not a test: {@code mvn -q test -Dtest=PanoramaExample}.
 * An indoor album of a default photo, a photo and the exit entry; taps the photo, then the exit.
 * The thumbnails' outside host is answered by the stand-in server, set as the HTTP proxy.
 */
@RunWith(FangMiTestRunner.class)
public class PanoramaExample {

    @Rule
    public ServerRule serverRule = new ServerRule();

    @Test
    public void run() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverRule.server.getPort()));
        // localhost and 127.* bypass the proxy, so calls made straight to the local server are not
        // sent through it.
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
        Context context = RuntimeEnvironment.getApplication();
        IndoorResGlobal.initResource(context);
        PanoramaView panorama = new PanoramaView(context);
        IndoorAlbumView album = new IndoorAlbumView(context);
        album.setOnClickExitListner(() -> System.out.println("exit listener ran"));
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        photos.add(photo(0, true, "pid-hall", "大厅"));
        photos.add(photo(0, false, "pid-room", "客房"));
        photos.add(photo(1, false, null, null));
        album.setPhotos(panorama, photos);
        System.out.println("default photo: panorama holds " + panorama.getPanoramaId());

        // Child 0 of the album holds one tile per entry, in list order; index 1 is the second
        // photo and index 2 the exit entry.
        ViewGroup tiles = (ViewGroup) album.getChildAt(0);
        ServerRule.waitFor(() -> thumbnail(tiles, 0) && thumbnail(tiles, 1) && thumbnail(tiles, 2));
        System.out.println("3 thumbnails loaded through the stand-in server");
        tap(tiles, 1);
        System.out.println("tapped the second photo: panorama holds " + panorama.getPanoramaId());
        // Tapping the exit tile should run the exit listener and print its line.
        tap(tiles, 2);
    }

    private static PhotoInfo photo(int type, boolean isDefault, String pid, String name) {
        PhotoInfo p = new PhotoInfo();
        p.type = type;
        p.isDefault = isDefault;
        p.pid = pid;
        p.photoName = name;
        // String concatenation turns a null pid into sid-null, which becomes the exit entry's URL.
        p.photoURL = "sid-" + pid;
        return p;
    }

    /** Whether the tile's image came back (a loaded image fills its tile). */
    private static boolean thumbnail(ViewGroup tiles, int i) {
        ImageView image = (ImageView) ((ViewGroup) tiles.getChildAt(i)).getChildAt(0);
        // The casts assume each tile's first child is an ImageView; any other layout fails with
        // ClassCastException.
        return image.getScaleType() == ImageView.ScaleType.CENTER_CROP;
    }

    /** Taps the tile's top layer, the overlay that takes the touches. */
    private static void tap(ViewGroup tiles, int i) {
        ViewGroup tile = (ViewGroup) tiles.getChildAt(i);
        tile.getChildAt(tile.getChildCount() - 1).performClick();
    }
}
