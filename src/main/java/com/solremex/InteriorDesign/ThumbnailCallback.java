package com.solremex.InteriorDesign;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Sets a decoded thumbnail only while its view still waits for that file (the view's tag). */
public class ThumbnailCallback {
    private final ImageView view;
    private final String fileName;

    public ThumbnailCallback(ImageView view, String fileName) {
        this.view = view;
        this.fileName = fileName;
    }

    public void onThumbnailLoaded(BitmapDrawable drawable) {
        // A recycled view now tagged with another file keeps its image.
        if (fileName.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag makes any later callback for this file do nothing.
            view.setTag(null);
        }
    }
}
