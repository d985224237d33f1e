package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screens 891, 893, 894, 895 and 897, opened from the launcher, with the real services behind
 * them and the stand-in server for remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId;
    private AudioService audio;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // The host's part: every track the player opens lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // The screens and AudioService bind the cache service; the screens bind AudioService with
        // its START intent, or with PLAY, which they also start it with.
        final Intent cacheIntent = new Intent(app, AudioCacheService.class);
        bind(cacheIntent, service(AudioCacheService.class));
        audio = service(AudioService.class);
        final Intent startIntent = new Intent("com.example.oumkaltoum.audio.action.START", null, app, AudioService.class);
        bind(startIntent, audio);
        bind(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio);
        bindOnly.add(new Intent.FilterComparison(cacheIntent));
        bindOnly.add(new Intent.FilterComparison(startIntent));
    }

    /**
     * LocalBroadcastManager outlives the test, so the screens and services go, with their
     * receivers.
     */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        StubServer.clearAnswers();
    }

    private <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    // Robolectric lists bind intents with the started ones; these are only ever bound.
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<Intent.FilterComparison>();

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Runs the main looper and hands every service the app started its intent, until all is done. */
    private void pump() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && !bindOnly.contains(new Intent.FilterComparison(intent))) {
                final Class<? extends Service> type;
                try {
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // An IntentService does its one job here and ends, as it would on its own thread.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } else {
                    service(type);
                    services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
                }
            }
        } while (intent != null);
    }

    /** Pumps until the condition holds, for work on other threads. */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            pump();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    /** Opens the screen from the launcher. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        final int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes)).indexOf(screen.getName());
        shadowOf(launcher.getListView()).performItemClick(row);
        return start(screen, shadowOf(launcher).getNextStartedActivity());
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        pump();
        return controller;
    }

    private static RecyclerView layout(Activity screen, int height) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private static View row(Activity screen, int position) {
        return layout(screen, 800).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu and picks its item of the group. */
    private void contextItem(Activity screen, int position, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    /** The options menu as the toolbar shows it, prepared by the screen. */
    private static Menu optionsMenu(Activity screen) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String dialogText(int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.example.oumkaltoum.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithItsTracksTitleAndUpAndPlaysARow() throws Exception {
        final Audio604891 screen = open(Audio604891.class).get();
        assertEquals(screen.getString(R.string.Audio604891_activity_title), screen.getTitle());
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Live tone", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText());

        row(screen, 1).performClick();
        pump();
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals("Remote tone A", audio.getCurrentItem().title);
        assertEquals("Remote tone A", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Up goes back to the launcher.
        menu(screen, android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pausesResumesAndStops() {
        final Audio604891 screen = open(Audio604891.class).get();
        row(screen, 0).performClick();
        pump();
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals("Asset tone", audio.getCurrentItem().title);
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsByThePlayButtonThenNextAndPrevious() {
        final Audio604893 screen = open(Audio604893.class).get();
        click(screen, R.id.play);
        assertEquals("Asset tone", audio.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("Remote tone A", audio.getCurrentItem().title);
        assertEquals("Remote tone A", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Asset tone", audio.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
    }

    @Test
    public void refreshFetchesTheExpandablePlaylistAgain() {
        final Audio604893 screen = open(Audio604893.class).get();
        // The remote playlist file's tracks take the place of its entry.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Remote tone B", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText());

        StubServer.answer("/playlists/more.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Remote tone C\n../tracks/tone_c.wav\n");
        menu(screen, R.id.refresh);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote tone C", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void seeksWhereTheBarIsDragged() {
        final Audio604894 screen = open(Audio604894.class).get();
        row(screen, 1).performClick();
        pump();
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        pump();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptInSettings() {
        final ActivityController<Audio604894> controller = open(Audio604894.class);
        final Audio604894 screen = controller.get();
        row(screen, 0).performClick();
        pump();
        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", settings().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The indicator goes on from ALL_TRACKS to OFF.
        click(screen, R.id.indicator_repeat);
        assertEquals("OFF", settings().getString("REPEAT_MODE", null));
        menu(screen, R.id.shuffle_mode_off);
        menu(screen, R.id.repeat_mode_single);
        controller.pause().stop().destroy();

        // A screen opened later shows the modes kept in the settings.
        final Menu menu = optionsMenu(open(Audio604897.class).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        // The host's part: the asset's descriptor carries these tags.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Umm Kulthum");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Enta Omri");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1964");
        final Audio604891 screen = open(Audio604891.class).get();
        contextItem(screen, 0, 6);
        awaitDialog();
        assertEquals("Asset tone", dialogText(R.id.title_text));
        assertEquals("Umm Kulthum", dialogText(R.id.artist_text));
        assertEquals("Enta Omri", dialogText(R.id.album_text));
        assertEquals("1964", dialogText(R.id.year_text));
    }

    @Test
    public void showsTheLiveStreamsFiguresAndRemembersAnUnreadableStatusPage() throws Exception {
        final Audio604895 screen = open(Audio604895.class).get();
        // One listener on the stand-in's live stream.
        final InputStream listener = new URL("http://127.0.0.1:18089/live").openStream();
        try {
            listener.read(new byte[44]);
            contextItem(screen, 2, 6);
            awaitDialog();
            assertEquals("Live tone\n\nLive tone", dialogText(R.id.title_text));
            final String figures = dialogText(R.id.shoutcast_text);
            assertTrue(figures, figures.startsWith("Status: online\nListeners: 1 (1 unique)\n"));
            assertTrue(figures, figures.endsWith("Max listeners: 32\nBitrate: 64 kbps"));
        } finally {
            listener.close();
        }

        // An unreadable status page (-1) is remembered: the stream's info shows without figures,
        // and is not fetched again. (Robolectric prepares a managed dialog only when it creates
        // it, so each round removes the dialog, as its OK button would close it.)
        StubServer.answer("/7.html", 200, "text/html", "<html><body>no status here</body></html>");
        try {
            screen.removeDialog(2);
            contextItem(screen, 2, 6);
            awaitDialog();
        } finally {
            StubServer.clearAnswers();
        }
        assertEquals("Live tone", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        screen.removeDialog(2);
        contextItem(screen, 2, 6);
        awaitDialog();
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    /** Waits for the track info dialog to show. */
    private void awaitDialog() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void setsTheAlarmSoundAfterAskingForBothPermissions() {
        final List<String> results = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // The app may not change system settings until the user allows it on the settings page.
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Audio604895 screen = open(Audio604895.class).get();
        contextItem(screen, 0, 3);

        // First the page that lets the app change system settings.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        final Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, null);
        pump();

        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        assertEquals(Arrays.asList("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET"), results);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesTheTrackPlaying() {
        final Audio604897 screen = open(Audio604897.class).get();
        row(screen, 1).performClick();
        pump();
        menu(screen, R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone A http://127.0.0.1:18089/tracks/tone_a.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysFromTheCacheAndDeletes() throws Exception {
        final Audio604897 screen = open(Audio604897.class).get();
        final AudioCacheService cache = service(AudioCacheService.class);
        final String url = "http://127.0.0.1:18089/tracks/tone_a.wav";
        contextItem(screen, 1, Audio604897.DOWNLOAD);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getItem(url).state == CacheItem.CacheState.DOWNLOADED;
            }
        });
        final File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        row(screen, 1).performClick();
        pump();
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals(false, audio.isStreaming());

        menu(screen, R.id.stop);
        contextItem(screen, 1, Audio604897.DELETE_PHYSICAL_FILE);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists();
            }
        });
    }

    @Test
    public void goesToTheCurrentTrack() {
        final Audio604897 screen = open(Audio604897.class).get();
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(screen, 2).performClick();
        pump();
        // A list one row high shows the current track after the jump.
        final RecyclerView list = layout(screen, 1);
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        layout(screen, 1);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTheTrackAndItsInfoAcrossRotation() throws Exception {
        final ActivityController<Audio604897> controller = open(Audio604897.class);
        row(controller.get(), 1).performClick();
        pump();
        contextItem(controller.get(), 0, 6);
        awaitDialog();

        controller.recreate();
        pump();
        final Audio604897 screen = controller.get();
        // The framework shows the dialog again from the restored state; Robolectric's activity
        // leaves that to the host.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals("Remote tone A", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Asset tone", dialogText(R.id.title_text));
        assertEquals("A short placeholder tone from the app assets", dialogText(R.id.description_text));
    }

    @Test
    public void thePlaybackNotificationReopensTheScreen() {
        final ActivityController<Audio604895> first = open(Audio604895.class);
        row(first.get(), 0).performClick();
        pump();
        first.pause().stop().destroy();

        final Notification notification = shadowOf(audio).getLastForegroundNotification();
        final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio604895.class.getName(), intent.getComponent().getClassName());
        final Audio604895 screen = start(Audio604895.class, intent).get();
        assertEquals("Asset tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void anExpandablePlaylistSavedWithinADayIsLoadedNotFetchedAgain() {
        open(Audio604893.class).pause().stop().destroy();
        pump();
        StubServer.answer("/playlists/more.m3u", 404, "text/plain", "");
        final Audio604893 screen = open(Audio604893.class).get();
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void autoPlayOfALoadedPlaylistStartsOnlyAStoppedService() {
        // Screen 893's list arrives after the service is bound, from its manager.
        start(Audio604893.class, new Intent(app, Audio604893.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Remote tone A", audio.getCurrentItem().title);

        final Audio604894 other = open(Audio604894.class).get();
        row(other, 2).performClick();
        pump();
        start(Audio604893.class, new Intent(app, Audio604893.class).putExtra("AutoPlayTrack", 0));
        assertEquals("Live tone", audio.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
    }
}
