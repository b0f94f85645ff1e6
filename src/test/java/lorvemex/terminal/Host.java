/*
 * Tests use this to play the system's part around TerminalService. Every startService or
 * stopService the app makes has to be followed by deliverStart or deliverStop, or the service
 * never sees the intent. The service and startId fields carry state across those calls, and the
 * running-services list is kept in step with them. waitFor pumps the main looper so that
 * broadcasts from service threads reach the activity's receivers.
 */
package lorvemex.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric only records: hands the intents that the app starts and
 * stops to TerminalService, reports it as running, and runs the main looper while its threads work.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no service exists; set by the first deliverStart and cleared by deliverStop, and
     * test teardown checks it to know whether to disconnect.
     */
    ServiceController<TerminalService> service;
    /**
     * Goes up by one per delivery, so each startCommand gets a new id: 1 for the connect, 2 for
     * the first send, and so on.
     */
    private int startId;

    /** Hands the next started intent to the service, creating it for the first. */
    TerminalService deliverStart() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(TerminalService.class, intent).create();
            // Listing the service as running lets code that checks for a running service, such as
            // leaving the settings screen, see it.
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, TerminalService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(info));
        } else {
            // Later intents reach the same instance, as a running service would receive them.
            service.withIntent(intent);
        }
        return service.startCommand(0, ++startId).get();
    }

    /** Destroys the service when the app has stopped it; tells whether it had. */
    boolean deliverStop() {
        // The stopped-service record is taken first, so it is used up even when there is no
        // service to destroy.
        if (shadowOf(app).getNextStoppedService() == null || service == null) {
            return false;
        }
        service.destroy();
        service = null;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        return true;
    }

    /** Runs the main looper until the condition holds; tells whether it did within the time. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // A wall-clock deadline: with 5000 this allows five seconds of rounds, and with 0 or less
        // it returns false without checking.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Gives the background threads time to run between rounds; the condition is checked
            // after each idle, so a met condition returns early.
            Thread.sleep(20);
        }
        return false;
    }
}
