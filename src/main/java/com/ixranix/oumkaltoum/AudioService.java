package com.ixranix.oumkaltoum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service (being written: see the playback issue).
 */
public class AudioService extends Service {

    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
