/*
 * Drives Audio604883's player controls and checks AudioService's state and the screen's views
 * after each step. Setup taps the first row and runs three seconds of playback, so every test
 * starts with "Asset tone" playing. The tests then pause, resume, stop, skip and drag the seek
 * bar. Each click is followed by host.play or host.settle before any state is read, so the work it
 * queued has run first.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio604883 from the launcher: the player controls. */
@RunWith(RobolectricTestRunner.class)
public class Audio604883Test {

    private ScreenHost host;
    private Audio604883 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audio604883.class).get();
        service = host.service(AudioService.class);
        // Row 0 is the track the later assertions expect to see by the title "Asset tone".
        host.tapRow(screen, 0);
        host.play(3000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void pausesResumesAndStops() {
        ScreenHost.click(screen, R.id.pause);
        host.play(2000);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // The position stays at 3 s: 3000 ms were played before the pause, and the 2000 ms run
        // while paused do not advance it. Integer division drops the leftover milliseconds.
        assertEquals(3, service.getPosition() / 1000);

        ScreenHost.click(screen, R.id.play);
        host.play(1000);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Asset tone", ScreenHost.text(screen, R.id.track_title));
        // Resume continues from 3 s, so one more second reads 0:04 rather than starting again at
        // 0:00.
        assertEquals("0:04", ScreenHost.text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // Stop lives in the options menu rather than on a button, so it is reached through the
        // shadow's clickMenuItem.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping hides row 0's playing marker with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, ScreenHost.row(screen, 0).itemView.findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        ScreenHost.click(screen, R.id.next);
        host.play(1000);
        assertEquals("Remote tone A", ScreenHost.text(screen, R.id.track_title));
        // Checking the playlist index shows that next moved the service itself, not just the title
        // on screen.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, ScreenHost.row(screen, 1).itemView.findViewById(R.id.row_state).getVisibility());

        ScreenHost.click(screen, R.id.prev);
        host.play(1000);
        assertEquals("Asset tone", ScreenHost.text(screen, R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void seekBarDragSeeks() {
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A drag of the thumb, as the user makes it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        host.settle();
        // Progress 7000 becomes a position of 7000 ms, which reads 7 s and 0:07. One more played
        // second gives 0:08, so playback carries on from the seek point.
        assertEquals(7, service.getPosition() / 1000);
        assertEquals("0:07", ScreenHost.text(screen, R.id.time_current));
        host.play(1000);
        assertEquals("0:08", ScreenHost.text(screen, R.id.time_current));
    }
}
