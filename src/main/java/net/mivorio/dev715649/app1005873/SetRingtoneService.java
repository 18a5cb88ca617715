/*
 * Handles each request on the IntentService worker thread. It reads the track, asset folder and
 * sound type from the intent. addToMediaStore then creates a media store row and copies the
 * track's bytes into it, and the row becomes the system default for that type. Each request ends
 * in exactly one local broadcast.
 */
package net.mivorio.dev715649.app1005873;

import android.app.IntentService;
import android.content.ContentResolver;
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
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (from the assets or
 * by download) to the matching folder of external storage, adds it to the media store and makes it
 * the default sound of its type. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("net.mivorio.dev715649.app1005873.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.mivorio.dev715649.app1005873.SetRingtoneService.AUDIO_FOLDER");
        // The extras use the class's full name as prefix; a missing type extra means
        // TYPE_RINGTONE.
        int type = intent.getIntExtra("net.mivorio.dev715649.app1005873.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A missing item or an empty address skips all work and goes straight to the ERROR
        // broadcast.
        if (item != null && item.uri != null && item.uri.length() > 0) {
            try {
                Uri uri = addToMediaStore(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, because an intent matches only
        // filters that hold every one of its categories.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
                ? "net.mivorio.dev715649.app1005873.SetRingtoneService.RINGTONE_SET"
                : "net.mivorio.dev715649.app1005873.SetRingtoneService.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Adds the track to the media store as a sound of the given type, in the public Ringtones,
     * Notifications or Alarms folder under the last part of its address, and copies its bytes
     * there: from assets/folder/ for an asset track, else downloaded. Returns the track's media
     * store address, or null when the media store refuses it.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm falls back to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // An asset address such as silence_1.wav gives silence_1.wav, and a remote address ending
        // in /track.mp3 gives track.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of these flags is true, and it matches the folder chosen above; IS_MUSIC is
        // always false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file itself.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the file path goes in the DATA column, so the folder must exist
            // and the bytes are later written straight to that file.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        // A null row means the media store refused the track; nothing is copied and null goes back
        // to onHandleIntent, which then reports ERROR.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            // Only asset reads use this path: folder "Audio565597" and address "silence_1.wav"
            // give "Audio565597/silence_1.wav". A remote track is opened from its own address.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
                 OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // Removes the half-written row so no broken entry stays in the media store, then
                // rethrows so onHandleIntent reports ERROR.
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }
}
