package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache index FILENAME from app storage and registers it with AudioCacheService, then
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.oumkaltoum.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // Registered before LOADED goes out: the service then takes it with getCache
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
            }
            catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.oumkaltoum.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
