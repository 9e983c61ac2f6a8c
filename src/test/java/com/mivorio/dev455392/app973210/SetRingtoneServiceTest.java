/*
 * Calls SetRingtoneService.onHandleIntent directly with an asset track, its folder and a sound
 * type, then idles the main looper so the service's local broadcasts reach the receiver from the
 * instance initializer. results holds each broadcast's action with the service prefix removed. One
 * test sets the same asset as ringtone, notification and alarm and checks the bytes and flag
 * columns behind each default URI. The other expects ERROR for an asset that doesn't exist.
 */
package com.mivorio.dev455392.app973210;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Sets sounds through SetRingtoneService's intent; Robolectric's media store keeps them. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String P = "com.mivorio.dev455392.app973210.SetRingtoneService.";
    static final String FOLDER = "Audio532252/playlist_973210_455392_532252";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SetRingtoneService service =
            Robolectric.buildService(SetRingtoneService.class).create().get();
    private final List<String> results = new ArrayList<>();

    {
        // Runs for each test instance, so every test starts with an empty results list and its own
        // receiver.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void set(String uri, AudioItem.TrackType trackType, int type) {
        service.onHandleIntent(new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Track", "", trackType))
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type));
        // Without idling, the broadcasts the service posted would not yet be in results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachSoundType() throws Exception {
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        // Expected bytes read straight from the asset, to compare with what the media store entry
        // holds.
        byte[] track = read(context.getAssets().open(FOLDER + "/track1.wav"));
        for (int i = 0; i < 3; i++) {
            set("track1.wav", AudioItem.TrackType.ASSET, types[i]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertArrayEquals(track, read(context.getContentResolver().openInputStream(uri)));
            // Columns come back in the order of flags: index 0 is IS_RINGTONE, 1 is
            // IS_NOTIFICATION and 2 is IS_ALARM, and only the one matching the type set in round i
            // must be 1.
            try (Cursor entry = context.getContentResolver().query(uri, flags, null, null, null)) {
                entry.moveToFirst();
                for (int flag = 0; flag < 3; flag++)
                    assertEquals(flag == i ? 1 : 0, entry.getInt(flag));
            }
        }
        assertEquals(asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time until -1; the try closes the stream that was passed in.
            for (int b; (b = stream.read()) != -1; )
                out.write(b);
            return out.toByteArray();
        }
    }

    @Test
    public void aMissingFileIsAnError() {
        set("missing.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
        // Only ERROR arrives, and no RINGTONE_SET.
        assertEquals(asList("ERROR"), results);
    }
}
