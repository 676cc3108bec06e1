package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's host under Robolectric: starts screens the way the launcher and the app do. */
final class Host
{
    /** The length the host gives every clip, stream or file that a MediaPlayer plays. */
    static final int CLIP_MILLISECS = 2000;
    /** The application whose services run below; a new test brings a new one. */
    private static Application servicesOwner;
    /** The running instance of each service class, by class name. */
    private static final Map<String, Service> services = new LinkedHashMap<>();
    /** Where the app's AsyncTasks wait for runServices. */
    private static PausedExecutorService asyncTasks;
    /**
     * Shared by all services and never reset, so each onStartCommand gets a larger id than any
     * before it.
     */
    private static int startId;
    /** The stand-in server while a test of an audio screen runs. */
    private static HttpServer standIn;
    /** While set, the stand-in server answers the feed (podcast.xml) with 404: a feed that can't be read. */
    static volatile boolean feedFails;
    /** When set, the stand-in server counts it down on each request, then takes a second to answer. */
    static volatile CountDownLatch slowAnswer;

    /**
     * Holds only static helpers; never made.
     */
    private Host()
    {
    }

    /** Forgets the services of an earlier test's application, and gives the MediaPlayers their media. */
    private static void hostServices()
    {
        // Robolectric gives each test a new Application, so a different one means a new test. Its
        // services, AsyncTasks and media set-up are made fresh, so that no instance from an
        // earlier test is reused.
        if (servicesOwner != RuntimeEnvironment.getApplication()) {
            servicesOwner = RuntimeEnvironment.getApplication();
            services.clear();
            asyncTasks = new PausedExecutorService();
            // The app's AsyncTasks queue here instead of running at once; runServices runs them.
            ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
            // The host decodes no audio: each MediaPlayer's source is a clip that is prepared at once.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLISECS, 0));
        }
    }

    /** The running instance of the service class, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls)
    {
        hostServices();
        // One instance per class for the test, so onCreate runs once, on first use.
        return (T) services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create().get());
    }

    /** The running instance of the service that the intent names. */
    @SuppressWarnings("unchecked")
    private static Service service(Intent intent)
    {
        try {
            // Only explicit intents can be hosted: the class comes from the intent's component.
            return service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the app started a service that is not in the build: " + intent, e);
        }
    }

    /**
     * Does the host's part for the services until nothing is left: hands each intent that the app
     * started (startService, startForegroundService, a sent PendingIntent) to onStartCommand of its
     * service's running instance, waits for the IntentServices' workers, runs the AsyncTasks
     * started since the services were first hosted, and idles the main looper, so local
     * broadcasts arrive.
     */
    static void runServices()
    {
        hostServices();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // A pass can start more services or queue more tasks (a task's result may start a
        // service), so passes repeat until neither is left.
        do {
            for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                // Flags 0: a first delivery, not a redelivery or a retry.
                service(intent).onStartCommand(intent, 0, ++startId);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // An IntentService's onStartCommand only posts the intent to its own worker
                    // looper; idling that looper runs onHandleIntent. This reads the platform
                    // class's private field by its name.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            asyncTasks.runAll();
            // Idled after the tasks because their results and local broadcasts are posted to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
        } while (application.peekNextStartedService() != null || asyncTasks.hasQueuedTasks());
    }

    /**
     * Makes the app's bindService(intent, connection, flags) hand the connection the binder that
     * the running instance of the intent's service gives for the intent (onBind). Call it before
     * the app binds; the connection is told once the main looper idles.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T serveBind(Intent intent)
    {
        Service service = service(intent);
        // This must be registered before the app calls bindService; the binder is taken from
        // onBind now, not at bind time.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return (T) service;
    }

    /** Starts the launcher activity from the manifest's launch intent. */
    static ActivityController<? extends Activity> launch()
    {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Starts the activity that the intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent)
    {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Runs what start-up posted to the main looper before the test looks at the screen.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked to start last. */
    static ActivityController<? extends Activity> startNext(Activity from)
    {
        // Each call takes the started intent off the queue, so a second call gives the one started
        // after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return start(next);
    }

    /** The texts of the shown text views under the view, in layout order. */
    static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its children are not walked.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Depth first: a view's own text comes before its children's; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The host's part for a test of an audio screen, as a rule: the device's shared storage, where
     * sounds and downloads go, is mounted; the screens of earlier tests, which still listen to
     * local broadcasts, are forgotten; and stubs/server is served at http://localhost:8080/, where
     * the screens' feed and remote files are, for the whole test, so that their lists are the same
     * on every run. Another run on this machine may hold the port: it waits for it. After the test
     * the server stops and the cache's maps, which live in a static, are cleared.
     */
    static TestRule audioScreens()
    {
        return new ExternalResource()
        {
            @Override
            protected void before() throws Throwable
            {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                // Clearing the singleton makes getInstance build a new LocalBroadcastManager,
                // dropping the receivers that earlier tests' screens registered.
                ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
                serveStandIn();
            }

            @Override
            protected void after()
            {
                // 0: stops at once, without waiting for exchanges in progress.
                standIn.stop(0);
                standIn = null;
                feedFails = false;
                slowAnswer = null;
                // Passing null clears the cache held under audio_cache.dat, so the next test
                // starts with an empty cache.
                AudioCacheService.putCache("audio_cache.dat", null);
            }
        };
    }

    /** Serves stubs/server at http://localhost:8080/, waiting up to ten minutes while another process holds the port. */
    private static void serveStandIn() throws Exception
    {
        // Tries every 100 ms until bound; 600000 ms is the ten minutes before it gives up.
        for (long giveUp = System.currentTimeMillis() + 600000; standIn == null; ) {
            try {
                standIn = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw new AssertionError("another process kept localhost:8080 for ten minutes", e);
                }
                Thread.sleep(100);
            }
        }
        standIn.createContext("/", exchange -> {
            // Read once, so a test that clears slowAnswer during a request does not change that
            // request's handling.
            CountDownLatch slow = slowAnswer;
            if (slow != null) {
                // Counted down before the one-second wait, so a test awaiting the latch knows the
                // request arrived while its answer is still pending.
                slow.countDown();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Wrapped because the handler may throw only IOException.
                    throw new IOException(e);
                }
            }
            String name = exchange.getRequestURI().getPath();
            if (feedFails && name.equals("/podcast.xml")) {
                // -1: a response with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The request's path is the file's path under stubs/server, relative to the working
            // directory: /podcast.xml reads stubs/server/podcast.xml.
            byte[] body = Files.readAllBytes(Paths.get("stubs/server", name));
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "text/xml" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        standIn.start();
    }

    /**
     * Does the host's part (serveBind) for the services that an audio screen binds, each under its
     * START action: its player, AudioService or SoundboardService, and the cache, AudioCacheService.
     */
    @SafeVarargs
    static void serveBinds(Class<? extends Service>... binds)
    {
        for (Class<? extends Service> cls : binds) {
            // Any class other than the two players gets AudioCache: AudioService binds under
            // com.priderex.bupeng.voicechat.audio.action.START.
            String name = cls == AudioService.class ? "audio" : cls == SoundboardService.class ? "soundboard" : "AudioCache";
            serveBind(new Intent("com.priderex.bupeng.voicechat." + name + ".action.START", null,
                    RuntimeEnvironment.getApplication(), cls));
        }
    }

    /** Starts the audio screen, having served the services that it binds, and lets the host load its playlist. */
    @SafeVarargs
    static ActivityController<? extends Activity> open(Class<? extends Activity> screen, Class<? extends Service>... binds)
    {
        // Served before the start because the screen binds during its start-up.
        serveBinds(binds);
        ActivityController<? extends Activity> controller = start(new Intent(RuntimeEnvironment.getApplication(), screen));
        // Handles the playlist load that the screen asked for while starting.
        runServices();
        return controller;
    }

    /** Opens the audio screen as a tap on its row of the home screen does (see open). */
    @SafeVarargs
    static Activity openFromHome(Class<? extends Activity> screen, Class<? extends Service>... binds)
    {
        Activity home = launch().get();
        List<String> screens = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes));
        // The row's position is the screen's index in home_screen_classes, so the list rows must
        // follow that array's order.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(screens.indexOf(screen.getName()));
        // Served after the tap but before the opened screen is started, which is when it binds.
        serveBinds(binds);
        Activity opened = startNext(home).get();
        runServices();
        return opened;
    }

    /** The list of an audio screen. */
    static RecyclerView list(Activity screen)
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The texts of the rows of an audio screen's list, laid out tall enough to show them all. */
    static List<String> rows(Activity screen)
    {
        RecyclerView list = list(screen);
        // An exact 480 by 2000 layout makes the RecyclerView create a child view for every row
        // that fits; rows beyond that height get no view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return texts(list);
    }

    /** Taps the row at position and runs the services. */
    static void tap(Activity screen, int position)
    {
        rows(screen);
        // Child index, not adapter position: the two agree because rows() lays the list out from
        // its top.
        list(screen).getChildAt(position).performClick();
        runServices();
    }

    /** Picks the options menu item and runs the services. */
    static void pick(Activity screen, int id)
    {
        shadowOf(screen).clickMenuItem(id);
        runServices();
    }

    /** The toolbar's menu item. */
    static MenuItem menuItem(Activity screen, int id)
    {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses the row at position: the labels of its context menu. */
    static List<String> longPress(Activity screen, int position)
    {
        rows(screen);
        // False when nothing handled the long press, so no context menu was shown.
        assertTrue(list(screen).getChildAt(position).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The context menu's adapter holds the menu items themselves.
            labels.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return labels;
    }

    /** Long-presses the row at position and picks the context menu item labelled label. */
    static void choose(Activity screen, int position, String label)
    {
        int index = longPress(screen, position).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The cache actions that PlaylistAdapter adds to the context menu of the row at position. */
    static List<String> cacheActions(Activity screen, int position)
    {
        List<String> labels = longPress(screen, position);
        // Everything after "Share"; with no "Share" label indexOf gives -1, so all labels are
        // returned.
        return labels.subList(labels.indexOf("Share") + 1, labels.size());
    }

    /** The text the screen last asked to share. */
    static String shared(Activity screen)
    {
        // Takes the started intent off the queue, so each share is read once.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
