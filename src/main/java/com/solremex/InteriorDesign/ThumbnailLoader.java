/*
 * One shared loader per process turns an asset path into a cached thumbnail. load answers from the
 * LRU cache when it can. Otherwise a single background thread decodes the file in two passes:
 * first it reads only the bounds to choose a power-of-two sample size, then it decodes the reduced
 * bitmap. The thread stores the result in the cache and posts it to the main thread, where the
 * callback decides whether its view still wants it.
 */
package com.solremex.InteriorDesign;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes asset photos into thumbnails off the main thread, scaled down to about a third of the
 * screen, and keeps them in a memory cache so that a second load answers at once.
 */
public final class ThumbnailLoader {
    /**
     * Created lazily under getInstance's lock and kept for the life of the process.
     */
    private static ThumbnailLoader instance;

    private final Resources resources;
    private final AssetManager assets;
    private final int targetSize;
    private final LruCache<String, BitmapDrawable> cache;
    /**
     * One worker thread, so decodes run one at a time in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThumbnailLoader(Context context) {
        resources = context.getResources();
        assets = context.getAssets();
        // A third of the smaller screen side: a 1080x1920 display gives 360 px.
        targetSize = Math.min(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels) / 3;
        // The budget is an eighth of the heap's maximum in bytes, matching sizeOf, which charges
        // each entry its bitmap's byte count.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized ThumbnailLoader getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so a loader first built from an activity does not
            // hold on to that activity.
            instance = new ThumbnailLoader(context.getApplicationContext());
        }
        return instance;
    }

    /** The cached thumbnail, or null while it is decoded and then handed to the callback. */
    public BitmapDrawable load(final String assetPath, final ThumbnailCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // Two loads of the same uncached path both queue a decode; the later put simply replaces
        // the earlier entry.
        executor.execute(new Runnable() {
            @Override public void run() {
                final BitmapDrawable drawable = decode(assetPath);
                // A failed decode caches nothing and never calls back, so the view keeps waiting
                // with no image.
                if (drawable == null) {
                    return;
                }
                // The put runs on the worker thread; LruCache synchronizes its own operations.
                cache.put(assetPath, drawable);
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        callback.onThumbnailLoaded(drawable);
                    }
                });
            }
        });
        return null;
    }

    private BitmapDrawable decode(String assetPath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = assets.open(assetPath)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            // Doubles while halving again still leaves both sides at least targetSize. For a
            // 4000x3000 photo and a 360 target the sample size goes 2, 4, 8, then stops because
            // 3000/16 = 187; sample size 8 yields 500x375.
            while (options.outWidth / (sampleSize * 2) >= targetSize && options.outHeight / (sampleSize * 2) >= targetSize) {
                sampleSize *= 2;
            }
            // A fresh Options drops inJustDecodeBounds, so this pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap;
            // Reopened because the first stream was consumed by the bounds pass.
            try (InputStream in = assets.open(assetPath)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // decodeStream returns null for data it cannot decode, which is treated like an
            // IOException.
            return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
