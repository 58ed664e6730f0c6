/*
 * Tests the mslict bridge calls that pass work to other apps or to system services: opening links,
 * settings, the dialer, the share chooser and the home screen, saving a picture to the album
 * through the media store, writing debug text to a file, vibration, full-screen mode and a local
 * notification. Each test calls startApp first. nextStarted pops intents from the main activity's
 * shadow one at a time, so each assertion consumes the launches in the order the calls made them.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HandOffTest extends AppTestBase {
    /**
     * Returns null once no launched intent is left, which the BLUETOOTH check relies on.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void urlsDialingSharingAndExitAreHandedToOtherApps() throws Exception {
        startApp();
        mslict.openURL("http://example.com/help");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.com/help"), view.getData());

        // WIFI is accepted and opens the Wi-Fi settings with result 0; BLUETOOTH returns -1 and
        // launches nothing.
        assertEquals(1, mslict.canOpenSpecialURL("WIFI"));
        assertEquals(0, mslict.openSpecialURL("WIFI"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        assertEquals(-1, mslict.openSpecialURL("BLUETOOTH"));
        assertNull(nextStarted());

        mslict.dailup("4008001234");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4008001234"), dial.getData());

        // The image must exist on disk for the share to carry it as a stream.
        File image = new File(activity.getCacheDir(), "share.png");
        Files.write(image.toPath(), new byte[] {1});
        mslict.shareSocialContent("", "Clean air", image.getPath(), "http://example.com");
        // The share intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(image), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // With an empty subject, HomeHub is used; the text and the URL are joined with CRLF.
        assertEquals("HomeHub", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Clean air\r\nhttp://example.com", share.getStringExtra(Intent.EXTRA_TEXT));
        // With no text, no URL and a path that doesn't exist, the share falls back to plain text
        // with the given subject.
        mslict.shareSocialContent("Air", null, "/no/such.png", null);
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Air", share.getStringExtra(Intent.EXTRA_SUBJECT));

        mslict.exitApp("background");
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** The media store as it answers an app that targets API 22: the file path may be given. */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Holds the values of each insert in order; the returned URI's id is the list size after
         * the add, so the first insert gets id 1.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries, type lookups, deletes and updates are answered with null or 0, as the test
            // uses only inserts.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picturesGoToTheAlbumAndDebugTextToAFile() throws Exception {
        // Storage is marked as mounted before the app starts, and the provider is registered under
        // the MediaStore authority so that the app's inserts reach it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        startApp();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "HomeHub");
        // Only DCIM is created here, and the HomeHub folder is left for addBitmapToAlbum to make.
        album.getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The arguments are the bytes, an offset of 0 and the length of the 4x4 PNG; the album
        // file comes out with a .jpg name.
        assertTrue(mslict.addBitmapToAlbum(png.toByteArray(), 0, png.size()));
        assertEquals(1, album.list().length);
        assertTrue(album.list()[0].endsWith(".jpg"));
        // The DATA column of the media-store insert must carry the saved file's path.
        assertEquals(new File(album, album.list()[0]).getPath(), media.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder does
        // Bytes that don't decode return false, and no second file appears.
        assertFalse(mslict.addBitmapToAlbum(new byte[] {1, 2, 3}, 0, 3));
        assertEquals(1, album.list().length);

        // The toast names the written path after the text "Save to", so the file is read back from
        // it.
        assertEquals(0, mslict.saveToDbgfile("state=ok"));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Save to "));
        assertEquals("state=ok", Files.readString(new File(toast.substring("Save to ".length())).toPath()));
        // With storage removed, only the toast is checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        mslict.saveToDbgfile("state=ok");
        assertEquals("No SD card to save.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrationStatusBarAndLocalNotification() throws Exception {
        startApp();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // These values are paired by index with loops: -1 gives 600000 ms, 0 gives 1000 and 3
        // gives 3000.
        long[] expected = {600000, 1000, 3000};
        int[] loops = {-1, 0, 3};
        for (int i = 0; i < loops.length; i++) {
            assertEquals(0, mslict.playVibration(loops[i]));
            assertEquals(expected[i], shadowOf(vibrator).getMilliseconds());
        }
        assertEquals(0, mslict.stopPlayVibration());
        assertFalse(shadowOf(vibrator).isVibrating());

        // Style 2 sets FLAG_FULLSCREEN and style 0 clears it.
        mslict.setStatusBarStyle(2);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        mslict.setStatusBarStyle(0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The body becomes the title and the action becomes the text.
        HashMap<String, String> args = new HashMap<>();
        args.put("body", "Filter");
        args.put("action", "Time to replace the filter");
        assertEquals(0, mslict.sendLocalNotification(args));
        // The notification is looked up by the hash code of its body, which is the id it is posted
        // under.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("Filter".hashCode());
        assertEquals("Filter", shadowOf(notification).getContentTitle());
        assertEquals("Time to replace the filter", shadowOf(notification).getContentText());
        // A tap must open the mslict activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(mslict.class.getName(), activity.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }
}
