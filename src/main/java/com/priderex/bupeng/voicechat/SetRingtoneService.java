/*
 * Reads the track and options from the intent, picks the public folder for the requested sound
 * kind, opens the track's audio from the app's assets (under the optional folder) or from its URL,
 * and copies it into a new file there. From API 29 on, the MediaStore row is inserted first and
 * the audio is written through the content URI it returns; below that, the file is written
 * straight into the public directory and the row, carrying the file's path, is inserted after the
 * copy. The resulting URI becomes the default for the kind, and one local broadcast reports the
 * outcome either way.
 */
package com.priderex.bupeng.voicechat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE): copies its audio into
 * the public folder of that kind, adds the copy to the MediaStore and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR when the audio cannot be copied.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Shared by the extra keys read here and the two broadcast actions sent.
     */
    private static final String PREFIX = "com.priderex.bupeng.voicechat.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without RINGTONE_TYPE sets the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays RINGTONE_SET unless the catch below replaces it with ERROR.
        String result = PREFIX + "RINGTONE_SET";
        // For example, TYPE_ALARM gives DIRECTORY_ALARMS; any type other than notification or
        // alarm gives DIRECTORY_RINGTONES.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last URL segment, e.g. "remote_tone.wav", names the file and, by its extension,
        // gives the guessed MIME type.
        final String name = Uri.parse(item.url).getLastPathSegment();
        // A null or empty folder makes the track's url itself the asset path; otherwise it is
        // joined under the folder.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                : new URL(item.url).openStream())
        {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            final OutputStream out;
            // API 29 is Android 10, where the MediaStore places the file by RELATIVE_PATH.
            if (Build.VERSION.SDK_INT >= 29)
            {
                // Scoped storage: the MediaStore makes the file in the public folder, and the app writes it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else
            {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                out = new FileOutputStream(new File(dir, name));
            }
            // Closing the output here finishes the file before its row is inserted and it is made
            // the default.
            try (OutputStream copy = out)
            {
                final byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    copy.write(buffer, 0, n);
            }
            // Still null only on the pre-29 path, where the row is added once the file is
            // complete.
            if (uri == null)
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException e)
        {
            // Any failure to open or copy the audio skips setting the default and turns the
            // broadcast into ERROR.
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        // Sent on success and on error; CATEGORY_DEFAULT is added to the broadcast intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
