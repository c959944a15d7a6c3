/*
 * Asserts the gallery's behaviour: every cell gets a thumbnail, and the loader caches it and sets
 * it only on a view still waiting for it. A tap opens the full photo with working Up, and the home
 * screen offers no Up. Each test opens the launcher activity through AppStart.openGallery.
 */
package com.solremex.InteriorDesign;

import static com.solremex.InteriorDesign.AppStart.grid;
import static com.solremex.InteriorDesign.AppStart.openGallery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test public void galleryOpensWithEveryThumbnailLoaded() throws Exception {
        Gallery95963 gallery = openGallery();
        assertEquals(gallery.getString(R.string.Gallery95963_activity_title), gallery.getTitle());
        String[] photos = gallery.getResources().getStringArray(R.array.Gallery95963_photo_index_files);
        assertEquals(photos.length, grid(gallery).getAdapter().getItemCount());
        // Holds only while the whole grid fits the host's screen, since RecyclerView creates
        // children just for visible cells.
        assertEquals(photos.length, grid(gallery).getChildCount());
        assertTrue(grid(gallery).getLayoutManager() instanceof GridLayoutManager);
        for (int i = 0; i < photos.length; i++) {
            ImageView thumbnail = AppStart.thumbnail(gallery, i);
            assertNotNull("thumbnail " + i, thumbnail.getDrawable());
            // A null tag shows that the callback accepted the drawable and cleared its marker.
            assertNull(thumbnail.getTag());
        }
    }

    @Test public void thumbnailsAreCachedAndOnlySetWhileTheViewWaitsForThem() throws Exception {
        Gallery95963 gallery = openGallery();
        String file = AppStart.FOLDER + AppStart.photoFiles(gallery)[0];
        ImageView view = new ImageView(gallery);
        ThumbnailCallback callback = new ThumbnailCallback(view, file);
        // After openGallery the first photo is already cached, so load returns it at once and
        // queues no decode; assertSame shows the cell holds that same object.
        BitmapDrawable cached = ThumbnailLoader.getInstance(gallery).load(file, callback);
        assertSame(AppStart.thumbnail(gallery, 0).getDrawable(), cached);

        // A view whose tag names another file has been rebound, so the late drawable must be
        // ignored.
        view.setTag("another file");
        callback.onThumbnailLoaded(cached);
        assertNull(view.getDrawable());
        view.setTag(file);
        callback.onThumbnailLoaded(cached);
        assertSame(cached, view.getDrawable());
        assertNull(view.getTag());
    }

    @Test public void tapOpensThatPhotoAndUpReturnsToTheGallery() throws Exception {
        Gallery95963 gallery = openGallery();
        grid(gallery).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tap = shadowOf(gallery).getNextStartedActivity();
        assertEquals(1, tap.getIntExtra("index_position", -1));
        // Built from the recorded tap intent, so the position extra reaches the photo screen as it
        // would on a device.
        Activity photo = Robolectric.buildActivity(Gallery95963_Content.class, tap).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo)).getDrawable()).getBitmap();
        BitmapFactory.Options second = new BitmapFactory.Options();
        second.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(gallery.getAssets().open(AppStart.FOLDER + AppStart.photoFiles(gallery)[1]), null, second);
        // A bounds-only decode of the same asset gives its full size; equal dimensions show that
        // the photo screen decodes without sampling.
        assertEquals(second.outWidth + "x" + second.outHeight, shown.getWidth() + "x" + shown.getHeight());
        // Up is shown because the photo screen's parent list resolves to the gallery.
        assertTrue((photo.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(photo).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(photo).getNextStartedActivity();
        assertEquals(Gallery95963.class.getName(), up.getComponent().getClassName());
        assertTrue(photo.isFinishing());
    }

    @Test public void theGalleryIsHomeAndHasNoUp() throws Exception {
        Gallery95963 gallery = openGallery();
        // The home screen gets no Up flag, its home click goes unhandled, and nothing is started.
        assertEquals(0, gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(shadowOf(gallery).clickMenuItem(android.R.id.home));
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }
}
