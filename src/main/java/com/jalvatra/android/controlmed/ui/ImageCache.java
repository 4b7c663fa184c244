package com.jalvatra.android.controlmed.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Las imágenes ya descargadas, por URL, para no descargarlas otra vez al reciclar filas.
 */
public class ImageCache {

    private static final int MAX_IMAGES = 32;

    private final LruCache<String, Bitmap> images = new LruCache<>(MAX_IMAGES);

    public ImageCache(Context context) {
    }

    public Bitmap get(String url) {
        return images.get(url);
    }

    public void put(String url, Bitmap image) {
        images.put(url, image);
    }
}
