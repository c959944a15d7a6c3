/*
 * Checks sharing through the app's content provider. The Share menu item starts a chooser wrapping
 * ACTION_SEND with a provider URI whose bytes equal the asset, through both plain and typed opens.
 * Queried directly, the provider returns name, size, type and data columns for an existing asset.
 * It leaves out the size for a missing one and refuses to open it with a formatted message.
 * Insert, update and delete change nothing.
 */
package com.solremex.InteriorDesign;

import static com.solremex.InteriorDesign.AppStart.longPress;
import static com.solremex.InteriorDesign.AppStart.openGallery;
import static com.solremex.InteriorDesign.AppStart.photoBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * An asset's URI is this prefix followed by its folder and file name, the path the provider
     * opens in the assets.
     */
    private static final String PROVIDER = "content://com.solremex.InteriorDesign.provider.FileAssetProvider/";

    @Test public void shareOffersTheProviderUriAndTheReceiverReadsThePhoto() throws Exception {
        Gallery95963 gallery = openGallery();
        shadowOf(longPress(gallery, 2)).clickOnItem(1);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(gallery.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The third cell is photo_3.jpg, and the URI path is the asset path unchanged.
        assertEquals(PROVIDER + AppStart.FOLDER + "photo_3.jpg", stream.toString());

        ContentResolver resolver = gallery.getContentResolver();
        try (InputStream in = resolver.openAssetFileDescriptor(stream, "r").createInputStream()) {
            assertArrayEquals(photoBytes(gallery, 2), in.readAllBytes());
        }
        // A typed open with an image wildcard must serve the same bytes as the plain open.
        try (InputStream in = resolver.openTypedAssetFileDescriptor(stream, "image/*", null).createInputStream()) {
            assertArrayEquals(photoBytes(gallery, 2), in.readAllBytes());
        }
    }

    @Test public void theProviderDescribesAnAssetRefusesAMissingOneAndIgnoresWrites() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri photo = Uri.parse(PROVIDER + AppStart.FOLDER + "photo_1.jpg");
        try (Cursor row = resolver.query(photo, null, null, null, null)) {
            // An existing asset gives exactly one row.
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("photo_1.jpg", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // photo_1.jpg is position 0 of the photo array, hence photoBytes at 0.
            assertEquals(photoBytes(context, 0).length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE)));
            // The data column holds just the file name, not a path.
            assertEquals("photo_1.jpg", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)));
        }
        assertEquals("image/jpeg", resolver.getType(photo));

        Uri missing = Uri.parse(PROVIDER + AppStart.FOLDER + "missing.jpg");
        try (Cursor row = resolver.query(missing, null, null, null, null)) {
            // A query for a missing asset still returns a cursor, but one without the size column.
            assertEquals(-1, row.getColumnIndex(OpenableColumns.SIZE));
        }
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail("a missing asset opened");
        } catch (FileNotFoundException e) {
            // The message is unable_to_open_file formatted with the missing URI.
            assertEquals(context.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }

        ContentValues values = new ContentValues();
        values.put(OpenableColumns.SIZE, 1);
        // Writes do nothing: insert returns null, update and delete report zero rows, and the
        // asset still reads back unchanged.
        assertNull(resolver.insert(photo, values));
        assertEquals(0, resolver.update(photo, values, null, null));
        assertEquals(0, resolver.delete(photo, null, null));
        try (InputStream in = resolver.openAssetFileDescriptor(photo, "r").createInputStream()) {
            assertArrayEquals(photoBytes(context, 0), in.readAllBytes());
        }
    }
}
