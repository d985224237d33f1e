/*
 * An Android screen that lists a playlist of audio tracks and drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads, mostly by sending them intents. The
 * playlist is either built at once from resource arrays or obtained through
 * Audio604894_PlaylistManager, whose load and expand broadcasts replace it and hand it to the
 * player service. onStart binds both services and registers four local broadcast receivers, and
 * onStop unbinds and unregisters them. The fields playlist, audioService and audioCacheService are
 * shared by every handler and checked for null before use. Long-pressing a track offers a
 * track-info dialog, sharing, ringtone, notification and alarm sounds after a permission chain,
 * and download actions. Once the playlist and both services are present, a background task brings
 * the cache records in line with what the player is doing.
 */
package com.ixranix.oumkaltoum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player bar and its own item-click and
 * context-menu listener for the playlist rows, so all of these callbacks run on the main thread
 * and read the same fields.
 */
public class Audio604894 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Texts shown by the track-info dialog (id 2). onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate save and restore them, so an open dialog survives
     * recreation. An empty or null field hides that section of the dialog.
     */
    String           trackInfoTitle,
                     trackInfoAlbum,
                     trackInfoArtist,
                     trackInfoYear,
                     trackInfoShoutcast,
                     trackInfoDescription;
    /**
     * The last text given to setTrackTitle. updatePlayerUi and the broadcast handlers compare it
     * with the no_track string to decide whether the title should be rewritten.
     */
    private String   statusText;
    /**
     * The track whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so
     * that after recreation onPrepareDialog starts the fetch again. It is cleared when the info
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track-info dialog is meant to be on screen. The OK button and cancelling set
     * it false. onCreate uses the saved value to load the playlist with a zero maximum age.
     */
    boolean          showingTrackInfo;
    /**
     * The info task that is running, if any. It is kept so that cancelling the progress dialog or
     * destroying the activity can stop it.
     */
    InfoTask pendingLoader;
    /**
     * URL of the last live source whose metadata fetch returned nothing. hasNewHtml compares
     * against it, so the same URL is not fetched a second time. It is saved and restored across
     * recreation.
     */
    volatile String  lastFetchedHtml;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and posted back in onPrepareDialog, and it is reset to 0 for each new
     * track.
     */
    int              trackInfoScrollY;

    /**
     * playlistExpandable is true when the playlist comes from the playlist manager service rather
     * than from resources. refreshPending asks refreshPlaylistView and the service connection to
     * start track 0.
     */
    private boolean  playlistExpandable,
                     refreshPending;
    /**
     * Set when a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean  progressPending;
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int      lastRotationIndex = -1;
    /**
     * Set true when the activity is retained for a configuration change, and reset in onPause.
     */
    private boolean  configChanging;
    /**
     * Whether the options menu keeps its refresh item. It is saved across recreation and set for
     * expandable playlists.
     */
    private boolean  needRefreshAction;

    private static boolean sEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Layout of the track-info dialog, inflated each time that dialog is created. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has none. The spinner methods check it before
     * swapping in the progress view.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;

    /**
     * The player and cache services taken from their binders. Each stays null until its connection
     * reports in, and every use is guarded for that case.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * two match, or by the manager's after a load or expand broadcast.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver  setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Switches that gate the context-menu entries and the share action. When one is false, the
     * matching entry is left out of the menu and the matching group is ignored on selection.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    public Audio604894() {
    }

    /**
     * Resource id passed to AppNameHelper for the share text fallback. It is -1 until onCreate
     * fills it.
     */
    int defaultIconId = -1;

    /**
     * Builds the share sentence for one item: the title, then any of artist, album and year in
     * parentheses, then the URL for remote items. For example, title "Song", artist "A" and year
     * "1970" give "Song (A, 1970)". With no title, only the URL is used. The result is always
     * passed through the listening_to format, even when the text is empty.
     */
    private String describeTrack(final AudioItem audioItem) {
        String s = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part is added only when at least one field is non-empty.
                // Fields are joined with ", " in the order artist, album, year, skipping any that
                // are missing.
                if (hasArtist || hasAlbum || hasYear) {
                    String tempinfo = "(";

                    if (hasArtist) {
                        tempinfo += artist;
                        if (hasAlbum) tempinfo += ", " + album;
                        if (hasYear) tempinfo += ", " + year;
                    } else if (hasAlbum) {
                        tempinfo += album;
                        if (hasYear) tempinfo += ", " + year;
                    } else if (hasYear) {
                        tempinfo += year;
                    }

                    tempinfo += ")";
                    title += " " + tempinfo;
                }

                s = title;

                // Remote items also carry their URL after a space, so the person receiving the
                // share can open the stream.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) s += " ";

                    s += audioItem.url;
                }
            } else {
                String url = audioItem.url;

                if (url != null && url.length() > 0) {
                    s = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Which action is waiting for a permission (1 ringtone, 2 notification, 3 alarm) and for which
     * track index. -1 means nothing is pending. The same codes serve as permission request codes,
     * so onRequestPermissionsResult can resume the action.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Final step of the ringtone chain. If storage write permission is held, the code is mapped to
     * a RingtoneManager type and applied at once. Otherwise the permission is requested, after a
     * rationale dialog when the platform asks for one. The pending fields carry the action across
     * the asynchronous prompts.
     */
    private void ensureStorageThenSetRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        boolean haveStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!haveStoragePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending action code, so the
                                        // permission result handler knows which sound type to set.
                                        ActivityCompat.requestPermissions(Audio604894.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Any button other than OK, and likewise cancelling, drops the
                                    // pending action so a later result cannot apply it.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The pending fields are left set here because onRequestPermissionsResult reads
                // pendingTrackIndex once the user answers.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once. A code outside 1 to 3 does
            // nothing, and the pending state is cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A negative index, such as the list's "no position", is ignored. The two analytics getters
     * are called, but their results are not used.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0)
            return;

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id;
     * onContextItemSelected decodes both. An invalid index or a missing playlist adds nothing. The
     * info entry (group 6) appears only for a real item.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        boolean enableRingtoneSetting = showRingtoneOption;
        boolean enableNotificationSetting = showNotificationOption;
        boolean enableAlarmSetting = showAlarmOption;
        boolean enableSharing = showShareOption;
        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; hasTelephony treats a missing
        // TelephonyManager as present.
        enableRingtoneSetting = enableRingtoneSetting && hasTelephony();

        if (enableRingtoneSetting) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (enableNotificationSetting) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (enableAlarmSetting) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (enableSharing) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // The download actions of onContextItemSelected, for a remote track that is not live.
        if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Dispatches on the group id set by onCreateContextMenu; the item id is the track index. An id
     * of -1 and unknown groups go to the superclass. A recognised group that breaks without acting
     * still reaches the final return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();

        if (itemIndex != -1) {
            int groupTypeId = menuItem.getGroupId();

            switch (groupTypeId) {
                // Deletes the cached file directly when the cache service is bound. Otherwise it
                // starts that service with a DELETE intent that carries the URL.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemIndex);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                final Intent serviceIntent = new Intent().setAction(
                                        "com.example.oumkaltoum.AudioCache.action.DELETE").setClass(
                                        getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.example.oumkaltoum.extra.FROM_URI", item.url);

                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }

                    break;

                case 16:
                    // Pause. Ensure playlist didn't change before processing the menu.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            // Playback commands from this activity reset startIndex and turn
                            // auto-resume off before sending the intent, as the other paths here
                            // also do.
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                            return true;
                        }
                    }

                    break;

                case 17:
                    // Stop. Ensure playlist didn't change before processing the menu.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(intent);
                            return true;
                        }
                    }

                    break;

                case 18:
                    // Erase the saved progress. Ensure playlist didn't change before processing the menu.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.urlAt(itemIndex), 0);
                            }

                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.urlAt(itemIndex), 0);
                                updated = true;
                            }
                        }

                        // The rows are redrawn so that their progress display shows the reset. If
                        // there is no adapter, the method falls through to the final return true.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                case 14:
                case 15:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Download-and-play builds the play intent in advance and wraps it in a
                // PendingIntent. The cache service fires it once the file is cached. The intent
                // also carries a PendingIntent to reload the playlist from the JSON file, so the
                // service can play even if this activity is gone.
                case 11:
                    // Download, then play when cached
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemIndex);

                        if ((item != null) && item.isRemote() && !item.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and load intents are not taken as the same PendingIntent
                            // and do not overwrite each other.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.example.oumkaltoum.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio604894_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.oumkaltoum.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio604894_PlaylistManager.createLoadIntent(this,
                                    "Audio604894_playlist.json");
                            playIntent.putExtra("com.example.oumkaltoum.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);

                            // When the cache service is not bound, it is started with a DOWNLOAD
                            // intent. The AUTOPLAY flag and the PendingIntent ask it to play when
                            // done.
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.url, false, true, pi);
                                } else {
                                    final Intent serviceIntent = new Intent().setAction(
                                            "com.example.oumkaltoum.AudioCache.action.DOWNLOAD").setClass(
                                            getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra(
                                            "com.example.oumkaltoum.extra.FROM_URI", item.url);

                                    serviceIntent.putExtra(
                                            "com.example.oumkaltoum.extra.AUTOPLAY", true);

                                    serviceIntent.putExtra(
                                            "com.example.oumkaltoum.extra.AUTOPLAY_INTENT", pi);

                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    break;

                // Plain download: the URL is queued on the bound cache service, or sent to it with
                // AUTOPLAY false when it is not bound.
                case 12:
                    // Download
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemIndex);

                        if ((item != null) && item.isRemote() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.url);
                            } else {
                                final Intent serviceIntent = new Intent().setAction(
                                        "com.example.oumkaltoum.AudioCache.action.DOWNLOAD").setClass(
                                        getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.example.oumkaltoum.extra.FROM_URI", item.url);

                                serviceIntent.putExtra(
                                        "com.example.oumkaltoum.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }

                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(itemIndex);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                            return true;
                        }
                    }

                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioItem.source.isLive();

                            // The item is stored and the progress dialog opened. onPrepareDialog
                            // for id 3 then starts the fetch for this item.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Ringtone, notification and alarm share one chain. On Android M and later,
                // write-settings permission comes first, then storage permission, then
                // setRingtone. A disabled option breaks out and the menu still reports handled.
                case 1:
                    if (!showRingtoneOption) {
                        break;
                    }

                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(1, itemIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(1, itemIndex);
                    }

                    return true;

                case 2:
                    if (!showNotificationOption) {
                        break;
                    }

                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(2, itemIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(2, itemIndex);
                    }

                    return true;

                case 3:
                    if (!showAlarmOption) {
                        break;
                    }

                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(3, itemIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(3, itemIndex);
                    }

                    return true;

                // Shares the selected track's description as plain text through ACTION_SEND. A
                // missing item or playlist only shows an error toast.
                case 4: {
                    if (!showShareOption) {
                        break;
                    }

                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String text = describeTrack(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultIconId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only for a non-null URL different from the last one whose live metadata came back
     * empty. For example, after an empty result for URL X, hasNewHtml(X) is false and the dialog
     * opens without stream info.
     */
    private boolean hasNewHtml(String url) {
        if (url != null) {
            return !url.equals(lastFetchedHtml);
        }

        return false;
    }

    /**
     * Created with the activity, so it posts to the main thread. The info callbacks use it to
     * touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Request 50 is the system write-settings screen opened by
     * requestWriteSettingsThenSetRingtone. If the permission is now granted, the pending action
     * continues to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStorageThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the info fields for a track and opens dialog 2 in place of the progress dialog. The
     * pending state is cleared at once, and the UI work is posted because callers may run off the
     * main thread. A live stream's song title is placed under the item title after a blank line.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingLoader = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // counts as "no info".
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        final String newline = System.getProperty("line.separator");

                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds the stream statistics block: the online or offline status (status
                        // 0 means offline), the current and unique listeners, the peak, the
                        // maximum and the bitrate, one per line.
                        trackInfoShoutcast =
                                getString(
                                        streamInfo.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + newline +

                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners,
                                                streamInfo.uniqueListeners) + newline +

                                        getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) + newline +

                                        getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) + newline +

                                        getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate);

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no tags, so artist, album and year are blanked and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Dialog 3 is a cancellable progress dialog, and dialog 2 shows the track details. Their
     * contents are set in onPrepareDialog, which runs on each showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so
                        // onPrepareDialog builds a fresh one next time.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // A fresh view is inflated each time the dialog is created; onPrepareDialog looks
                // up its children in this field.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as closed, so
                                // onSaveInstanceState stops saving its scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Stops the blink timer and any info fetch. audioService is dropped so late callbacks find no
     * service.
     */
    @Override
    protected void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll and player state each time the activity leaves the foreground, and
     * clears the configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * True when the device reports a phone type, or when no TelephonyManager is returned at all.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before Android M there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Dialog 3 starts the info fetch for pendingTrackItem. Live sources use MetadataFetchTask,
     * unless the last fetch for that same URL came back empty, in which case the dialog opens
     * directly with no stream info. Asset files use AssetInfoTask on a descriptor opened from the
     * app assets. Every other source uses StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // The item is captured in a final local, so the callbacks below refer to this
                // track even after the field is cleared.
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Live sources are fetched only when their URL has not already failed. A
                        // URL that failed goes straight to the dialog with empty stream info.
                        if (hasNewHtml(audioItem.url)) {
                            pendingTrackItem = audioItem;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    // A null or empty result records the URL, so that next time
                                    // hasNewHtml skips the fetch.
                                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                                        lastFetchedHtml = audioItem.url;
                                    }

                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            });
                            // Kept in pendingLoader so that cancelling the progress dialog can
                            // stop the task.
                            pendingLoader = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags fill artist, album and year; a file without
                                // tags blanks them.
                                pendingLoader = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingLoader = task;

                            try {
                                String url = audioItem.url;
                                String folder = playlist.folder;
                                // Asset paths are resolved under the playlist's folder when it has
                                // one; for example, folder "music" and url "a.mp3" give
                                // "music/a.mp3".
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingLoader = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingLoader = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // With no item to fetch, for example after a restore that lost it, the
                    // progress dialog is only removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;

            // Each section's heading, divider line and text are shown together when its text is
            // non-empty, and hidden together (GONE) when it is empty. A missing title shows
            // track_has_no_title.
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String s;

                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }

                        textView.setText(s);
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // StreamInfo
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Description
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after the dialog has laid out its
                            // text; scrolling earlier would be clamped to the old content height.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;
        }
    }

    /**
     * The share item is kept as an action with its icon when showShareMenuItem is set. The refresh
     * item is kept only when needRefreshAction is set. A spinner requested before the menu existed
     * starts here, now that the item has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Tint colours for the player bar. applyThemeColors replaces them, and the indicators use
     * inactiveColor for modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * A colour of -1 means "take the foreground colour of the toolbar theme". The inactive colour
     * is derived from the theme and the active colour, or it equals the active one when the theme
     * has no toolbar style. Shuffle and repeat start with the inactive tint until their update
     * methods recolour them.
     */
    private void applyThemeColors(int color) {
        // Apply theme colors, if available.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeResId), activeColor);
        }

        ImageView button = findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        button = findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * For an expandable playlist, the manager's saved status chooses the next step. EXPANDED
     * starts a fresh expansion. SAVED reloads the saved file if it is at most 86,400,000 ms, that
     * is 24 hours, old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus expanderStatus = Audio604894_PlaylistManager.readStatus(this);

            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that a configuration change, not a real exit, is under way.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll position is read from the live view before saving, so it can be
     * restored exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu entries that match the modes read from preferences, so the menu reflects
     * choices made through the indicators as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Without the item, progressPending
     * is left set for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean started = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            started = true;
        }

        // Without a menu item yet, start once the action is ready.
        progressPending = !started;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Items that set handled return true. Any other item, including the shuffle entries and the
     * repeat entries when there is no playlist, is also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                handled = true;
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                // The list scrolls to the current track; only without one does the toast show.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            // Prefers the service's now-playing text unless it is the no_track placeholder, adding
            // the URL for remote items. Without a track in the service, the playlist's current
            // item is described instead. Empty text falls back to the app name.
            case R.id.share: {
                handled = true;
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies the mode to the service, to the local playlist and to the indicator, then persists
     * it by enum name under "REPEAT_MODE" so getRepeatMode reads it back. The message is shown
     * only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The service's list is reshuffled only when hasSameOrder reports it differs from the local
     * list. The mode is stored under "PLAYLIST_MODE" by its enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // The local playlist is reshuffled on every switch to SHUFFLE, so turning shuffle on
            // twice gives a new order.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;

        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Reads both modes from preferences and repaints the two indicators.
     */
    private void updateAllIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // SHUFFLE keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the tint
     * marks whether repeat is on.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName() {
        String prefix = "Audio";

        return prefix.toLowerCase() + "_event";
    }

    /**
     * First link of the ringtone chain on Android M and later. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there. Any
     * other answer drops the pending action.
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixranix.oumkaltoum"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The same click listener gets both buttons and tells them apart by the button constant;
     * tapping outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Codes 1 to 3 are the pending action codes used as permission request codes, so a grant
     * applies that sound type to pendingTrackIndex. The pending state is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds the player service unless it is already bound or a bind is pending, and binds the
     * cache service on each start; onStop undoes both. Each receiver is registered only if its
     * field is null; onStop unregisters it and nulls the field, so the pairs stay balanced across
     * start and stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindPending covers the gap between bindService and onServiceConnected, so a
        // second start does not bind twice.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.example.oumkaltoum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.broadcast.STATE_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.oumkaltoum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oumkaltoum.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updatePlayerUi();
    }

    /**
     * The playlist goes to the manager through a static setter before the SAVE intent starts,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent().setAction(
                "com.example.oumkaltoum.Audio604894.PlaylistManager.action.SAVE").setClass(
                this, Audio604894_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604894_playlist.json");

        Audio604894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * maxAge is the oldest saved file, in milliseconds, that the manager should accept. onCreate
     * passes 0 when restoring the track-info dialog and 24 hours otherwise.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent serviceIntent = new Intent().setAction(
                "com.example.oumkaltoum.Audio604894.PlaylistManager.action.LOAD").setClass(
                this, Audio604894_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604894_playlist.json");

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. The
     * cache sync is cancelled, and both connections and all receivers are released. The cached
     * title and seek bar views are dropped, so they are looked up again, and the progress updater
     * stops once it finds seekBar null.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio604894_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks the index as current locally, hands the playlist to the service and starts it with a
     * PLAY intent for that index. The adapter lookup checks that the index names a real row. If
     * the service is not bound yet, the same intent also binds it, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updatePlayerUi rewrite the title with the new
            // track's text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the service is playing this playlist, the seek bar and times come from it, and
     * progressUpdater is scheduled every 1000 ms while it plays. Otherwise the bar is disabled and
     * reset, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when it is unset or still shows no_track, so a
                    // more recent broadcast title is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionStr;

                    // A position of -1 means the service has none yet, so the bar shows 0 and
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }

                    setCurrentTime(positionStr);

                    position = audioService.getDuration();
                    positionStr = position != -1 ? TimeFormat.format(position) : "0:00";
                    setTotalTime(positionStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the time label follows the drag in either case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String text = TimeFormat.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the cache service is bound, the path is non-empty and the service's file path for
     * it exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles the cache records of each playlist URL with the files on
     * disk and with the player state. It returns whether any record changed, and onPostExecute
     * redraws the rows only then. startCacheSyncTask sets activity before execute, because
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604894 activity;

        final protected void onCancelled() {
        }

        protected final Object doInBackground(Object[] array) {
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;
            boolean updated = false;

            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;

                if (service != null) {
                    boolean isCurrentPlaylist = playlist.matches(service.getPlaylist());

                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so the current-item steps below are skipped for every row of this playlist.
                    currentItem = (isCurrentPlaylist) ?
                            service.getCurrentItem() : AudioItem.empty();

                    int i = 0;
                    // The loop checks isCancelled on each row, so cancel(true) from onStop or a
                    // new sync ends it early.
                    for (int count = playlist.size(); (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A record marked downloaded is unmarked when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued remote, non-live track is queued
                                // again on the service. Rows still marked playing or streaming
                                // that the service is not playing are set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                AudioCacheService audioCacheService;

                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (service.isPaused()) {
                                    audioCacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused: leave the status as is.
                                    continue;
                                }

                                audioCacheService.setStatus(url, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are reconciled; play
                    // states are left alone.
                    int i = 0;

                    for (int count = playlist.size(); (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    if (keepFiles && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepFiles && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean updated = ((Boolean) o).booleanValue();

            // A cancelled task or a pass with no change leaves the list untouched.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Play sends the playlist's current index, or 0 with no playlist, to the service. Previous and
     * next go through the service while it plays this playlist; otherwise they only move the local
     * cursor and redraw. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, with a toast each time.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio604894.this, audioService.getClass());

                        intent.putExtra("com.example.oumkaltoum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }

        }
    }

    /**
     * Sets up the player bar and the list, restores the saved dialog and status state, reads the
     * autoplay index from the launch intent, then picks the playlist source. If the manager is
     * idle, an expandable playlist is loaded through it and any other playlist is built from
     * resources. If the manager is busy, the flags are recomputed and the spinner is shown while
     * it expands.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio604894_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated layout keep the id from its own root.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconId == -1) {
            defaultIconId = AppNameHelper.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // A pending info fetch counts as restoring track info, so the playlist loads with no age
        // limit and the dialog can find its item.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // AutoPlayTrack asks for one track to start once the playlist and the service are both
            // present; -1 means none.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        if (!Audio604894_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604894_track_types,
                    R.array.Audio604894_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age 0 is passed while track info is being restored; otherwise a saved
                // list up to 24 hours old is accepted.
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // The four resource arrays give file, title, description and type per track, and
                // the persisted modes are applied before the playlist is built.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio604894/playlist_1044539_841869_604894";
                final Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio604894_track_files,
                                R.array.Audio604894_track_titles,
                                R.array.Audio604894_track_descriptions,
                                R.array.Audio604894_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio604894_track_types,
                                R.array.Audio604894_track_files);
            }

            if (Audio604894_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * -1 means no swatch colour, so the controls keep their background. The inactive colour passed
     * in becomes the active tint of the bar.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int inactiveColor) {
        int newToolbarColor = normalColor;

        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(inactiveColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio604894_activity_title);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared ParentChecker with the key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) for refreshPlaylistView,
     * plus the playlist's player state and current index, in this activity's private preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The preference file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.example.oumkaltoum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode name saved in preferences wins; valueOf throws for a name that is not a ShuffleMode
     * constant. The playlist, service and SEQUENTIAL fallbacks are reached only if no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode, with key "REPEAT_MODE" and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The list scroll is then
     * restored. A pending autoplay plays autoPlayTrackIndex, or track 0 on refreshPending, only
     * when the service is stopped or is paused on another playlist. With nothing pending, it
     * returns before refreshPending is reset.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604894));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // The row saved by savePlaybackPosition, or 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // The autoplay index is consumed whether or not it plays, so it fires at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (refreshPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Refresh playback starts at track 0 under the same service-state test as
                // autoplay.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so later comparisons see
     * it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the key, modes and activity class, then
     * asks it to expand from the resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent().setAction(
                "com.example.oumkaltoum.Audio604894.PlaylistManager.action.EXPAND").setClass(
                getApplicationContext(), Audio604894_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio604894/playlist_1044539_841869_604894";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio604894_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604894_track_files);

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604894_track_titles);

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604894_track_descriptions);

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604894_track_types);

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.FILENAME", "Audio604894_playlist.json");

        serviceIntent.putExtra(
                "com.example.oumkaltoum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshAnimation();
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Needs mounted external storage and a valid, non-live track; a ringtone also needs telephony.
     * The item, the playlist folder and the RingtoneManager type go to SetRingtoneService. Each
     * failure shows a toast naming the sound type.
     */
    private void setRingtone(int itemIndex, int setType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (setType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.oumkaltoum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.oumkaltoum.SetRingtoneService.RINGTONE_TYPE", setType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(setType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        int labelId;

        switch (setType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(labelId);
    }

    /**
     * On connect, the service is taken from the binder and the UI is refreshed, blinking if it is
     * paused on this playlist. A matching service list replaces the local one, so both share one
     * instance; a service with no list gets ours. Pending autoplay or refresh is then handled, the
     * indicators repainted and a cache sync started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    // Autoplay starts only when the service is stopped, or paused on a different
                    // playlist, so it does not interrupt what is playing.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // A refresh request plays track 0 without checking the player state.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            startCacheSyncTask();
        }

        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the service switches to the shared cache file, merges this screen's own cache
     * file into it, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio604894_cache.dat");
            startCacheSyncTask();
        }

        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Runs once the playlist and both services are here. A task still running is cancelled first,
     * as onStop does.
     */
    private void startCacheSyncTask() {
        if ((playlist != null) && (audioService != null) && (audioCacheService != null)) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The blink timer makes the current time flash while paused; stopping it also makes the time
     * visible again.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list matches the
     * local one; most player-bar actions depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean blinkState = false;
    /**
     * Each tick flips the time label between visible and invisible, using blinkState to alternate.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the seek bar and time each second by reposting itself while the service plays. It
     * stops once playback stops or seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormat.format(pos);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Binding state for the two services. serviceBound and serviceBindPending are reset together
     * in onStop, and cacheSyncTask holds the running sync, if any.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    // Hands the newly loaded playlist to the service, keeping the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // playlist is already the new list here. If the service holds a different list
                // that does not match it, the service keeps its list and nothing changes.
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();

                    // If the old list's current index does not point at the item the service is
                    // playing, that item is looked up in the new list, first as an item and then
                    // by URL. -1 leaves the new list's own index.
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's player state is copied, so the new list shows the same play, pause
                // or stop state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED adopts the new list with the stored modes, syncs it to
     * the service, redraws and saves it. NOT_LOADED starts an expansion. EXPANDED does the same as
     * LOADED without the save and stops the spinner. An expanding error also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, because afterwards
                // matches would compare the service's list against the new list rather than
                // the one it was started with.
                boolean restartService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604894_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateAllIndicators();
                    savePlaylist();

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Evaluated before the replacement, as in the LOADED branch above.
                boolean restartService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio604894_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateAllIndicators();

                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.oumkaltoum.Audio604894.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.oumkaltoum.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name.
                    PlaylistStatus expanderStatus = PlaylistStatus.valueOf(status);

                    switch (expanderStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.oumkaltoum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache index is loaded: its records are brought in line with the playlist.
            startCacheSyncTask();
        }
    }

    /**
     * Player broadcasts are ignored unless the service is playing this activity's playlist, so
     * another playlist's events do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.oumkaltoum.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.oumkaltoum.extra.STATE");
                intent.getIntExtra("com.example.oumkaltoum.extra.PLAYER_TYPE", 0);

                // valueOf needs a PlayerState constant name in the STATE extra; a missing or
                // unknown name throws.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Stopped:
                        clearPlaybackDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.oumkaltoum.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.oumkaltoum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.example.oumkaltoum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.oumkaltoum.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, new text blanks the
                // title instead, unless the title already shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.example.oumkaltoum.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.oumkaltoum.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.example.oumkaltoum.extra.ERROR_MESSAGE");

                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Finds the seek bar again if it was dropped, and resets the bar and the current time to zero.
     */
    private void clearPlaybackDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Track to play once the playlist and the service are ready; -1 means none, and it is set back
     * to -1 after use.
     */
    private int autoPlayTrackIndex = -1;

}
