package com.ixranix.oumkaltoum;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the playlist screens: sets the screen's content view, installs the toolbar with Up
 * to the parent screen, and hands the screen its toolbar colours once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to. Each screen shares one instance, which
     * keeps the answer once found.
     */
    public static class ParentChecker {

        private Boolean reachable;

        // The theme name does not change the answer.
        public boolean isReachable(final AndromoActivity activity, final String themeName) {
            if (reachable == null) {
                reachable = findParentClassName(activity) != null;
            }
            return reachable;
        }
    }

    // The first of the screen's parent class names that exists in the app, or null.
    private static String findParentClassName(final AndromoActivity activity) {
        final String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (final String name : names) {
                try {
                    Class.forName(name);
                    return name;
                } catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen is created and its controls exist: -1 gives them the theme's colours.
        onToolbarSwatchReady(-1, -1);
        // The ads load again once the window shows.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up starts the parent screen and closes this one.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, findParentClassName(this))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Called by the screens once they have inflated their menu; the menu is shown as it is.
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    // The screens load their ads here; the base has none of its own.
    public void onDelayedAdLoad() {
    }

    // Sets the screen's layout; called in onCreate right after super.onCreate.
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    // The fully qualified class names of the screens that Up may go to.
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Gives the toolbar's colours: the bar background and the colour of the controls on it. -1
     * keeps the background and takes the controls' colour from the theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);
}
