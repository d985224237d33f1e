/*
 * Opens MainActivity and checks that its list shows the twelve screen titles, first to last, and
 * that tapping a row starts the matching screen's activity.
 */
package com.ixranix.oumkaltoum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryScreenAndOpensTheTappedOne() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView list = activity.getListView();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio604881_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Audio604897_activity_title), list.getAdapter().getItem(11));

        // Position 3 is the fourth row, whose screen is the one named in the assertion below.
        shadowOf(list).performItemClick(3);
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ixranix.oumkaltoum.Audio604888", next.getComponent().getClassName());
    }
}
