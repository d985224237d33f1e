/*
 * Runs SetRingtoneService directly on the first track of Audio604883's playlist and checks its
 * outcome through the local broadcasts it sends and the MediaStore entry it leaves. setUp creates
 * the cache service and answers binds to it, registers a receiver that records the two result
 * actions, and builds the playlist from the screen's resource arrays. setRingtone sends one intent
 * with the item, folder and ringtone type, runs the service to completion, then idles the main
 * looper so the broadcasts reach the receiver. Each test then compares the recorded actions with
 * exactly one expected action.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SetRingtoneService with an asset track of Audio604883's playlist, as the screen builds it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions in the order received; a second broadcast of either kind makes the single-entry
     * assertions fail.
     */
    private final List<String> results = new ArrayList<String>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private ServiceController<AudioCacheService> cacheController;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        // Robolectric starts no service itself, so any bind to the cache service's component is
        // answered with a LocalBinder over this created instance.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new LocalBinder<AudioCacheService>(cacheController.get()));
        final IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // build() yields the Playlist whose folder and first item the tests hand to the service.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio604883/playlist_1044539_841869_604883";
        final Playlist.PlaylistExpander tracks = expander.fromResources(app, R.array.Audio604883_track_files,
                R.array.Audio604883_track_titles, R.array.Audio604883_track_descriptions, R.array.Audio604883_track_types);
        tracks.activityClassName = "com.ixranix.oumkaltoum.Audio604883";
        playlist = tracks.build();
    }

    // LocalBroadcastManager outlives the test: the receivers go with it.
    @After
    public void tearDown() {
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void setRingtone(String folder, int type) {
        final Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously on the test thread, so the copy and
        // the MediaStore writes are done when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through a handler on the main looper; without this idle
        // the results would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads in 8192-byte chunks until read returns -1 and closes the stream; an empty stream gives
     * an empty array.
     */
    private static byte[] read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsTheDefaultRingtoneToTheCopiedTrack() throws IOException {
        setRingtone(playlist.folder, RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET"), results);

        // The default ringtone is a ringtone entry in the public Ringtones folder holding the asset.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        final Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // RELATIVE_PATH carries slashes, e.g. "Ringtones/", which become "Ringtones" once they are
        // removed and compared with DIRECTORY_RINGTONES.
        assertEquals(Environment.DIRECTORY_RINGTONES, cursor.getString(0).replace("/", ""));
        // TYPE_RINGTONE must mark the entry as a ringtone only: IS_RINGTONE 1, IS_ALARM 0.
        assertEquals(1, cursor.getInt(1));
        assertEquals(0, cursor.getInt(2));
        cursor.close();
        // The entry must hold the asset byte for byte, read from the same folder + "/" + url path
        // the service is given.
        assertArrayEquals(read(app.getAssets().open(playlist.folder + "/" + playlist.getItem(0).url)),
                read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void answersErrorForAMissingAsset() {
        // No asset exists under this folder, so the run must end with ERROR alone, even with the
        // alarm type.
        setRingtone("Audio604883/missing", RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList("com.example.oumkaltoum.SetRingtoneService.ERROR"), results);
    }
}
