/*
 * Stands in for the Android system in Robolectric tests. It keeps one running instance per service
 * class, starts and ends screens through their lifecycle, and passes started intents to their
 * services. State is static and tied to the current test's Application, and every entry point
 * first calls fresh(), which tears down the previous test's screens and services when the
 * application has changed. deliver() alternates between running main-looper work and handing
 * queued starts to onStartCommand until neither leaves anything, and until() repeats that while
 * worker threads finish. It also starts small local HTTP servers with fixed replies.
 */
package com.evlalor.thebestofalanwalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part under Robolectric, which only records started intents and connects no
 * bind: screens start through it, each started intent goes to its service's one running instance,
 * and binds are answered with the real service's binder.
 */
public final class Host {
    /**
     * One instance per class, for the current application only; fresh() empties it.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Controllers of the screens started through start(), kept so that finish, recreate and fresh
     * can drive their lifecycle.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The application the static state belongs to; a different one from RuntimeEnvironment means a
     * new test began.
     */
    private static Application application;
    /**
     * Incremented for each delivered start, so every onStartCommand call gets a new start id.
     */
    private static int startId;

    private Host() {
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <S extends Service> S service(Class<S> cls) {
        fresh();
        Service service = services.get(cls);
        if (service == null) {
            // create() runs only onCreate; starts reach the instance through deliver, not here.
            service = Robolectric.buildService(cls, new Intent(application, cls)).create().get();
            services.put(cls, service);
        }
        return (S) service;
    }

    /** Starts a screen as the system would, through create, start and resume. */
    public static <A extends Activity> A start(Class<A> cls, Intent intent) {
        fresh();
        // setup() runs create, start, resume and the steps between, so the screen is visible on
        // return.
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Ends a screen as leaving it does, through pause, stop and destroy. */
    public static void finish(Activity screen) {
        ActivityController<?> controller = controller(screen);
        // A screen not started here, or already finished, is ignored.
        if (controller != null) {
            controller.pause().stop().destroy();
            screens.remove(controller);
        }
    }

    /** Recreates a screen as a rotation does (state saved, destroyed, created again from it); the new screen. */
    public static Activity recreate(Activity screen) {
        // Works only for a screen started through start().
        return controller(screen).recreate().get();
    }

    private static ActivityController<?> controller(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                return controller;
            }
        }
        return null;
    }

    /**
     * In a new test, ends the last test's screens and services first: their receivers must not
     * answer this test's local broadcasts (LocalBroadcastManager is a singleton that outlives the
     * application).
     */
    private static synchronized void fresh() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric makes a new application for each test, so this holds once per test, on its
        // first Host call.
        if (app != application) {
            // Services the old screens start as they stop (a playlist save) would land in this
            // test's queue: only the ones this test started stay.
            List<Intent> started = shadowOf(app).getAllStartedServices();
            for (ActivityController<?> screen : screens) {
                screen.pause().stop().destroy();
            }
            screens.clear();
            shadowOf(app).clearStartedServices();
            for (Intent intent : started) {
                // Puts back only the starts that were queued before the old screens stopped.
                app.startService(intent);
            }
            for (Service old : services.values()) {
                // onDestroy lets old services release what they hold, such as their receivers,
                // before their instances are dropped.
                old.onDestroy();
            }
            services.clear();
            application = app;
        }
    }

    /** Answers binds with this service's real binder (Robolectric answers every bind with the last one given). */
    public static void bindable(Class<? extends Service> cls) {
        Service service = service(cls);
        // Calls onBind itself and registers the result for this component name.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, cls),
                service.onBind(new Intent(application, cls)));
    }

    /** Hands every started intent to its service and runs the main looper's due work, until none is left. */
    public static void deliver() {
        fresh();
        Application app = application;
        Intent intent;
        do {
            // Runs work already posted, which may queue more starts.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // Each start goes to the class's one instance, created if needed, with flags
                    // 0.
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // A component class that isn't on the classpath is an error in the test setup.
                    throw new IllegalStateException(e);
                }
            }
            // Runs what the starts just posted; that work may start more services, which the loop
            // condition checks.
            shadowOf(Looper.getMainLooper()).idle();
        } while ((intent = shadowOf(app).peekNextStartedService()) != null);
    }

    /** Keeps delivering until the condition holds (workers run on their own threads); false on timeout. */
    public static boolean until(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                deliver();
                if (condition.call()) {
                    return true;
                }
                // The condition gets checked at least once before the deadline can end the wait.
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // Gives worker threads time before the next round.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HTTP server on 127.0.0.1 (port 0 = any free one), started; add replies with {@link #reply}. */
    public static HttpServer http(int port) throws IOException {
        // A fixed port may still be held by another run on this machine: wait for it a while.
        for (int tries = 0; ; tries++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.start();
                return server;
            } catch (BindException e) {
                // 600 retries of 200 ms each wait about two minutes before the BindException goes
                // up.
                if (tries == 600) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    // An interrupted wait gives up with the bind failure.
                    throw e;
                }
            }
        }
    }

    /** Serves one fixed reply at a path. */
    public static void reply(HttpServer server, String path, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is fixed to the body's size, so clients read exactly those bytes.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
