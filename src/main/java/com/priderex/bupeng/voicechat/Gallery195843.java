/*
 * Shows a grid of thumbnails for a fixed list of image assets, opens a detail screen on tap, and
 * offers a long-press menu to share an image or set it as wallpaper. onCreate sizes the cells from
 * the display and builds ThumbnailAdapter, whose holders send taps to onItemClick and store the
 * adapter position as the context-menu item id. onContextItemSelected reads that id back, and a
 * wallpaper request saves it in pendingPosition while the storage permission may still be pending.
 * The request resumes through onRequestPermissionsResult. setAsWallpaper then exports the asset to
 * shared pictures storage, resolves a media-store URI and opens a "set as" chooser, with direct
 * WallpaperManager writes as fallbacks.
 */
package com.priderex.bupeng.voicechat;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
import java.io.OutputStream;

public class Gallery195843 extends AndromoActivity implements ItemClickListener {
    /**
     * Request code used both for the direct permission request and, through permissionRequestCode,
     * by the rationale dialog's listener; onRequestPermissionsResult matches on it.
     */
    private static final int WALLPAPER_PERMISSION_REQUEST = 2;
    /**
     * Static so the nested static holder class can read these flags when deciding whether to
     * register a context menu and which entries to add; wallpaperEnabled is fixed once, when the
     * class is initialized.
     */
    private static boolean shareEnabled = true;
    private static boolean wallpaperEnabled = !FeatureCheck.isWallpaperDisabled();
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Set to WALLPAPER_PERMISSION_REQUEST just before storage permission is requested;
     * WritePermissionDialogListener reads it so both request paths report back under the same
     * code.
     */
    int permissionRequestCode;
    /**
     * -1 means not resolved yet; onCreate fills it on first creation.
     */
    int labelResId = -1;
    private int defaultIndex = -1;
    /**
     * True only while a wallpaper change started from this screen is expected, so the receiver's
     * success toast is shown once per request and not for unrelated changes.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Adapter position of the image picked for wallpaper, kept across the asynchronous permission
     * request so the grant callback can resume with it.
     */
    private int pendingPosition;

    ThumbnailAdapter adapter;
    /**
     * Pixel edge of each square cell; stays 0 until onCreate computes it together with
     * columnCount.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 0 selects a vertical list, 1 a grid with spacing; any other value falls back to a list.
     */
    private int layoutStyle = 1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Binds each file name of the index photo array to a square thumbnail cell. Item count is the
     * array length, and the positions it reports are later used as indexes into the full-size
     * photo array in getAssetPath.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter {

        /**
         * One grid cell; the holder itself is the item view's click listener and, when enabled,
         * its context-menu listener.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            private ItemClickListener clickListener;
            ImageView thumbnail = null;

            public ThumbnailHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // A context menu is registered only when at least one entry would be added, so a
                // long press never builds an empty menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces the image view to a thumbnailSize by thumbnailSize square, so every
                    // cell matches the column width computed in onCreate.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(param);
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
                    // being removed or rebound; the value is passed on unchanged.
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes the menu item id and the group marks the action;
                // onContextItemSelected decodes both, and treats -1 as no valid position.
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(GROUP_WALLPAPER, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(GROUP_SHARE, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        private final LayoutInflater inflater;
        private ImageCache imageCache = null;
        /**
         * Thumbnail file names, read once in the constructor; a change to the array needs a new
         * adapter.
         */
        int photoArrayResId = R.array.Gallery195843_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize;

        private ItemClickListener clickListener;

        public ThumbnailAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoArrayResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;
            // Guards against a null holder and against an item layout that has no thumbnail view;
            // either case leaves the cell unbound.
            if (thumbHolder == null) {
                return;
            }
            if (thumbHolder.thumbnail == null) {
                return;
            }
            String assetPath = "Gallery195843/gallery_920167_797311_195843/" + photoFiles[position];
            ThumbnailLoadTask thumbLoad = new ThumbnailLoadTask(thumbHolder.thumbnail, assetPath);
            // The tag records which asset this view is waiting for and is cleared when a cached
            // drawable is applied at once.
            thumbHolder.thumbnail.setTag(assetPath);
            // A cached drawable is shown at once; otherwise the load task fills the view later
            final BitmapDrawable cached = imageCache.getBitmap(assetPath, thumbLoad);
            if (cached != null) {
                thumbHolder.thumbnail.setImageDrawable(cached);
                thumbHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Inflates from the parent's context, with attachToRoot false so RecyclerView adds the
            // view itself.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(itemView, thumbnailSize, clickListener);
        }
    }

    /**
     * Receives the system wallpaper-changed broadcast registered in onCreate; it toasts only while
     * a request from this screen is pending, and clears the flag so one change yields one toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Copies the asset at position into a public pictures subfolder under a unique name, asks the
     * media scanner to index it and returns the file URI; an empty asset path returns null. With
     * isWallpaper the base name becomes "wallpaper" but keeps the asset's extension, so
     * "dir/sunset.png" becomes wallpaper.png, or wallpaper1.png if that exists. The URI is
     * returned even when the copy fails, so callers check the file itself.
     */
    private Uri exportToPictures(int position, boolean isWallpaper) {
        String assetPath = getAssetPath(position);
        if (assetPath == "") {
            return null;
        }
        Uri sourceUri = Uri.parse(assetPath);
        if (sourceUri == null) {
            return null;
        }
        String fileName = sourceUri.getLastPathSegment();
        String title = "image";
        String ext = fileName.substring(fileName.lastIndexOf("."));
        // fileName becomes the base name of the copy, ext its extension
        if (isWallpaper) {
            title = "wallpaper";
            if (fileName == null || "".equals(fileName)) {
                fileName = title;
                ext = ".jpg";
            } else {
                ext = fileName.substring(fileName.lastIndexOf("."));
                fileName = title;
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = title;
                ext = ".jpg";
            }
        }
        File picturesDir = null;
        // Before FROYO the public-directory API is not available, so the same Pictures subfolder
        // is built by hand under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "PUBG VOICE");
        }
        else {
            picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "PUBG VOICE");
        }
        // Creates the whole folder chain on the first export.
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }
        String destDirectory = picturesDir.getAbsolutePath();
        String destUri = (destDirectory != null ? uniqueFileUri(destDirectory, fileName, ext) : null);
        Uri result = (destUri != null ? Uri.parse(destUri) : null);
        File photoFile = (result != null ? new File(result.getPath()) : null);
        if (photoFile != null) {
            AssetManager afm = getResources().getAssets();
            try {
                AssetFileDescriptor fd = afm.openFd(assetPath);
                copyAssetToFile(fd, photoFile);
                // The scan lets the media store index the new file; setAsWallpaper then looks it
                // up by path.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                sendBroadcast(intent);
            } catch (IOException exc) {
                exc.printStackTrace();
                // A copy that failed partway is removed, so it is never used as the photo.
                photoFile.delete();
            }
        }
        return result;
    }

    private static String uniqueFileUri(String directory, String fileName, String ext) {
        String destName = fileName + ext;
        File file = new File(directory, destName);
        int index = 0;
        while (file.exists()) {
            index++;
            destName = fileName + index + ext;
            file = new File(directory, destName);
        }
        return "file://" + directory + File.separator + destName;
    }

    /**
     * Streams the asset into outputFile in 8 KB chunks, truncating any existing file. An
     * IOException is logged and rethrown so exportToPictures can delete the partial copy; the
     * finally block closes both streams on success and failure alike.
     */
    private final static void copyAssetToFile(AssetFileDescriptor afd, File outputFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buf = new byte[0x2000]; // 8K
            int readLength;
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outputFile));
            while ((readLength = is.read(buf)) != -1) {
                os.write(buf, 0, readLength);
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            throw exc;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException exc) {
                exc.printStackTrace();
                throw exc;
            }
        }
    }

    /**
     * Maps an adapter position to an asset path from the full-size photo array, or the empty
     * string when that entry is empty; every caller treats the empty string as nothing to do.
     */
    private final String getAssetPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery195843_photo_files);
        String assetPath = "";
        if (files[position] != "") {
            assetPath = "Gallery195843/gallery_920167_797311_195843/" + files[position];
        }
        return assetPath;
    }

    /**
     * Chooses between two routes. Before GINGERBREAD, when WallpaperSupport.useChooser() is false,
     * the asset stream is written straight to WallpaperManager. Otherwise the asset is exported
     * and given a media-store content URI, then offered to a "set as" chooser. If no app handles
     * that, WallpaperSupport's fallback is tried, and then the same direct write.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        // Without the "set as" chooser the wallpaper is set straight from the asset
        if ((android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperSupport.useChooser()) {
            String assetPath = getAssetPath(position);
            if (assetPath != "") {
                try {
                    // Raised before setStream so the broadcast that follows the change is
                    // recognised as this screen's; reset on failure so a later unrelated change
                    // shows no toast.
                    wallpaperPending = true;
                    Resources resources = getResources();
                    AssetManager assetManager = resources.getAssets();
                    InputStream is = assetManager.open(assetPath);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(is);
                    is.close();
                    getActivityTitleForAnalytics();
                } catch (IOException exc) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (wallpaperEnabled) {
            String assetPath = getAssetPath(position);
            if (assetPath == "") {
                return;
            }
            Uri photoUri = exportToPictures(position, wallpaperEnabled);
            Uri wallpaperUri = null;
            File photoFile = new File(photoUri.getPath());
            String photoPath = photoFile.getAbsolutePath();
            ContentResolver cr = getContentResolver();
            String[] projection = {MediaStore.Images.ImageColumns._ID};
            // The _data column holds the absolute file path, so this matches the exported copy
            // exactly.
            String selection = "_data=? ";
            String[] selectionArgs = {photoPath};

            Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

            if (imageCursor != null && imageCursor.moveToFirst()) {
                int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                // Appending the row id yields a content URI such as .../images/media/42, which the
                // chooser's target app can open with the granted permissions.
                wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

            } else if (photoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, photoPath);
                wallpaperUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            }
            // The cursor is closed on every route that reaches here, whether or not a row matched.
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (wallpaperUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(wallpaperUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // NEW_TASK lets the chosen app run in its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooser);
                    return;
                } catch (ActivityNotFoundException noHandler) {
                    if (WallpaperSupport.hasFallback()) {
                        WallpaperSupport.openFallback(this);
                        return;
                    }
                    try {
                        if (assetPath != "") {
                            try {
                                wallpaperPending = true;
                                Resources resources = getResources();
                                AssetManager assetManager = resources.getAssets();
                                InputStream is = assetManager.open(assetPath);
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                wallpaperManager.setStream(is);
                                is.close();
                                getActivityTitleForAnalytics();
                            } catch (IOException exc) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        return;
                    } catch (NullPointerException exc) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Loads the detail activity class by name and starts it with the tapped position under
        // "index_position". CLEAR_TOP closes any activities above an existing instance of that
        // screen. If the class cannot be found, the tap does nothing.
        String photoClass = null;
        Class<?> detailClass = null;
        try {
            photoClass = "com.priderex.bupeng.voicechat.Gallery195843_Content";
            detailClass = Class.forName(photoClass);
            Intent intent = new Intent(this, detailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityNavigator.start(this, intent);
        } catch (ClassNotFoundException exc) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195843_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected final boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context-menu group ids: the group picks the action and the item id carries the adapter
     * position.
     */
    private static final int GROUP_WALLPAPER = 1;
    private static final int GROUP_SHARE = 3;

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 comes from a holder with no valid adapter position; such items go to the superclass
        // untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = false;
        switch (item.getGroupId()) {
            case GROUP_WALLPAPER: {
                if (wallpaperEnabled) {
                    // The code and the position are stored before any asynchronous request so that
                    // both the system callback and the dialog listener can resume the same action.
                    permissionRequestCode = WALLPAPER_PERMISSION_REQUEST;
                    pendingPosition = itemId;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When no rationale is needed the system prompt appears at once. Otherwise
                        // an explanation dialog is shown, whose OK button asks through
                        // WritePermissionDialogListener and whose Cancel drops the request.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        } else {
                            String permissionText = getString(R.string.file_save_permission_request);
                            WritePermissionDialogListener dialogListener = new WritePermissionDialogListener(this);
                            new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(permissionText)
                                    .setPositiveButton(android.R.string.ok, dialogListener)
                                    .setNegativeButton(android.R.string.cancel, dialogListener)
                                    .create()
                                    .show();
                        }
                    } else {
                        // Permission is already granted, so the wallpaper action runs immediately.
                        setAsWallpaper(pendingPosition);
                    }
                }
                result = true;
                break;
            }

            // Group 2 is consumed without any action.
            case 2: {
                result = true;
                break;
            }

            case GROUP_SHARE: {
                Intent intent = null;
                if (shareEnabled) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    String assetPath = getAssetPath(itemId);
                    if (assetPath != "") {
                        // The shared stream is a content URI whose path is the asset path under
                        // this app's provider authority; no file is copied for sharing.
                        Uri shareStreamUri = Uri.parse("content://com.priderex.bupeng.voicechat.provider.FileAssetProvider/" + assetPath);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareStreamUri);
                        intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                result = true;
                break;
            }
            default: {
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(item);
            }
        }
        return result;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter wallFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the activity's lifetime and unregistered in onDestroy, so the receiver
        // can see changes started from any wallpaper route.
        registerReceiver(wallpaperReceiver, wallFilter);
        if (labelResId == -1) {
            labelResId = LabelResolver.getLabelResId(this);
        }
        setToolbarTitle(R.string.Gallery195843_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Fit at least three thumbnails across the shorter side, then spread them over the full width
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Example, 1000x1800: min(333, 600) = 333, and 1000 / 333 = 3 in integers. The real
            // ratio is about 3.003, so columnCount rises to 4 and the final size is 1000 / 4 =
            // 250. On 1080x1920 the ratio is exactly 3, giving 3 columns of 360.
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < ((double) display.getWidth() / thumbnailSize)) {
                columnCount += 1;
            }
            // Recomputed so the columns fill the width; integer division leaves at most
            // columnCount - 1 pixels unused.
            thumbnailSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = null;
            switch (layoutStyle) {
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                }
                default: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            this.layoutManager = layoutManager;
            recyclerView.setLayoutManager(layoutManager);
            // The activity is passed as the click listener, so taps end in onItemClick.
            adapter = new ThumbnailAdapter(this, thumbnailSize, this);
            if (layoutStyle == 1) {
                // Spacing is added only in the grid style.
                recyclerView.addItemDecoration(new SpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; each created instance registers and
        // unregisters exactly once.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WALLPAPER_PERMISSION_REQUEST: {
                // grantResults is empty when the request was interrupted. Only a grant resumes the
                // wallpaper action with the saved position, and a denial does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAsWallpaper(pendingPosition);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler and R.id.contentAdLayout in this layout; without the
        // recycler no grid is built.
        setContentView(R.layout.photo_index_main);
    }
}
