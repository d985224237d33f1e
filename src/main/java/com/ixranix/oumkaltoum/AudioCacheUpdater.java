package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in a cache that is not the service's
 * current one, AUDIO_CACHE_FILENAME, and saves that cache; then answers SAVED or ERROR with the
 * request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own notification id: stopping this service must not remove the download notification
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.oumkaltoum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.oumkaltoum.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            // The registered map if the service still holds it, else the saved one
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            cache.setDownloaded(key, true);
            cache.setPath(key, intent.getStringExtra("com.example.oumkaltoum.extra.PATH"));
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        }
        catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.oumkaltoum.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
