/*
 * Shows a grid of thumbnails for photos stored in the app's assets under a fixed folder, with the
 * files listed in string-array resources, and offers actions on each photo through a long-press
 * context menu. A tap opens the detail activity at that position. The menu's wallpaper action
 * first checks the storage permission, keeping the chosen index in pendingItemId across the
 * request, and then calls setAsWallpaper, which either streams the asset to WallpaperManager or
 * copies it into the public Pictures folder, resolves a MediaStore URI for it and offers an
 * ATTACH_DATA chooser. Sharing sends a FileAssetProvider content URI. wallpaperPending links
 * setAsWallpaper with WallpaperReceiver so that a success toast appears.
 */
package com.solremex.InteriorDesign;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery95963 extends AndromoActivity {

    /**
     * Static, so it is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it in from ThemeHelper.
     */
    int appTheme = -1;
    private int selectedIndex = -1;
    /**
     * Controls both whether the wallpaper menu item is offered and whether setAsWallpaper does
     * anything.
     */
    private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Set just before setStream so that the next ACTION_WALLPAPER_CHANGED broadcast shows the
     * success toast, and cleared on failure or once the toast is shown.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * Worked out in onCreate and used as both the width and the height of each thumbnail.
     */
    private int itemSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing decoration; any other value gives a plain vertical list.
     */
    private int layoutType = 1;

    /**
     * Copies the asset at selectedIndex into Pictures/Modern Interior Design under a name not yet
     * taken, asks the media scanner to index it and returns its file URI, or null if the copy
     * throws. Wallpaper copies are named wallpaper plus the original extension.
     */
    private Uri copyPhotoToGallery(int selectedIndex, boolean forWallpaper) {
        Uri dest = null;
        String photoFilePath = getPhotoPath(selectedIndex);
        if (photoFilePath != "") {
            Uri uri = Uri.parse(photoFilePath);
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                String base = null;
                // Takes the text from the last dot onward, dot included, so room.jpg gives .jpg.
                String extension = filename.substring(filename.lastIndexOf("."));

                if (forWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        base = "wallpaper";
                        extension = ".jpg";
                    } else {
                        base = "wallpaper";
                        extension = filename.substring(filename.lastIndexOf("."));
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        base = "image";
                        extension = ".jpg";
                    } else {
                        base = filename;
                    }
                }

                File f = null;
                File dir = null;
                // From FROYO (API 8) up the standard public Pictures folder is used; older builds
                // put the path together by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Modern Interior Design");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Modern Interior Design");
                }
                // Creates the folder and any missing parent folders on first use.
                if (!dir.exists())
                    dir.mkdirs();
                String path = dir.getAbsolutePath();
                if (path != null) {
                    path = uniqueFileUri(path, base, extension);
                }
                if (path != null) {
                    dest = Uri.parse(path);
                    if (dest != null) {
                        f = new File(dest.getPath());
                    }
                }
                if (f != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed; copyStream closes both
                        // streams before returning.
                        copyStream(getResources().getAssets().openFd(photoFilePath), f);
                        // The scan makes the copy visible to gallery apps and lets setAsWallpaper
                        // find its MediaStore row.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dest));
                        return dest;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return dest;
                }
            }
        }
        return dest;
    }

    /**
     * Prefixes the fixed asset folder to the entry at index in the photo_files array, or returns
     * an empty string when that entry is empty. Index must lie within the array and must match the
     * adapter's position in photo_index_files.
     */
    private String getPhotoPath(int index) {
        Resources res = getResources();
        String[] photoAssets = res.getStringArray(R.array.Gallery95963_photo_files);
        String photoFilePath = "";
        if (photoAssets[index] != "") {
            photoFilePath += "Gallery95963/gallery_623553_640465_95963/" + photoAssets[index];
        }
        return photoFilePath;
    }

    private static String uniqueFileUri(String dirPath, String basename, String extension) {
        String finalBasename = basename + extension;
        File file = new File(dirPath, finalBasename);
        int count = 0;
        while (file.exists()) {
            count += 1;
            finalBasename = basename + count + extension;
            file = new File(dirPath, finalBasename);
        }
        return "file://" + dirPath + File.separator + finalBasename;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, closing the input and then the output in
     * finally; errors are logged and rethrown.
     */
    private static void copyStream(AssetFileDescriptor source, File dest) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(source.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            while (true) {
                int r = in.read(buf);
                if (r == -1)
                    break;
                out.write(buf, 0, r);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so that copyPhotoToGallery catches it and returns null.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Does nothing unless wallpaperEnabled is true. Old platforms without a chooser requirement
     * get the asset streamed straight to WallpaperManager; otherwise the photo is copied out and
     * handed to another app through a chooser.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // Check SDK Version < 2.3
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.requiresChooser()) {
                String photoFilePath = getPhotoPath(index);
                if (photoFilePath != "") {
                    try {
                        // Set before setStream so that the change broadcast finds it already set.
                        wallpaperPending = true;
                        InputStream source = getResources().getAssets().open(photoFilePath);
                        try {
                            WallpaperManager.getInstance(this).setStream(source);
                        } finally {
                            source.close();
                        }
                    } catch (IOException e) {
                        // Cleared on failure so that a later wallpaper change made elsewhere does
                        // not show the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    Uri dest = null;
                    String photoFilePath = getPhotoPath(index);
                    if (photoFilePath != "") {
                        // wallpaperEnabled is true on this path, so the copy is named wallpaper.
                        Uri copied = copyPhotoToGallery(index, wallpaperEnabled);
                        // copied is null when the photo could not be copied; nothing is offered then.
                        if (copied == null) {
                            return;
                        }
                        File f = new File(copied.getPath());
                        String filePath = f.getAbsolutePath();
                        String[] projection = {MediaStore.Images.ImageColumns._ID};
                        // Looks for an existing MediaStore row whose DATA column equals the copy's
                        // absolute path, since the scan may already have indexed it.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                            int id = cursor.getInt(idIndex);
                            dest = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (f.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            dest = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (dest != null) {
                            // ATTACH_DATA with an image content URI lets the user pick an app to
                            // apply the picture; the mimeType extra repeats the type for receivers
                            // that read it.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(dest, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException ex) {
                                // When no activity takes the chooser, the WallpaperSupport
                                // fallback is used if there is one; otherwise the asset is
                                // streamed to WallpaperManager as on old platforms.
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.openFallback(this);
                                } else {
                                    try {
                                        if (photoFilePath != "") {
                                            try {
                                                wallpaperPending = true;
                                                InputStream source = getResources().getAssets().open(photoFilePath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(source);
                                                } finally {
                                                    source.close();
                                                }
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the adapter position and the group id carries the action, as set in
     * onCreateContextMenu: 1 sets the wallpaper, 2 does nothing, 3 shares, and anything else goes
     * to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
					/* Set as Wallpaper */
                    if (wallpaperEnabled) {
                        // Saved so that onRequestPermissionsResult can resume with the same photo
                        // after the permission is granted.
                        pendingRequestCode = 2;
                        pendingItemId = selectedIndex;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // When a rationale is due, a dialog explains the request; OK asks for
                            // the permission and Cancel does nothing.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery95963.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                CharSequence message = getString(R.string.file_save_permission_request);
                                builder.setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .create()
                                        .show();
                            } else {
                                // The literal 2 matches pendingRequestCode and the case handled in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            // The permission is already held, so the wallpaper is set straight
                            // away.
                            setAsWallpaper(pendingItemId);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3: {
					/* Share */
                    Intent i = null;
                    if (shareEnabled) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        String photoFilePath = getPhotoPath(selectedIndex);
                        if (photoFilePath != "") {
                            // Authority plus asset path, for example
                            // .../provider.FileAssetProvider/Gallery95963/gallery_623553_640465_95963/room.jpg;
                            // FileAssetProvider removes the leading slash to get the asset path
                            // back.
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.solremex.InteriorDesign.provider.FileAssetProvider/" + photoFilePath));
                            i = Intent.createChooser(intent, getString(R.string.share_using));
                        }
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        if (appTheme == -1)
        {
            appTheme = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Gallery95963_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null)
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Picks a column count near a third of the shorter side and then fills the width
            // exactly. At 720x1280 the size is 240 with 3 columns and stays 240. At 1280x720 the
            // size starts at 240 and 1280/240 = 5.33 rounds up to 6 columns, so the size becomes
            // 213.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / itemSize;

            if (columnCount < (double)display.getWidth() / itemSize) {
                columnCount++;
            }
            itemSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this);

            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }

            recyclerView.setAdapter(adapter);
        }

        // Loads an ad into contentAdLayout once the grid is set up.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Set before a permission request so that the rationale dialog's OK button uses the same code.
     */
    int pendingRequestCode;
    private int pendingItemId;

    /**
     * Only request code 2 is handled here: a grant resumes the wallpaper action for pendingItemId
     * and a denial is ignored.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingItemId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Shows the success toast only when this activity started the change, as shown by
     * wallpaperPending.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Lists the names in photo_index_files as square thumbnails loaded through ThumbnailLoader.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {
        private ThumbnailLoader thumbnailLoader = null;
        int photoArrayResId = R.array.Gallery95963_photo_index_files;
        Resources resources = getResources();
        /**
         * Field initializers read the outer activity's resources, so the adapter must be built
         * once the activity is created, as onCreate does.
         */
        String[] photoNames = resources.getStringArray(photoArrayResId);
        private final LayoutInflater inflater;
        private Context context;

        public PhotoAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            thumbnailLoader = ThumbnailLoader.getInstance(context);
        }

        @Override public final int getItemCount() {
            return photoNames.length;
        }

        @Override public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder vh = (PhotoViewHolder) viewHolder;
            if (vh != null) {
                if (vh.thumbnail != null) {
                    final String fileName = "Gallery95963/gallery_623553_640465_95963/" + photoNames[position];
                    ThumbnailCallback callback = new ThumbnailCallback(vh.thumbnail, fileName);
                    // The tag holds the file name while ThumbnailCallback waits for the load; when
                    // the loader returns a drawable at once, it is shown and the tag is cleared.
                    vh.thumbnail.setTag(fileName);
                    BitmapDrawable bmp = thumbnailLoader.load(fileName, callback);
                    if (bmp != null) {
                        vh.thumbnail.setImageDrawable(bmp);
                        vh.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(v);
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public PhotoViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                // The context menu is attached only when at least one of its actions is available.
                if (wallpaperEnabled || shareEnabled)
                    v.setOnCreateContextMenuListener(this);
                thumbnail = v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Square size taken from itemSize, which onCreate computed.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
                }
            }

            @Override public final void onClick(View v) {
                final int position = getAdapterPosition();

				/* Start the photo activity. */
                Class<?> photoActivity;
                try {
                    // The detail activity is looked up by name; CLEAR_TOP and the index_position
                    // extra pass the tapped position, and if the class is missing the tap does
                    // nothing.
                    photoActivity = Class.forName("com.solremex.InteriorDesign.Gallery95963_Content");
                    Intent intent = new Intent(Gallery95963.this, photoActivity);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    ActivityLauncher.start(Gallery95963.this, intent);
                } catch (ClassNotFoundException e) {
				/* Ignore. */
                }
            }

            /**
             * Each entry uses its group id for the action and its item id for the position, and
             * onContextItemSelected reads both back.
             */
            @Override public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int selectedIndex = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, selectedIndex, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, selectedIndex, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
