package com.norlarel.brandcreator.LazyLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.norlarel.brandcreator.Singleton.Mprint;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the main thread into a memory cache and sets them on their views on the
 * main thread. The callback runs after a download, never on a cache hit, so a listener that
 * re-binds its list (and so calls DisplayImage again) is not called back again for the same url.
 */
public class ImageLoader {

    private final Map<String, Bitmap> csMemoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // The url each view should show last; a recycled view drops an older download's bitmap.
    private final Map<ImageView, String> csImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService csExecutor = Executors.newFixedThreadPool(3);
    private final Handler csHandler = new Handler(Looper.getMainLooper());
    private final callbackLoaderComplete csListener;

    public ImageLoader(Context context, callbackLoaderComplete listener) {
        csListener = listener;
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        csImageViews.put(imageView, url);

        Bitmap bitmap = csMemoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        csExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap downloaded = downloadBitmap(url);
                if (downloaded == null) {
                    // A failed download leaves the view as it was.
                    return;
                }
                csMemoryCache.put(url, downloaded);
                csHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(csImageViews.get(imageView))) {
                            imageView.setImageBitmap(downloaded);
                        }
                        if (csListener != null) {
                            csListener.imageDownloaded();
                        }
                    }
                });
            }
        });
    }

    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setReadTimeout(10000 /* milliseconds */);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream stream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
            connection.disconnect();
        } catch (Exception e) {
            Mprint.doPrint("image loader : exception : " + e.toString());
        }
        return bitmap;
    }

    public interface callbackLoaderComplete {
        void imageDownloaded();
    }
}
