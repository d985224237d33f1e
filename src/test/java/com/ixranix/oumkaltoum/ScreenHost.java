package com.ixranix.oumkaltoum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The host's part for the screen tests. Robolectric records the services a screen starts and
 * binds but runs none of them: the host creates the playback and cache services once, answers
 * the binds with their binders and hands each started service its intents (an IntentService gets
 * a new instance per intent, handled at once). Its MediaPlayer shadow plays any data source for
 * TRACK_MILLIS; every asset is the data source "asset", for the tags a test
 * registers. Background tasks run as they are started; the stand-in server answers the remote
 * URLs.
 */
final class ScreenHost {

    static final int TRACK_MILLIS = 10000;

    final Application app = RuntimeEnvironment.getApplication();

    private final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();

    private final List<ActivityController<? extends Activity>> screens =
            new ArrayList<ActivityController<? extends Activity>>();

    private int startId;

    ScreenHost() throws Exception {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        // The cache first: the playback service binds it as it is created.
        final AudioCacheService cacheService = service(AudioCacheService.class);
        bind(new Intent(app, AudioCacheService.class), cacheService);
        final AudioService audioService = service(AudioService.class);
        bind(new Intent("com.example.oumkaltoum.audio.action.START", null, app, AudioService.class), audioService);
        bind(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /** The one instance of the playback or the cache service. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type.getName(), service);
        }
        return type.cast(service.get());
    }

    /**
     * Closes the screens still open and the services, last created first: LocalBroadcastManager
     * outlives the test, and their receivers go with them.
     */
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        final List<ServiceController<? extends Service>> open =
                new ArrayList<ServiceController<? extends Service>>(services.values());
        Collections.reverse(open);
        for (ServiceController<? extends Service> service : open) {
            service.destroy();
        }
        StubServer.clearAnswers();
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the launcher, taps the screen's row and starts the screen it asks for. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        final MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        final ListView list = launcher.getListView();
        final String[] classes = app.getResources().getStringArray(R.array.launcher_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(screen.getName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        return start(screen, shadowOf(launcher).getNextStartedActivity());
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    /**
     * Runs what is due: the main looper's tasks, and each started service's intents, until none is
     * left.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists the bind intents too: the playback service's START and the
            // cache's plain intent only bind.
            final String action = intent.getAction();
            final String name = intent.getComponent().getClassName();
            if (action != null ? action.endsWith("audio.action.START") : name.equals(AudioCacheService.class.getName())) {
                continue;
            }
            try {
                final Class type = Class.forName(name);
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
                } else {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the player play on for the given time. */
    void play(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static RecyclerView.ViewHolder row(Activity screen, int position) {
        // Tall enough for every row.
        return layout(screen, 4000).findViewHolderForAdapterPosition(position);
    }

    /** Lays the screen's list out at the given height. */
    static RecyclerView layout(Activity screen, int height) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    void tapRow(Activity screen, int position) {
        row(screen, position).itemView.performClick();
        settle();
    }

    /**
     * Opens a row's context menu and picks the entry of the group; false when the menu has none.
     */
    boolean contextMenu(Activity screen, int position, int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }
}
