package com.wellevel.kvk.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageThreadLoader
{
    private static final String TAG = "ImageThreadLoader";
    /**
     * Keyed by the URL string; entries are only ever added, never evicted. The UI thread reads it
     * while the worker writes, so it is synchronized. The queue is only used under its own lock.
     */
    private final Map<String, Bitmap> Cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
    /**
     * Created on the constructing thread, so listener callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private QueueRunner runner = new QueueRunner();
    private Thread thread = new Thread(runner);

    /**
     * A listener used when loading an image
     */
    public interface ImageLoadedListener {
        void imageLoaded(Bitmap imageBitmap);
    }

    private final class QueueItem {
        public URL url;
        public ImageLoadedListener listener;
    }

    /**
     * Returns a cached Bitmap at once without calling the listener. Otherwise it queues the URL
     * and returns null, and the listener gets the Bitmap later. A failed download never calls the
     * listener.
     */
    public Bitmap loadImage(String url, ImageLoadedListener listener) throws MalformedURLException
    {
        // check to see if the image is cached
        if (Cache.containsKey(url))
        {
            Bitmap ref = Cache.get(url);
            if (ref != null) {
                return ref;
            }
        }

        // add to queue
        QueueItem item = new QueueItem();
        // A malformed url throws here, before anything is queued.
        item.url = new URL(url);
        item.listener = listener;
        synchronized (Queue) {
            Queue.add(item);

            // start thread if it's not started yet
            if (thread.getState() == Thread.State.NEW) {
                thread.start();

            } else if (thread.getState() == Thread.State.TERMINATED) {
                // A thread can start only once, so a finished worker is replaced by a new thread
                // over the same runner.
                thread = new Thread(runner);
                thread.start();
            }
        }

        return null;
    }

    private class QueueRunner implements Runnable {
        @Override
        public void run() {
            // Locks the shared runner so two worker threads drain the queue one at a time.
            synchronized (this) {
                while (true) {
                    final QueueItem item;
                    synchronized (Queue) {
                        // A worker that finds the queue empty ends. Under the lock that
                        // loadImage queues under, it leaves a new, unstarted thread, which the
                        // next loadImage starts.
                        if (Queue.isEmpty()) {
                            thread = new Thread(runner);
                            return;
                        }
                        // Oldest first. If the same URL is queued twice, the first download
                        // fills Cache and the second is answered from it.
                        item = Queue.remove(0);
                    }

                    // verify not in cache
                    if (Cache.containsKey(item.url.toString())
                            && Cache.get(item.url.toString()) != null)
                    {
                        // image was already cached, notify the listener
                        // directly through the handler
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (item.listener != null) {
                                    Bitmap ref = Cache.get(item.url.toString());
                                    if (ref != null) {
                                        item.listener.imageLoaded(ref);
                                    }
                                }
                            }
                        });

                        continue;
                    }

                    // not in cache so we'll have to download it
                    final Bitmap bmp = readBitmapFromNetwork(item.url);
                    // A null result is not cached, so a later loadImage retries that URL.
                    if (bmp != null) {
                        Cache.put(item.url.toString(), bmp);

                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (item.listener != null) {
                                    item.listener.imageLoaded(bmp);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Blocking; returns null on any IOException or undecodable data.
     */
    public static Bitmap readBitmapFromNetwork(URL url) {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        Bitmap bitmap = null;

        try {
            URLConnection conn = url.openConnection();
            conn.connect();

            inputStream = conn.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
        }
        catch (MalformedURLException ex) {
            android.util.Log.e(TAG, "Bad ad URL", ex);

        } catch (IOException e) {
            android.util.Log.e(TAG, "Could not get remote ad image", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                android.util.Log.w(TAG, "Error closing stream.");
            }
        }

        return bitmap;
    }
}
