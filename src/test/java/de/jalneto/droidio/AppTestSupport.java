package de.jalneto.droidio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import de.jalneto.droidio.MetadataManager.AudiostreamMetadataManager;
import de.jalneto.droidio.StationSearch.UberStationsAPI;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.RadioServer;

/**
 * Starts the app as a user does, and plays the system's part: the intents that the app starts
 * foreGroundService with reach one running service, which is destroyed once it stops itself.
 */
final class AppTestSupport {

    static ActivityController<MainActivity> activityController;
    static ServiceController<foreGroundService> serviceController;
    private static int startId;

    private AppTestSupport() {
    }

    /** The stand-in directory and streams for one test; a stream still being fetched at its end is stopped. */
    static final class StandInServer extends ExternalResource {
        private RadioServer server;

        String getBaseUrl() {
            return server.getBaseUrl();
        }

        @Override
        protected void before() throws Throwable {
            server = new RadioServer(0);
        }

        @Override
        protected void after() {
            AudiostreamMetadataManager.getInstance().stop();
            server.stop();
        }
    }

    static MainActivity launch(String directoryBaseUrl) throws Exception {
        preferences().edit().putString("directoryBaseUrl", directoryBaseUrl).commit();
        // The API is a process-wide singleton; a new app run creates it anew.
        Field instance = UberStationsAPI.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (activityController != null && activityController.get().getApplication() == RuntimeEnvironment.getApplication()
                && !activityController.get().isDestroyed()) {
            activityController.pause().stop().destroy();
        }
        serviceController = null;
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return activityController.get();
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** The Current tab of the launched activity, the pager's first page. */
    static TabCurrent tabCurrent() {
        return (TabCurrent) activityController.get().getSupportFragmentManager().getFragments().get(0);
    }

    static foreGroundService service() {
        return serviceController == null ? null : serviceController.get();
    }

    static void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (serviceController == null) {
                serviceController = Robolectric.buildService(foreGroundService.class, intent).create();
            }
            serviceController.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(serviceController.get()).isStoppedBySelf()) {
                serviceController.destroy();
                serviceController = null;
            }
        }
    }

    /** Runs the main looper for the given time on its clock. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliverServiceIntents();
    }

    /** Lets the network and player threads and the main looper run until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle(20);
        }
    }
}
