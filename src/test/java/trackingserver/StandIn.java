package trackingserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test side of the tracking server's stand-in: starts it where the app's URLs point (port 443) and
 * waits for the app's tasks. Start it in @Before: Robolectric puts Conscrypt first among the security
 * providers for each test, and the stand-in's TLS must come from the providers the test has.
 */
public class StandIn {

    public static TrackingServer start() throws Exception {
        return new TrackingServer(443);
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks answer from their own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
