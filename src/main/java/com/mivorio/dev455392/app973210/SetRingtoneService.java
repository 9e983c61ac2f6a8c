/*
 * Runs each request on the IntentService worker thread. It reads the track, sound type and asset
 * folder from extras, copies the track through save, and sets the returned media store entry as
 * the default for that type. A missing track or any I/O or runtime failure leaves the result as
 * ERROR, and exactly one broadcast is sent per intent either way.
 */
package com.mivorio.dev455392.app973210;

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
 * Makes a track the phone's ringtone, notification sound or alarm: it copies the track into the
 * shared folder of that sound type, registers the copy with the media store and sets it as the
 * default. It answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra names and of the two result actions, P + "RINGTONE_SET" and P + "ERROR".
     */
    private static final String P = "com.mivorio.dev455392.app973210.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        // Without this extra, the track becomes the phone's ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            if (item != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type,
                        save(item, intent.getStringExtra(P + "AUDIO_FOLDER"), type));
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Saves a copy of the track (an asset under folder, or a remote file) in the shared folder of
     * its sound type and returns its media store entry, marked as a sound of that type only.
     * Before Android 10 the copy is written as a file, later through the media store.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown one, goes to the
        // ringtones folder.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        // Assets are opened relative to the optional folder, so folder "audio" and uri "bell.mp3"
        // open "audio/bell.mp3"; remote tracks ignore folder.
        String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        Uri uri = null;
        try (InputStream in = item.isAsset() ? getAssets().open(asset)
                : new URL(item.uri).openStream()) {
            if (scoped) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                // From Android 10 the entry is created first with a relative path, and its content
                // URI becomes the write target.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Before Android 10 the file is written straight into the public folder, which is
                // created if needed.
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = scoped ? getContentResolver().openOutputStream(uri)
                    : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
        }
        if (!scoped) {
            // The older media store needs the file's path in DATA, so the entry is inserted only
            // after the copy is finished.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
                    file.getAbsolutePath()), values);
        }
        // Either insert can return null, and the caller then broadcasts ERROR.
        if (uri == null)
            throw new IOException("The media store did not take " + name);
        return uri;
    }
}
