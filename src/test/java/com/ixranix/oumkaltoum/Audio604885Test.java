/*
 * Checks Audio604885's shuffle and repeat modes, set from the options menu and from the indicator
 * buttons, and its share action; setup leaves row 1 playing. The ActivityController is kept so the
 * first test can destroy the screen and launch it again. The new screen shows the modes still
 * checked, so they outlive the activity. The checked helper prepares the options menu before
 * reading an item, since the check marks are set during that step.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Audio604885 from the launcher: the play modes and sharing. */
@RunWith(RobolectricTestRunner.class)
public class Audio604885Test {

    private ScreenHost host;
    private ActivityController<Audio604885> controller;
    private Audio604885 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = host.launch(Audio604885.class);
        screen = controller.get();
        service = host.service(AudioService.class);
        host.tapRow(screen, 1);
        host.play(1000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private boolean checked(int id) {
        final Menu menu = shadowOf(screen).getOptionsMenu();
        // Calling onPrepareOptionsMenu first makes the check marks follow the service's current
        // modes, not the ones the menu held when it was built.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void playModesFromTheMenuAndTheIndicatorsAreKeptAcrossARestart() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A full teardown and a fresh launch mean the new screen can only learn the modes from
        // something that outlives the activity.
        controller.pause().stop().destroy();
        controller = host.launch(Audio604885.class);
        screen = controller.get();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));

        // A tap on the shuffle indicator turns SHUFFLE off, shows a toast and moves the menu check
        // to shuffle_mode_off.
        ScreenHost.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_off));
        // The repeat indicator cycles through the modes. From ALL_TRACKS one tap turns repeat off
        // and a second gives ONE_TRACK, and each step is announced by a toast.
        ScreenHost.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        ScreenHost.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void sharesTheTrackPlaying() {
        shadowOf(screen).clickMenuItem(R.id.share);
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the formatted listening_to string with the playing title, then a
        // space and the track's URL on the local server.
        assertEquals(screen.getString(R.string.listening_to, "Remote tone A") + " http://127.0.0.1:18089/tracks/tone_a.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
