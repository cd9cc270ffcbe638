package trackingserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

/**
 * Test side of the tracking server's stand-in, as a rule: starts it for each test where the app's
 * URLs point (port 443) and stops it after. Per test, not per class: Robolectric puts Conscrypt first
 * among the security providers for each test, and the stand-in's TLS must come from the providers the
 * test has.
 */
public class StandIn extends ExternalResource {

    public Accounts accounts;
    public Travels travels;
    private TrackingServer server;

    @Override
    protected void before() throws Exception {
        server = new TrackingServer(443);
        accounts = server.accounts;
        travels = server.travels;
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The server can't be reached until up(). */
    public void down() {
        server.stop();
    }

    public void up() throws Exception {
        server.start();
    }

    public String lastMail(String to) {
        return server.lastMail(to);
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
