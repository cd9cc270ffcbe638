/*
 * Checks that the handler from ExceptionHandler.inContext writes an uncaught exception to the
 * current day's log file and then passes the same throwable to the default handler that was set
 * before it. Before each test, storage permission is granted, file logging is switched on and a
 * recording handler is installed. After each test the original default handler is restored and
 * file logging is switched off, so other tests are not affected. The second test makes the log
 * folder impossible to create and still expects the throwable to be handed on.
 */
package com.lib.logger;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This is captured when the test object is built, before logToFiles replaces the handler, so
     * restore can put the original back.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    private Application app;
    /**
     * A one-slot array lets the lambda handler store the throwable it receives, where the test can
     * read it.
     */
    private final Throwable[] handedOn = new Throwable[1];

    /** File logging on, and a previous handler that keeps what it is handed. */
    @Before
    public void logToFiles() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.setContext(app);
        Logger.setFileLogging(true);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        Logger.setFileLogging(false);
    }

    @Test
    public void writesTheCrashToTheLogAndHandsOn() throws Exception {
        Logger.setFilePath(tmp.getRoot().getPath());
        Logger.setFileName("tech");

        IllegalStateException crash = new IllegalStateException("boom");
        ExceptionHandler.inContext(app).uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        // The expected name is the current date as yyyyMMdd, an underscore, the configured name
        // tech and the .log suffix.
        File log = new File(tmp.getRoot(), new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_tech.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void handsTheCrashOnWhenTheLogFolderCannotBeMade() throws Exception {
        // a plain file stands where the log folder's parent should be
        Logger.setFilePath(new File(tmp.newFile("Travel"), "Log").getPath());

        IllegalStateException crash = new IllegalStateException("boom");
        ExceptionHandler.inContext(app).uncaughtException(Thread.currentThread(), crash);

        // Only the hand-off is checked; nothing is asserted about the log when it cannot be
        // written.
        assertSame(crash, handedOn[0]);
    }
}
