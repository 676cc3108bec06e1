package com.priderex.bupeng.voicechat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
    /**
     * Asset path prefix of the photo_N.jpg files; used both to read expected bytes and to build
     * the expected provider URI.
     */
    private static final String FOLDER = "Gallery195843/gallery_920167_797311_195843/";

    /**
     * Starts the grid screen directly rather than through the home list, so each test begins on a
     * laid-out, idle gallery.
     */
    private static Gallery195843 openGallery()
    {
        return (Gallery195843) Host.start(new Intent(RuntimeEnvironment.getApplication(), Gallery195843.class)).get();
    }

    /** Long-presses the grid cell at position and picks the context menu item titled label. */
    private static void longPressChoose(Gallery195843 gallery, int position, String label)
    {
        // Grid positions are 0-based while asset names are 1-based, so position p shows
        // photo_(p+1).
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        // performLongClick must report the event as handled, or no context menu was built.
        assertTrue(recycler.getChildAt(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Scans every item of the latest dialog and clicks each one whose title matches; if no
        // title matches, nothing is clicked.
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (label.equals(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Runs the work the click posted to the main thread before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's media store as an app that targets API 28 sees it: it takes a row by its file path. */
    private static final class LegacyMediaStore extends ContentProvider
    {
        /**
         * Every inserted ContentValues, in insertion order, so tests can read back the columns the
         * app wrote.
         */
        final List<ContentValues> rows = new ArrayList<>();

        LegacyMediaStore()
        {
            // Registering in the constructor means creating the object is enough to install it; it
            // must exist before the app inserts into MediaStore.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Answers no query with rows.
            return null;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    /** The device's wallpaper service, which the host lacks on SDK 35: it keeps the image last set. */
    @Implements(WallpaperManager.class)
    public static class WallpaperService
    {
        /**
         * Static so the test can read what the shadow received without holding the shadow
         * instance.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException
        {
            // Takes the whole stream so the test can compare it byte for byte with the asset.
            wallpaper = data.readAllBytes();
            return 1;
        }
    }

    private static byte[] asset(String path) throws Exception
    {
        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void openedFromHomeShowsTheThumbnails() throws Exception
    {
        Activity home = Host.launch().get();
        String[] screens = home.getResources().getStringArray(R.array.home_screen_classes);
        // The home list rows follow the order of home_screen_classes, so the gallery's row is the
        // index of its class name in that array.
        int row = Arrays.asList(screens).indexOf(Gallery195843.class.getName());
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals("Photos", list.getAdapter().getItem(row));
        shadowOf(list).performItemClick(row);
        Activity gallery = Host.startNext(home).get();
        assertEquals(Gallery195843.class, gallery.getClass());
        // The thumbnails load off the main thread: wait for the loads, then for their results.
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countDown runs only after
        // the tasks already queued on that executor.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Delivers the loads' results, which are posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Four cells, photo_1 to photo_4, each of which must have a drawable once its load has
        // finished.
        assertEquals(4, recycler.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable());
        }
    }

    /** The photo on the page that the photo screen shows, laid out on a 480x800 screen, once it is checked to be photo_N's asset. */
    private static View shownPhoto(Activity photo, int n) throws Exception
    {
        // Measuring and laying out the window at a fixed 480x800 gives the pager's children real
        // positions and sizes.
        View decor = photo.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        ViewPager pager = (ViewPager) photo.findViewById(R.id.pager);
        int page = 0;
        // Pager children need not be in item order; the page on screen is the child whose left
        // edge equals the pager's scroll offset.
        while (pager.getChildAt(page).getLeft() != pager.getScrollX()) {
            page++;
        }
        ImageView image = (ImageView) pager.getChildAt(page).findViewById(R.id.photo);
        byte[] asset = asset(FOLDER + "photo_" + n + ".jpg");
        // sameAs compares dimensions, config and pixels of the decoded asset with the bitmap the
        // page shows.
        assertTrue(BitmapFactory.decodeByteArray(asset, 0, asset.length).sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
        return image;
    }

    @Test
    public void tappingAThumbnailOpensItsPhotoFullWidthAndSwipesThroughTheOthers() throws Exception
    {
        Activity gallery = Host.openFromHome(Gallery195843.class);
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(2).performClick();
        ActivityController<? extends Activity> controller = Host.startNext(gallery);
        assertEquals(Gallery195843_Content.class, controller.get().getClass());
        // photo_3 is 480x640: full width, and the height keeps its ratio.
        View image = shownPhoto(controller.get(), 3);
        assertEquals(480, image.getWidth());
        // 480 wide times 640/480 gives a height of 640.
        assertEquals(640, image.getHeight());
        // A swipe sets the pager's current item.
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3, false);
        shownPhoto(controller.get(), 4);
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1, false);
        shownPhoto(controller.get(), 2);
        // Recreating the activity must keep the pager on the same item.
        controller.recreate();
        shownPhoto(controller.get(), 2);
    }

    @Test
    public void aPhotoCappedByAnAncestorIdThatItIsNotUnderKeepsItsFullWidth()
    {
        Gallery195843 gallery = openGallery();
        // Capped at half the pager's width, but the grid screen has no pager.
        AspectRatioImageView photo = new AspectRatioImageView(gallery, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "width").addAttribute(R.attr.parentId, "@id/pager")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        photo.setImageBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        ((ViewGroup) gallery.findViewById(android.R.id.content)).addView(photo, 0);
        View decor = gallery.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(480, photo.getMeasuredWidth());
        // A 640x480 bitmap at full width 480 keeps its ratio: 480 × 480 / 640 = 360.
        assertEquals(360, photo.getMeasuredHeight());
    }

    @Test
    public void wallpaperAsksForStorageThenHandsTheCopyToTheChooser() throws Exception
    {
        // Created before the gallery opens so the insert of the wallpaper copy lands in it.
        LegacyMediaStore mediaStore = new LegacyMediaStore();
        Gallery195843 gallery = openGallery();
        // A true rationale makes the app show its explanation dialog before asking for the
        // permission.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        longPressChoose(gallery, 0, "Set as wallpaper");
        android.support.v7.app.AlertDialog explanation = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The app asks with request code 2, which the results below reuse.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Robolectric records the system permission request as an activity start with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(gallery).getNextStartedActivity().getAction());
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        gallery.onRequestPermissionsResult(2, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        // A denied result must start no chooser.
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // The permission is granted in the app's permission state as well as in the result passed
        // in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        gallery.onRequestPermissionsResult(2, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PUBG VOICE/wallpaper.jpg");
        // Position 0 was chosen, so the copy must hold photo_1's bytes.
        assertArrayEquals(asset(FOLDER + "photo_1.jpg"), java.nio.file.Files.readAllBytes(copy.toPath()));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // Id 1 is the id of LegacyMediaStore's first inserted row.
        assertEquals(Uri.parse("content://media/external/images/media/1"), attach.getData());
        // The media row points at the copy by its file path in the DATA column.
        assertEquals(copy.getAbsolutePath(), mediaStore.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    @Config(shadows = WallpaperService.class)
    public void wallpaperIsSetDirectlyWhereNoAppTakesItAndItsChangeIsToasted() throws Exception
    {
        // Granting up front means the gallery can copy at once, with no permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // gallery must set the wallpaper through WallpaperManager.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        new LegacyMediaStore();
        Gallery195843 gallery = openGallery();
        longPressChoose(gallery, 1, "Set as wallpaper");
        // Position 1 was chosen, so the shadow must have received photo_2's bytes.
        assertArrayEquals(asset(FOLDER + "photo_2.jpg"), WallpaperService.wallpaper);
        // Stands in for the broadcast the system sends after a wallpaper change.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // A later change that the gallery did not make is not toasted.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSendsTheProviderUriWhichOpensThePhoto() throws Exception
    {
        Gallery195843 gallery = openGallery();
        longPressChoose(gallery, 3, "Share");
        // The started activity is a chooser that carries the send intent in EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider URI is the provider authority followed by the asset's own path; position 3
        // is photo_4.
        assertEquals("content://com.priderex.bupeng.voicechat.provider.FileAssetProvider/" + FOLDER + "photo_4.jpg", photo.toString());
        try (InputStream in = gallery.getContentResolver().openInputStream(photo)) {
            // Reading the URI back through the content resolver must yield the asset's exact
            // bytes.
            assertArrayEquals(asset(FOLDER + "photo_4.jpg"), in.readAllBytes());
        }
        try {
            // Opening in "w" mode must throw FileNotFoundException; any successful open fails the
            // test.
            gallery.getContentResolver().openAssetFileDescriptor(photo, "w");
            fail("an asset was opened for writing");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void upGoesFromThePhotoToTheGridAndFromTheGridHome()
    {
        Gallery195843 gallery = openGallery();
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Activity photo = Host.startNext(gallery).get();
        // android.R.id.home is the Up button of the action bar.
        shadowOf(photo).clickMenuItem(android.R.id.home);
        assertEquals(Gallery195843.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        // Going home from the grid also finishes the grid.
        assertTrue(gallery.isFinishing());
    }
}
