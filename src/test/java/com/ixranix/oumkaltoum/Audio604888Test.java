/*
 * Covers Audio604888's track-info dialog for the live stream and the context-menu actions that set
 * the ringtone, notification and alarm sounds. Setup plays row 2, the live track. The info tests
 * read the latest dialog's scroll view, where the server's status figures appear or are hidden.
 * The ringtone test walks through the write-settings grant and then the storage permission,
 * setting by hand the app-op mode and the permission result that a user would give.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.URL;

/** Audio604888 from the launcher: the live stream's info, and the ringtone settings. */
@RunWith(RobolectricTestRunner.class)
public class Audio604888Test {

    private ScreenHost host;
    private Audio604888 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = host.launch(Audio604888.class).get();
        host.tapRow(screen, 2);
        host.play(1000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Finds the info content inside the most recently shown dialog, so the dialog must already be
     * open.
     */
    private View trackInfo() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void liveStreamInfoShowsTheServersStatus() throws Exception {
        // A listener of the stand-in's stream
        final InputStream listener = new URL("http://127.0.0.1:18089/live").openStream();
        try {
            // Reading one byte makes the connection count as a listener, so the status reports at
            // least one. The finally block closes the stream once the info dialog has opened.
            listener.read();
            // Context-menu item 6 on row 2 opens the track info that the following lines read.
            assertTrue(host.contextMenu(screen, 2, 6));
        } finally {
            listener.close();
        }
        final View info = trackInfo();
        // When a status is read, the title view holds the title twice with a blank line between
        // them.
        assertEquals("Live tone\n\nLive tone", ScreenHost.text(info, R.id.title_text));
        // Splitting on newlines gives the online status at index 0, the total and unique listener
        // counts (both at least 1) at index 1, and the max listeners at index 3. Index 2 is not
        // checked.
        final String[] status = ScreenHost.text(info, R.id.shoutcast_text).split("\n");
        assertEquals(screen.getString(R.string.metadata_status_online), status[0]);
        assertTrue(status[1], status[1].matches("Listeners: [1-9]\\d* \\([1-9]\\d* unique\\)"));
        assertEquals(screen.getString(R.string.metadata_max_listeners, StubServer.MAX_LISTENERS), status[3]);
    }

    @Test
    public void anUnreadableStatusPageShowsTheTrackAlone() {
        // If the status page has no status line, the dialog falls back to the title alone, hides
        // the server figures and shows the description.
        StubServer.answer("/7.html", 200, "text/html", "<html><body>Not a status line</body></html>");
        assertTrue(host.contextMenu(screen, 2, 6));
        final View info = trackInfo();
        assertEquals("Live tone", ScreenHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package. The test uses it first to
     * refuse the grant, then to allow it.
     */
    private void allowWriteSettings(int mode) {
        final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissions() {
        // Storage is marked mounted and write-settings is refused, so the first request must pass
        // through both grants. No ringtone is set at this point.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // The write-settings screen first, then the storage permission.
        assertTrue(host.contextMenu(screen, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result comes back, as if the user had granted it on that
        // screen. The screen then asks for storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The shadow grants the permission before the result is delivered, so a permission check
        // agrees with the GRANTED array passed in.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Both granted: the others are set at once.
        assertTrue(host.contextMenu(screen, 0, 2));
        assertTrue(host.contextMenu(screen, 0, 3));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
