package com.priderex.bupeng.voicechat;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private static int startId;

    private Host()
    {
    }

    /** Forgets the services of an earlier test's application, and gives the MediaPlayers their media. */
    private static void hostServices()
    {
        if (servicesOwner != RuntimeEnvironment.getApplication()) {
            servicesOwner = RuntimeEnvironment.getApplication();
            services.clear();
            asyncTasks = new PausedExecutorService();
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
        return (T) services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create().get());
    }

    /** The running instance of the service that the intent names. */
    @SuppressWarnings("unchecked")
    private static Service service(Intent intent)
    {
        try {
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
        do {
            for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                service(intent).onStartCommand(intent, 0, ++startId);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            asyncTasks.runAll();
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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked to start last. */
    static ActivityController<? extends Activity> startNext(Activity from)
    {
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
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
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
}
