package com.valnono.Vizu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.valnono.CYSync.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import syncserver.SyncServer;

/**
 * Base of the tests that sync: before each test the replacement sync server (stubs/) starts on
 * 127.0.0.1 on a free port, on a fresh copy of stubs/data, and the app's gateway pref points at it.
 */
public abstract class ServerTestCase extends AppTestCase {

    /** An activation code that stubs/data/server.json lists. */
    public static final String CODE = "123456";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** The server's data folder, a copy of stubs/data that a test may change. */
    protected File data;
    protected SyncServer server;

    @Before
    public void startServer() throws Exception {
        data = folder.newFolder("data");
        try (Stream<Path> files = Files.walk(new File("stubs/data").toPath())) {
            for (Path p : files.collect(Collectors.toList()))
                if (!Files.isDirectory(p))
                    Files.copy(p, Files.createDirectories(data.toPath().resolve(new File("stubs/data").toPath().relativize(p)).getParent())
                            .resolve(p.getFileName()));
        }
        server = SyncServer.start(0, data, null);
        Prefs.setPrefs("serverGateway", server.url());
    }

    @After
    public void stopServer() {
        await(ServerTestCase::queueStopped);
        server.stop();
    }

    /**
     * Starts the app (a new device ends on the activation screen), enters the code, activates,
     * confirms the result and waits for the sync that follows; returns the top screen.
     */
    public static Activity activate(String code) {
        ActivityActivation activation = (ActivityActivation) AppStart.launch();
        activation.editCode.setText(code);
        awaitAlert(activation.buttonActivate::performClick).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.follow();
        return awaitQueue();
    }

    /** Runs the action and waits for the alert that it shows; returns that alert. */
    public static AlertDialog awaitAlert(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the message queue has stopped (its events handled); returns the top screen. */
    public static Activity awaitQueue() {
        await(ServerTestCase::queueStopped);
        return AppStart.follow();
    }

    static boolean queueStopped() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("msgQueue"));
    }

    /** Idles the main looper until the condition holds on three checks in a row. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        for (int times = 0; times < 3; times = condition.getAsBoolean() ? times + 1 : 0) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each string value of the records, for assertions. */
    public static List<String> strings(List<?> records, String column) {
        return records.stream().map(r -> ((com.valnono.CYSync.CYRecord) r).getString(column)).collect(Collectors.toList());
    }
}
