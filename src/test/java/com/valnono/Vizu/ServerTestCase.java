package com.valnono.Vizu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnono.CYSync.CYMessageRegisterPDA;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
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
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : files.collect(Collectors.toList()))
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        server = SyncServer.start(0, data, null);
        Prefs.setPrefs("serverGateway", server.url());
    }

    @After
    public void stopServer() {
        await(ServerTestCase::appIdle);
        server.stop();
    }

    /**
     * Starts the app (a new device ends on the activation screen), enters the code, activates,
     * confirms the result and waits for the sync that follows; returns the top screen.
     */
    public static Activity activate(String code) {
        ActivityActivation activation = (ActivityActivation) AppStart.launch();
        activation.editCode.setText(code);
        confirm(awaitAlert(activation.buttonActivate::performClick));
        return awaitQueue();
    }

    /** Clicks the alert's positive button and follows the screens; returns the top one. */
    public static Activity confirm(AlertDialog alert) {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppStart.follow();
    }

    /** Registers the device with CODE through CYMessageRegisterPDA, without the screens. */
    public static void registerDevice() {
        Databases.setDatabases();
        assertTrue(CYMessageRegisterPDA.registerWithPdaID(CODE));
    }

    /** Registers the device and syncs it (CYSqlLiteDatabase.synchroniseWithServer), without the screens. */
    public static void syncDevice() {
        registerDevice();
        CYSqlLiteDatabase.sharedDatabase().synchroniseWithServer();
        awaitQueue();
    }

    /** Runs the action and waits for the alert that it shows; returns that alert. */
    public static AlertDialog awaitAlert(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waits until the app's background work (the message queue, a scheduled task, any job on a
     * thread of its own) has stopped and its events are handled; returns the top screen.
     */
    public static Activity awaitQueue() {
        await(ServerTestCase::appIdle);
        return AppStart.follow();
    }

    /** No thread but this one runs the app's code. */
    static boolean appIdle() {
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("com.valnono.")));
    }

    /** Idles the main looper until the condition holds on three checks in a row. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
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

    /** The values of a column of the records, for assertions. */
    public static List<Object> column(List<?> records, String column) {
        return records.stream().map(r -> ((CYRecord) r).get(column)).collect(Collectors.toList());
    }

    /** The first view of the type on the screen. */
    public static <T extends View> T find(Activity screen, Class<T> type) {
        return find(screen.getWindow().getDecorView(), type, v -> true);
    }

    /** The shown text view of the screen whose text is this one. */
    public static TextView find(Activity screen, String text) {
        TextView found = find(screen.getWindow().getDecorView(), TextView.class, v -> v.isShown() && v.getText().toString().equals(text));
        if (found == null)
            throw new AssertionError(text + " not in " + AppStart.describe(screen));
        return found;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, v -> true);
    }

    /** The first view of the type, under the view or the view itself, that passes the test; null if none. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view)))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null)
                return found;
        }
        return null;
    }
}
