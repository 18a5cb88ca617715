package net.mivorio.dev715649.app1005873;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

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
        int type = intent.getIntExtra("net.mivorio.dev715649.app1005873.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null && item.uri != null && item.uri.length() > 0) {
            try {
                File file = copyTrack(item, folder, type);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
                ? "net.mivorio.dev715649.app1005873.SetRingtoneService.RINGTONE_SET"
                : "net.mivorio.dev715649.app1005873.SetRingtoneService.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies an asset track from assets/folder/, or downloads any other track, into the public
     * Ringtones, Notifications or Alarms folder, under the last part of its address.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        if (!item.isAsset()) {
            HttpDownloader.download(item.uri, file, "audio/*", Collections.singleton("text/html"), null);
            return file;
        }
        String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
