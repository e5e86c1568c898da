/*
 * Records local broadcasts and stands in for the host that runs the app's services. The
 * constructor resets the LocalBroadcastManager singleton and registers the log for the given
 * actions, so onReceive fills intents. runStartedServices drains the shadow application's queue of
 * started services and keeps one ServiceController per class name in services, which bind also
 * fills. until runs that drain and the main looper in rounds until a condition holds, and await,
 * find and actions read the recorded intents.
 */
package com.talnotra.AlfarizkiDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Records local broadcasts and plays the host's part: the services that the app starts run, one
 * instance of each, as they would on a device. A new log also drops the LocalBroadcastManager of
 * earlier tests.
 */
final class BroadcastLog extends BroadcastReceiver {
    /**
     * Every broadcast received, oldest first; await and find scan it from the start on each call.
     */
    final List<Intent> intents = new ArrayList<>();
    /**
     * One controller per service class name, shared by runStartedServices, bind and service, so
     * repeated starts reach the same instance.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Class names of services set up by bind, whose bindService calls must not create a second
     * instance.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * Shared across all services, so each startCommand gets the next id: 1, 2, 3 and so on.
     */
    private int startId;

    BroadcastLog(Context context, String... actions) {
        try {
            // Clearing the static singleton makes getInstance below build a new manager for this
            // context, which drops the receivers that earlier logs registered.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent that carries a category only matches a filter that lists it, so this also lets
        // broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    void runStartedServices() {
        // Takes queued start requests one at a time until the queue returns null, so services that
        // start other services during this loop are run in the same call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // An intent with no action that names a bound class is skipped, so bind's instance is
            // the only one for that class.
            if (intent.getAction() == null && bound.contains(name)) continue; // a bindService call
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // The first start of a class creates the service with that intent; a class
                    // name that cannot be loaded fails the test.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // Later starts reuse the stored controller, passing the new intent and the next start
            // id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Creates the service and hands its binder to the app's bindService calls. */
    <T extends Service> T bind(Class<T> type) {
        // The class name is stored in both services and bound before the binder is registered, so
        // a later queued request for this class finds the existing instance.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        bound.add(type.getName());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), controller.get().onBind(new Intent()));
        return controller.get();
    }

    <T extends Service> T service(Class<T> type) {
        // Looks the instance up by class name; a service that was never started or bound gives a
        // null controller and the call throws.
        return type.cast(services.get(type.getName()).get());
    }

    /** Runs the started services and the main looper until done, or fails after 20 s. */
    void until(BooleanSupplier done, Supplier<String> failure) {
        // The 20 second deadline is measured from the first call, on wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // The check runs after the services and the looper have run, so it sees what this
            // round produced.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError(failure.get());
            try {
                // The short sleep lets background threads make progress between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the count-th broadcast with the action. */
    Intent await(String action, int count) {
        List<Intent> found = new ArrayList<>();
        until(() -> {
            // Each poll rescans the whole log, so the list is emptied first to avoid counting an
            // intent twice.
            found.clear();
            for (Intent intent : intents) if (intent.getAction().equals(action)) found.add(intent);
            return found.size() >= count;
        }, () -> "no " + action + " in " + actions());
        // count is 1-based: with count 2 the second matching broadcast, at index 1, is returned.
        return found.get(count - 1);
    }

    Intent await(String action) {
        return await(action, 1);
    }

    Intent find(String action) {
        for (Intent intent : intents) if (intent.getAction().equals(action)) return intent;
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps the text after the last dot: "x.broadcast.PROGRESS" gives "PROGRESS"; an action
        // with no dot is kept whole.
        for (Intent intent : intents) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
