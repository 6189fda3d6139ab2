package com.elrizo.bollywoodsongscollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the part of Android that Robolectric leaves out: the services that components start.
 * run() hands each started intent (startService or startForegroundService) to a live instance of
 * its service, created on first use: onStartCommand on the main thread as it arrives, then, for an
 * IntentService, onHandleIntent in arrival order, synchronously in place of its worker thread. An
 * IntentService is destroyed when its queue is empty, a Service when it stops itself. The main
 * looper is idled between steps, so local broadcasts are delivered, and it repeats until nothing
 * is left to start or handle.
 *
 * <pre>
 * ServiceHost host = new ServiceHost();
 * context.startService(intent);
 * host.run();
 * AudioCacheService service = host.service(AudioCacheService.class);
 * </pre>
 */
public class ServiceHost {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class, kept in creation order, which stop() destroys in that
     * order.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final Deque<Intent> queue = new ArrayDeque<>();
    /**
     * This counts across all services and is never reset, so the first start gets 1.
     */
    private int startId;

    /** Delivers every started intent, and those they start in turn, until none is left. */
    public void run() {
        // do-while so started intents are delivered even when nothing is queued. Handling one
        // intent can start more, so the loop repeats until both are empty.
        do {
            startCommands();
        } while (handleNext());
    }

    /** The live instance of a service class, or null when none runs. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** Destroys every live service, as when the app is closed. */
    public void stop() {
        // This copies to an array first because destroy removes from the map during the loop.
        for (Service service : services.values().toArray(new Service[0])) {
            destroy(service);
        }
        queue.clear();
        idle();
    }

    private void startCommands() {
        idle();
        // The looper is idled after each command, so broadcasts it sends and services it starts
        // are picked up in this same loop.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; idle()) {
            Service service = serviceFor(intent);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                queue.add(intent);
            } else if (shadowOf(service).isStoppedBySelf()) {
                destroy(service);
            }
        }
    }

    private boolean handleNext() {
        Intent intent = queue.poll();
        if (intent == null) {
            return false;
        }
        // This is always present, since a service is destroyed only once no intent for its class
        // is queued.
        Service service = services.get(typeOf(intent));
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        idle();
        boolean more = false;
        // For example, with two downloads queued the service is destroyed only after the second.
        for (Intent queued : queue) {
            more |= typeOf(queued) == service.getClass();
        }
        if (!more) {
            destroy(service);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private Service serviceFor(Intent intent) {
        Class<?> type = typeOf(intent);
        Service service = services.get(type);
        if (service == null) {
            if (IntentService.class.isAssignableFrom(type)) {
                service = Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().get();
                // onHandleIntent runs here instead: the worker thread is stopped before it gets any intent.
                ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).quit();
            } else {
                service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
            }
            services.put(type, service);
        }
        return service;
    }

    private Class<?> typeOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            throw new IllegalStateException("No service for " + intent, e);
        }
    }

    private void destroy(Service service) {
        // The removal guard means onDestroy runs once, even when a service already destroyed is
        // asked again.
        if (services.remove(service.getClass()) != null) {
            service.onDestroy();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
