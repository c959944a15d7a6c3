/*
 * Shows one full-size photo from the app's assets. The position extra picks a name from the photo
 * file array, which is joined to the gallery folder and decoded straight into the photo view. Up
 * navigation comes from the base activity, which looks for this screen's parent among the home
 * screen's class names.
 */
package com.solremex.InteriorDesign;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** The photo screen: the photo at the gallery position it is started with. */
public class Gallery95963_Content extends AndromoActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery95963_activity_title);

        // A missing extra gives 0, the first photo; a position past the array's end throws when
        // the array is indexed below.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoAssets = getResources().getStringArray(R.array.Gallery95963_photo_files);
        String photoFilePath = "Gallery95963/gallery_623553_640465_95963/" + photoAssets[position];
        // Decoded at full size with no sampling, unlike the grid's thumbnails; the stream is
        // closed once the drawable is built.
        try (InputStream in = getAssets().open(photoFilePath)) {
            ((ImageView) findViewById(R.id.photo)).setImageDrawable(Drawable.createFromStream(in, photoFilePath));
        } catch (IOException e) {
            // On a read failure the view keeps no image, but the screen still opens.
            e.printStackTrace();
        }
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The gallery, the app's home screen, is this screen's parent. */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return true;
    }

    @Override protected boolean isParentReachable() {
        // Up is offered only when findParent resolves one of the parent names to an activity of
        // this app.
        return new AndromoActivity.ParentChecker().isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
