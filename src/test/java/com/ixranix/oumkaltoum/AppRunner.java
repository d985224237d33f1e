package com.ixranix.oumkaltoum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README), not a test of the suite: starts the launcher, or the screen
 * named by -Dscreen=Audio6048xx, in Robolectric and prints the texts its screen shows. It starts
 * the stand-in server (StubServer) that the remote tracks come from.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        StubServer.start();
        final String screen = System.getProperty("screen", "");
        final Class<? extends Activity> type = screen.isEmpty() ? MainActivity.class
                : Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // The host runs the services the screens start and bind, and the stand-in server.
        final Activity activity = new ScreenHost().start(type, null).get();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
