/*
 * Walks the app's main paths in Robolectric, printing what each screen shows rather than
 * asserting. openGallery resolves the launch intent, builds that activity and waits for the
 * thumbnails. Each step then taps, long-presses, answers permission requests or reads a shared
 * photo as a user or receiving app would. Each step opens its own gallery, so a step can run
 * alone. The static helpers are reused by the other test classes to reach cells and thumbnails,
 * open a cell's context menu and read photo bytes.
 */
package com.solremex.InteriorDesign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on its host: Robolectric runs the activity that the manifest marks
 * MAIN/LAUNCHER, and each step does what a user would, printing what the screen shows.
 * Run with: mvn -q test -Dtest=AppStart (one step: -Dtest=AppStart#step2TapPhoto).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStart {
    /**
     * Must match the folder Gallery95963_Content prefixes to each photo name, or photoBytes reads
     * different files from the ones the screens use.
     */
    static final String FOLDER = "Gallery95963/gallery_623553_640465_95963/";

    /** Starts the launcher activity and lets the thumbnails load. */
    static Gallery95963 openGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Follows whatever the manifest marks as launcher instead of naming a class; the cast
        // below fails if that activity is not Gallery95963.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so the grid is laid out and its cells
        // are bound.
        Gallery95963 gallery = (Gallery95963) Robolectric.buildActivity(screen, launch).setup().get();
        // Polls up to 500 times at 10 ms, about five seconds. Thumbnails decode on the loader's
        // worker thread and reach their views only through posts to the main looper, which idle
        // runs. On timeout it returns anyway, and later checks see the unset images.
        for (int i = 0; i < 500 && !thumbnailsSet(gallery); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return gallery;
    }

    static RecyclerView grid(Activity gallery) {
        return gallery.findViewById(R.id.recycler);
    }

    static ImageView thumbnail(Activity gallery, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here.
        return grid(gallery).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    static boolean thumbnailsSet(Activity gallery) {
        RecyclerView grid = grid(gallery);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
                return false;
            }
        }
        // An empty grid counts as not loaded, so polling continues rather than passing with no
        // cells.
        return grid.getChildCount() > 0;
    }

    /** Long-presses the cell and returns the context menu that opens. */
    static AlertDialog longPress(Activity gallery, int position) {
        grid(gallery).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Relies on the long press opening an AlertDialog, which Robolectric records as the latest
        // one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> menuItems(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        // Reads the labels from the dialog's list adapter in display order.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    static String[] photoFiles(Context context) {
        return context.getResources().getStringArray(R.array.Gallery95963_photo_files);
    }

    @Test public void step1OpenGallery() throws Exception {
        Gallery95963 gallery = openGallery();
        System.out.println("Screen: " + gallery.getTitle());
        // The index files name the grid cells; each child's adapter position, not its child index,
        // picks the name.
        String[] photos = gallery.getResources().getStringArray(R.array.Gallery95963_photo_index_files);
        RecyclerView grid = grid(gallery);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            int position = grid.getChildAdapterPosition(cell);
            ImageView image = cell.findViewById(R.id.thumbnail);
            System.out.println("  cell " + position + ": " + photos[position] + ", image "
                    + (image.getDrawable() != null ? "set" : "not set") + ", " + image.getWidth() + "x" + image.getHeight() + " px");
        }
    }

    @Test public void step2TapPhoto() throws Exception {
        Gallery95963 gallery = openGallery();
        // The tap on the second photo is only recorded, so the started intent is built into an
        // activity by hand below.
        grid(gallery).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tap = shadowOf(gallery).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class);
        Activity photo = Robolectric.buildActivity(screen, tap).setup().get();
        System.out.println("Tapped cell 1: " + screen.getSimpleName() + " \"" + photo.getTitle() + "\" shows "
                + photoFiles(photo)[tap.getIntExtra("index_position", -1)] + ", image "
                + (((ImageView) photo.findViewById(R.id.photo)).getDrawable() != null ? "set" : "not set"));
        // Up should start the parent and finish the photo screen; both appear in the output.
        shadowOf(photo).clickMenuItem(android.R.id.home);
        System.out.println("Up: back to " + shadowOf(photo).getNextStartedActivity().getComponent().getShortClassName()
                + (photo.isFinishing() ? ", photo screen finished" : ""));
    }

    @Test public void step3SetAsWallpaper() throws Exception {
        Gallery95963 gallery = openGallery();
        AlertDialog menu = longPress(gallery, 0);
        System.out.println("Long-press cell 0: menu \"" + shadowOf(menu).getTitle() + "\" " + menuItems(menu));
        shadowOf(menu).clickOnItem(0);
        // Robolectric records the request instead of showing a system dialog, so results are
        // delivered by calling onRequestPermissionsResult directly.
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        System.out.println("  permission asked: " + Arrays.toString(request.requestedPermissions) + ", code " + request.requestCode + "; denied");
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // After a denial, the folder copies go to is expected not to exist.
        System.out.println("  nothing copied: " + !new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Modern Interior Design").exists());
        System.out.println("Again, now that a rationale is due:");
        // Making the rationale due means the next attempt shows the explanatory dialog before
        // asking again.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], true);
        shadowOf(longPress(gallery, 0)).clickOnItem(0);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("  dialog: " + ((TextView) rationale.findViewById(android.R.id.message)).getText() + " [OK]");
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click's work is posted, so the looper is idled before the new request is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  permission asked, code " + shadowOf(gallery).getLastRequestedPermission().requestCode + "; granted");
        // Drained so that printCopy's getNextStartedActivity reads the chooser and not this.
        shadowOf(gallery).getNextStartedActivity(); // the platform's permission screen
        // Granted in the shadow as well as in the result delivered next, so a later permission
        // check also sees it.
        shadowOf(gallery.getApplication()).grantPermissions(request.requestedPermissions);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        printCopy(gallery);
        System.out.println("Set as wallpaper again, permission held:");
        // With the permission held, the copy proceeds without another request.
        shadowOf(longPress(gallery, 0)).clickOnItem(0);
        printCopy(gallery);
        // checkActivities makes Robolectric throw ActivityNotFoundException for intents no
        // activity resolves, so the chooser cannot start.
        shadowOf(gallery.getApplication()).checkActivities(true);
        shadowOf(longPress(gallery, 0)).clickOnItem(0);
        WallpaperManager wallpaper = WallpaperManager.getInstance(gallery);
        System.out.println("No app takes the chooser: wallpaper set directly: " + (shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM) != null));
        // A device announces the new wallpaper; the host does not, so this step does.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Runs the posted broadcast delivery so the receiver's toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    @Test public void step4SharePhoto() throws Exception {
        Gallery95963 gallery = openGallery();
        // Item 1 of the context menu, Share, on the third cell.
        shadowOf(longPress(gallery, 2)).clickOnItem(1);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println("Share cell 2: chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\": " + send.getAction() + " " + send.getType() + " " + stream);
        byte[] read;
        // Reads through the content resolver as a receiving app would, showing that the URI serves
        // bytes.
        try (InputStream in = gallery.getContentResolver().openAssetFileDescriptor(stream, "r").createInputStream()) {
            read = in.readAllBytes();
        }
        System.out.println("  receiving app read " + read.length + " bytes, " + (Arrays.equals(read, photoBytes(gallery, 2)) ? "the photo's own" : "NOT the photo's"));
    }

    private static void printCopy(Gallery95963 gallery) {
        List<Intent> broadcasts = shadowOf(gallery.getApplication()).getBroadcastIntents();
        // The last broadcast is the media scan of the copy; its data URI path is the written file.
        File copy = new File(broadcasts.get(broadcasts.size() - 1).getData().getPath());
        System.out.println("  copied to " + copy + " (" + copy.length() + " bytes), media scanner told");
        // Takes the next recorded start, the chooser; any stale start left in the queue would be
        // read instead.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\": " + attach.getAction() + " " + attach.getData() + " " + attach.getType());
    }

    static byte[] photoBytes(Context context, int position) throws IOException {
        try (InputStream in = context.getAssets().open(FOLDER + photoFiles(context)[position])) {
            return in.readAllBytes();
        }
    }
}
