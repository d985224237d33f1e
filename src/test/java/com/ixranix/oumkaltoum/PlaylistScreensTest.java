/*
 * Opens screens 891, 893, 894, 895 and 897 through ScreenHost, which launches activities with the
 * real AudioService and AudioCacheService behind them and runs pending work in settle(). The
 * private helpers wrap row taps, view clicks, menu items and context menu items; each helper that
 * changes state settles before returning, so the assertions see the service's and the screen's
 * response. Tests check the player state, visible views, dialogs, the shared preferences that keep
 * the shuffle and repeat modes, and the broadcasts and activity intents a screen sends. Remote
 * tracks and playlist files come from StubServer, whose answers some tests change for a path.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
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

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of screens 891, 893, 894, 895 and 897, each opened from the launcher, with the real
 * services behind them (ScreenHost) and the stand-in server for the remote tracks; then the rules
 * where these screens differ.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    /**
     * A new host each test, closed in tearDown, so screens, services and files do not carry from
     * one test to the next.
     */
    private ScreenHost host;
    private AudioService audio;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        // The same AudioService instance the screens bind to, so the tests read its state
        // directly.
        audio = host.service(AudioService.class);
        app = host.app;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns the activity of the launched controller, for tests that need no further lifecycle
     * steps.
     */
    private <T extends Activity> T open(Class<T> screen) {
        return host.launch(screen).get();
    }

    /**
     * The row's whole item view, so its child views can be looked up by id.
     */
    private static View row(Activity screen, int position) {
        return ScreenHost.row(screen, position).itemView;
    }

    private void tap(Activity screen, int position) {
        host.tapRow(screen, position);
    }

    /**
     * Settles after the click so the service command and the screen's update have run before the
     * caller asserts.
     */
    private void click(Activity screen, int id) {
        ScreenHost.click(screen, id);
        host.settle();
    }

    private void menu(Activity screen, int id) {
        // Goes through the shadow's clickMenuItem, which reaches the screen's item handler the way
        // a tap on the menu item would.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void contextItem(Activity screen, int position, int group) {
        // Fails the test when the screen does not handle the chosen item; with group 6 it opens
        // the track info dialog, as the tests that read that dialog show.
        assertTrue(host.contextMenu(screen, position, group));
    }

    private static String text(Activity screen, int id) {
        return ScreenHost.text(screen, id);
    }

    /** The options menu as the toolbar shows it, prepared by the screen. */
    private static Menu optionsMenu(Activity screen) {
        // Invalidated and idled so the screen's prepare step sets the checked states before the
        // toolbar menu is read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** A text of the track info dialog, null when its view is hidden. */
    private static String dialogText(int id) {
        // Also checks that the latest dialog is a showing AlertDialog, so text from a closed or
        // other dialog is never read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden views give null, which lets tests assert that a section such as the stream
        // figures is not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private SharedPreferences settings() {
        // The preference file the screens write the shuffle and repeat modes to and read them back
        // from.
        return app.getSharedPreferences("com.example.oumkaltoum.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithItsTracksTitleAndUpAndPlaysARow() {
        final Audio604891 screen = open(Audio604891.class);
        assertEquals(screen.getString(R.string.Audio604891_activity_title), screen.getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 2 is the third track, the live stream.
        assertEquals("Live tone", ScreenHost.text(row(screen, 2), R.id.row_title));

        // Tapping row 1 plays the second track, and the screen's title and play controls follow
        // the service.
        tap(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals("Remote tone A", audio.getCurrentItem().title);
        assertEquals("Remote tone A", text(screen, R.id.track_title));
        // While playing, the pause button is the one shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Up goes back to the launcher.
        menu(screen, android.R.id.home);
        // Up starts the launcher screen and finishes this one rather than only going back.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pausesResumesAndStops() {
        final Audio604891 screen = open(Audio604891.class);
        tap(screen, 0);
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audio.getPlayerState());
        // After a pause the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Play after pause resumes the same track; it does not restart at another one.
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals("Asset tone", audio.getCurrentItem().title);
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        // Stop from the menu also leaves the play button shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsByThePlayButtonThenNextAndPrevious() {
        final Audio604893 screen = open(Audio604893.class);
        // The play button with nothing selected starts the first track.
        click(screen, R.id.play);
        assertEquals("Asset tone", audio.getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("Remote tone A", audio.getCurrentItem().title);
        assertEquals("Remote tone A", text(screen, R.id.track_title));
        // Previous goes back one track, and playback keeps going.
        click(screen, R.id.prev);
        assertEquals("Asset tone", audio.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
    }

    @Test
    public void refreshFetchesTheExpandablePlaylistAgain() {
        final Audio604893 screen = open(Audio604893.class);
        // The remote playlist file's tracks take the place of its entry.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Six rows: the fixed tracks plus the three entries of the fetched playlist file, which
        // take the place of its own row.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Remote tone B", ScreenHost.text(row(screen, 3), R.id.row_title));

        // The new file has one entry instead of three, so after the refresh 6 rows become 4 and
        // row 3 holds the new track.
        StubServer.answer("/playlists/more.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Remote tone C\n../tracks/tone_c.wav\n");
        menu(screen, R.id.refresh);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote tone C", ScreenHost.text(row(screen, 3), R.id.row_title));
    }

    @Test
    public void seeksWhereTheBarIsDragged() {
        final Audio604894 screen = open(Audio604894.class);
        tap(screen, 1);
        final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, so progress values are positions.
        assertEquals(ScreenHost.TRACK_MILLIS, bar.getMax());
        // fromUser is true, so the screen treats it as a drag and seeks; 5000 ms is shown as 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        host.settle();
        assertEquals(5000, audio.getPosition());
        assertEquals("0:05", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptInSettings() {
        final ActivityController<Audio604894> controller = host.launch(Audio604894.class);
        final Audio604894 screen = controller.get();
        tap(screen, 0);
        // The shuffle indicator stores SHUFFLE and passes the mode to the service at once.
        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // The repeat menu item does the same for ALL_TRACKS.
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", settings().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The indicator goes on from ALL_TRACKS to OFF.
        click(screen, R.id.indicator_repeat);
        assertEquals("OFF", settings().getString("REPEAT_MODE", null));
        // The last choices, off and single, are the values a later screen must show.
        menu(screen, R.id.shuffle_mode_off);
        menu(screen, R.id.repeat_mode_single);
        // The first screen is destroyed before the next opens, so the later screen can only learn
        // the modes from the settings.
        controller.pause().stop().destroy();

        // A screen opened later shows the modes kept in the settings.
        final Menu menu = optionsMenu(open(Audio604897.class));
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void theTrackInfoShowsTheTagsOfAFile() {
        // The tags are keyed by the data source string the info dialog's retriever is given for
        // the asset track, so each screen's row 0 shows them.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Umm Kulthum");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1964");
        // The same dialog is checked on each of these screens, opened for row 0 with group 6.
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(Audio604891.class, Audio604895.class,
                Audio604893.class, Audio604894.class, Audio604897.class)) {
            contextItem(open(type), 0, 6);
            assertEquals("Asset tone", dialogText(R.id.title_text));
            assertEquals("Umm Kulthum", dialogText(R.id.artist_text));
            assertEquals("1964", dialogText(R.id.year_text));
            assertEquals("A short placeholder tone from the app assets", dialogText(R.id.description_text));
        }
    }

    @Test
    public void showsTheLiveStreamsFiguresAndRemembersAnUnreadableStatusPage() throws Exception {
        final Audio604895 screen = open(Audio604895.class);
        // One listener on the stand-in's live stream.
        final InputStream listener = new URL("http://127.0.0.1:18089/live").openStream();
        try {
            listener.read(new byte[44]);
            contextItem(screen, 2, 6);
            // For the live stream the title section holds two parts, separated by a blank line.
            assertEquals("Live tone\n\nLive tone", dialogText(R.id.title_text));
            final String figures = dialogText(R.id.shoutcast_text);
            // Only the start and end of the figures are fixed; the lines in between are not
            // checked.
            assertTrue(figures, figures.startsWith("Status: online\nListeners: 1 (1 unique)\n"));
            assertTrue(figures, figures.endsWith("Max listeners: 32\nBitrate: 64 kbps"));
        } finally {
            listener.close();
        }

        // An unreadable status page (-1) is remembered: the stream's info shows without figures,
        // and is not fetched again. (Robolectric prepares a managed dialog only when it creates
        // it, so each round removes the dialog, as its OK button would close it.)
        StubServer.answer("/7.html", 200, "text/html", "<html><body>no status here</body></html>");
        // Dialog id 2 is the track info dialog, the same id the rotation test shows again.
        screen.removeDialog(2);
        contextItem(screen, 2, 6);
        assertEquals("Live tone", dialogText(R.id.title_text));
        // The figures section is hidden when the status page could not be read.
        assertEquals(null, dialogText(R.id.shoutcast_text));
        // Once the page answers normally again, the figures still stay hidden: the unreadable
        // result was kept for this stream.
        StubServer.clearAnswers();
        screen.removeDialog(2);
        contextItem(screen, 2, 6);
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setsTheAlarmSoundAfterAskingForBothPermissions() {
        final List<String> results = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.example.oumkaltoum.SetRingtoneService.ERROR");
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The app may not change system settings until the user allows it on the settings page.
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED makes the app lack the right to change system settings, so the screen has
        // to send the user to the settings page first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // A mounted external storage lets the flow go on to the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Audio604895 screen = open(Audio604895.class);
        // Group 3 on row 0 starts setting the asset track as the alarm sound.
        contextItem(screen, 0, 3);

        // First the page that lets the app change system settings.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        final Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        // The right is granted before the result arrives, as it would be after the user allowed
        // it, so the flow moves on.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(page, Activity.RESULT_OK, null);
        host.settle();

        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is passed to the screen by hand, with the same request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Unregistered before asserting, so later broadcasts cannot reach this list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one broadcast, RINGTONE_SET, and no ERROR.
        assertEquals(Arrays.asList("com.example.oumkaltoum.SetRingtoneService.RINGTONE_SET"), results);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesTheTrackPlaying() {
        final Audio604897 screen = open(Audio604897.class);
        tap(screen, 1);
        menu(screen, R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title of the track playing, then its url.
        assertEquals("Listening to Remote tone A http://127.0.0.1:18089/tracks/tone_a.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsPlaysFromTheCacheAndDeletes() {
        final Audio604897 screen = open(Audio604897.class);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String url = "http://127.0.0.1:18089/tracks/tone_a.wav";
        // The download runs during the helper's settle, so the cache item is already DOWNLOADED
        // when it returns.
        contextItem(screen, 1, Audio604897.DOWNLOAD);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        final File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        tap(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        // With the file in the cache, the track plays from it; isStreaming is false.
        assertEquals(false, audio.isStreaming());

        // Stopped before deleting, so the player no longer plays the file being removed.
        menu(screen, R.id.stop);
        contextItem(screen, 1, Audio604897.DELETE_PHYSICAL_FILE);
        // The delete item removes the downloaded file from storage.
        assertEquals(false, file.exists());
    }

    @Test
    public void goesToTheCurrentTrack() {
        final Audio604897 screen = open(Audio604897.class);
        menu(screen, R.id.goto_current_track);
        // With nothing playing, the jump shows a toast instead of scrolling.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(screen, 2);
        // A list one row high shows the current track after the jump.
        final RecyclerView list = ScreenHost.layout(screen, 1);
        // The earlier toast is cleared so the final check sees only what this jump does.
        ShadowToast.reset();
        // Not settled, unlike the menu helper; the layout call that follows lays out the list so
        // the scroll takes effect.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        ScreenHost.layout(screen, 1);
        // The current track, row 2, is now the first visible row, and no toast was shown.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTheTrackAndItsInfoAcrossRotation() {
        final ActivityController<Audio604897> controller = host.launch(Audio604897.class);
        tap(controller.get(), 1);
        // The info dialog is opened before recreating, so its flag must survive the saved state.
        contextItem(controller.get(), 0, 6);

        // Recreating builds a new activity instance, so the screen is fetched again from the
        // controller.
        controller.recreate();
        host.settle();
        final Audio604897 screen = controller.get();
        // The framework shows the dialog again from the restored state; Robolectric's activity
        // leaves that to the host.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        // The track title and pause button come from the service, which kept playing across the
        // recreate.
        assertEquals("Remote tone A", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Asset tone", dialogText(R.id.title_text));
        assertEquals("A short placeholder tone from the app assets", dialogText(R.id.description_text));
    }

    @Test
    public void thePlaybackNotificationReopensTheScreen() {
        final ActivityController<Audio604895> first = host.launch(Audio604895.class);
        tap(first.get(), 0);
        // The screen is gone, but the service keeps its foreground notification.
        first.pause().stop().destroy();

        final Notification notification = shadowOf(audio).getLastForegroundNotification();
        // The notification's content intent names the screen that started playback.
        final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio604895.class.getName(), intent.getComponent().getClassName());
        // Starting the screen from that intent restores the current track and the playing
        // controls.
        final Audio604895 screen = host.start(Audio604895.class, intent).get();
        assertEquals("Asset tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void anExpandablePlaylistSavedWithinADayIsLoadedNotFetchedAgain() {
        // The first visit fetches the playlist file and saves the expanded list.
        host.launch(Audio604893.class).pause().stop().destroy();
        host.settle();
        // Further fetches of the file now fail, so six rows can come only from the saved list.
        StubServer.answer("/playlists/more.m3u", 404, "text/plain", "");
        final Audio604893 screen = open(Audio604893.class);
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void autoPlayOfALoadedPlaylistStartsOnlyAStoppedService() {
        // Screen 893's list arrives after the service is bound, from its manager.
        host.start(Audio604893.class, new Intent(app, Audio604893.class).putExtra("AutoPlayTrack", 1));
        // The service was stopped, so the auto play extra starts track 1.
        assertEquals("Remote tone A", audio.getCurrentItem().title);

        // Another screen now plays its row 2, the live stream.
        tap(open(Audio604894.class), 2);
        host.start(Audio604893.class, new Intent(app, Audio604893.class).putExtra("AutoPlayTrack", 0));
        // The service is already playing, so the extra is ignored and the live stream keeps
        // playing.
        assertEquals("Live tone", audio.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
    }

    @Test
    public void autoPlayAtBindingStartsOnlyAStoppedService() {
        // Screen 895's list is built before the service connects.
        host.start(Audio604895.class, new Intent(app, Audio604895.class).putExtra("AutoPlayTrack", 1));
        // Screen 895's list exists before the service binds, so here auto play takes the path
        // where the track is started at binding.
        assertEquals("Remote tone A", audio.getCurrentItem().title);

        tap(open(Audio604894.class), 2);
        host.start(Audio604895.class, new Intent(app, Audio604895.class).putExtra("AutoPlayTrack", 0));
        // As with 893, a playing service is not switched to the requested track.
        assertEquals("Live tone", audio.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
    }
}
