/*
 * Runs each request on the IntentService worker thread: it reads the item, folder and type extras,
 * copies the track, records it in the media store and sets it as the default. It then broadcasts
 * exactly one result per intent. The cache service is bound in onCreate and unbound in onDestroy.
 * Its connection fills a volatile field that openTrack reads on the worker thread. Binding is
 * asynchronous, so an early request may find no cache service; it then reads the track from its
 * URL instead.
 */
package com.ixranix.oumkaltoum;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track is copied to the
 * matching public folder, added to the media store and made the default for its type; then
 * RINGTONE_SET is broadcast, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    // The cache service, when bound: a downloaded track is copied from its file.
    private volatile AudioCacheService audioCacheService;

    /**
     * Kept so onDestroy only unbinds a connection that actually bound; unbinding one that never
     * bound throws IllegalArgumentException.
     */
    private boolean cacheServiceBound;

    /**
     * The callbacks run on the main thread, which is why the field they write is volatile.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // bindService returns false when the service cannot be bound. Requests still work then,
        // just without cached files.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            final AudioItem item = intent.getParcelableExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM");
            final String folder = intent.getStringExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER");
            // A request without a type extra sets the ringtone.
            final int type = intent.getIntExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // A missing or empty URL gives no file name and no source, so the request goes
            // straight to the ERROR broadcast.
            if (item != null && item.url != null && item.url.length() != 0) {
                try {
                    set = setRingtone(item, folder, type);
                }
                catch (IOException e) {
                    set = false;
                }
            }
        }
        // Sent even for a null intent, so a listening screen always gets an answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
                ? "com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET"
                : "com.example.oumkaltoum.SetRingtoneService.ERROR"));
    }

    // Copies the track, adds it to the media store and makes it the default sound of its type.
    private boolean setRingtone(final AudioItem item, final String folder, final int type) throws IOException {
        final String directory;
        // Each supported type maps to its public folder. Any other type, such as a combined one,
        // fails before any file is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        // The URL's last segment becomes the file name; for example, a URL ending in
        // tracks/tone_b.wav gives tone_b.wav.
        final String name = Uri.parse(item.url).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Since type is one of the three cases above, exactly one of these three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();

        // Copy the asset, the downloaded file or the remote file.
        final InputStream in = openTrack(item, folder);
        final Uri uri;
        // The finally block closes the source on every path, including a failed copy or insert.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null result means no entry was made. Nothing is copied, and the null check
                // below returns false.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        // copy closes the output stream itself, so the entry's file is complete
                        // before the default is set.
                        copy(in, resolver.openOutputStream(uri));
                    }
                    catch (IOException e) {
                        // Removes the entry whose file was left partly written, then rethrows so
                        // the result is ERROR.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                }
            }
            else {
                // Before, the file is written there and its path entered, replacing an earlier
                // entry for the same path.
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored. If the folder cannot be made, the FileOutputStream throws
                // FileNotFoundException, an IOException.
                dir.mkdirs();
                final String path = new File(dir, name).getAbsolutePath();
                // A file of the same name in this folder is overwritten.
                copy(in, new FileOutputStream(path));
                values.put(MediaStore.MediaColumns.DATA, path);
                // Deleting any row for this path first keeps setting the same track again from
                // adding a duplicate entry.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        finally {
            in.close();
        }
        if (uri == null) {
            return false;
        }
        // Only reached with a real media-store entry, which becomes the default sound of the
        // chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Only the output is closed here; the caller
     * owns and closes the input.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }

    // Opens an asset under the playlist folder, a downloaded file, or else the remote file.
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder means the URL is the asset path itself. Otherwise, for
            // example, folder audio and URL tone.mp3 open audio/tone.mp3.
            return getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        }
        // Read once into a local, so a disconnect on the main thread cannot null it between the
        // check and the use.
        final AudioCacheService cacheService = audioCacheService;
        if (cacheService != null && cacheService.isCached(item.url)) {
            final File file = new File(cacheService.getFilePath(item.url));
            // The cache can report an item whose file is no longer there. In that case the track
            // is fetched again from its URL.
            if (file.exists()) {
                return new FileInputStream(file);
            }
        }
        // The remote fallback, also used when the cache service is not bound yet.
        return new URL(item.url).openStream();
    }
}
