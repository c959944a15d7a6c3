/*
 * Checks Set as wallpaper end to end against Robolectric's records of permission requests,
 * broadcasts, inserts and started activities. It covers the storage permission request and its
 * rationale, the copy into a public pictures folder, and the media scan and MediaStore insert. It
 * also covers the set-as chooser, and the direct fallback when no activity takes the chooser,
 * which toasts only its own wallpaper change.
 */
package com.solremex.InteriorDesign;

import static com.solremex.InteriorDesign.AppStart.longPress;
import static com.solremex.InteriorDesign.AppStart.openGallery;
import static com.solremex.InteriorDesign.AppStart.photoBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The folder copies land in; tests read files from here and check that none exist.
     */
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Modern Interior Design");

    @Test public void setAsWallpaperCopiesThePhotoAndOffersTheSetAsChooser() throws Exception {
        Gallery95963 gallery = openGallery();
        AlertDialog menu = longPress(gallery, 0);
        assertEquals(gallery.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
        assertEquals(Arrays.asList("Set as wallpaper", "Share"), AppStart.menuItems(menu));
        shadowOf(menu).clickOnItem(0);
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // The tests deliver their results with this same code 2.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        // Granted in the shadow as well as in the result delivered next.
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        File copy = new File(dir, "wallpaper.jpg");
        // A byte-for-byte copy of photo 0 named wallpaper.jpg.
        assertArrayEquals(photoBytes(gallery, 0), Files.readAllBytes(copy.toPath()));
        List<Intent> broadcasts = shadowOf(gallery.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(copy.getPath(), scan.getData().getPath());
        // The copy is also inserted into MediaStore with its path in the data column.
        assertEquals(copy.getPath(), shadowOf(gallery.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DATA));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(gallery.getString(R.string.set_as_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The attach intent points at a MediaStore image row, not at the file path.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));

        // With the permission already held, a second copy goes straight through under a numbered
        // name rather than reusing wallpaper.jpg.
        shadowOf(longPress(gallery, 1)).clickOnItem(0);
        assertArrayEquals(photoBytes(gallery, 1), Files.readAllBytes(new File(dir, "wallpaper1.jpg").toPath()));
    }

    @Test public void theRationaleAsksFirstAndADenialOrCancelDoesNothing() throws Exception {
        Gallery95963 gallery = openGallery();
        // A due rationale makes the first attempt show a dialog instead of requesting.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        shadowOf(longPress(gallery, 0)).clickOnItem(0);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Cancel must leave no request made.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        shadowOf(longPress(gallery, 0)).clickOnItem(0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK requests with the same code 2.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        shadowOf(gallery).getNextStartedActivity(); // the platform's permission screen

        // A denial, and the empty result delivered when a request is interrupted, must both leave
        // no chooser and no copy.
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[0]);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(new File(dir, "wallpaper.jpg").exists());
    }

    @Test public void withNoChooserTheWallpaperIsSetDirectlyAndOnlyThatChangeIsToasted() throws Exception {
        Gallery95963 gallery = openGallery();
        shadowOf(gallery.getApplication()).grantPermissions(WRITE);
        // A wallpaper change the app did not make must not toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // With no activity for the chooser, the photo goes to WallpaperManager directly.
        shadowOf(gallery.getApplication()).checkActivities(true);
        shadowOf(longPress(gallery, 3)).clickOnItem(0);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Checks the size of the bitmap handed to WallpaperManager, not its bytes.
        assertEquals("320x480", wallpaper.getWidth() + "x" + wallpaper.getHeight());
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Two change broadcasts after one set give a single toast, so the receiver reacts once per
        // wallpaper the app sets.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }
}
