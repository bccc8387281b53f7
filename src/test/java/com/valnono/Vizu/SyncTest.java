/*
 * Tests that drive the app's screens and CYSync classes through whole sync jobs against the
 * replacement server that the base class starts. Each test activates or registers a device,
 * triggers a sync from a screen, the timer's task pass or the message queue, then waits on the
 * queue with awaitQueue. It checks the result three ways: the screen text from AppStart.describe,
 * the app's prefs, database, queue and files, and the requests the server recorded, counted by
 * message type (99 exception report, 113 table fetch, 115 table listing). Several tests first edit
 * the files under data to change what the server serves.
 */
package com.valnono.Vizu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.valnono.CYSync.CYDocumentManager;
import com.valnono.CYSync.CYMessageListDocuments;
import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYMessageSendException;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.Prefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The sync jobs against the replacement server, through the app's screens and classes. */
public class SyncTest extends ServerTestCase {

    /**
     * Screen text expected after a full sync, matched as a substring of AppStart.describe, so both
     * the order and the final newline count.
     */
    static final String CLIENTS = "C-1001 - Boulangerie Tremblay\nC-1002 - Garage Lavoie\nC-1003 - Quincaillerie Roy\n";
    /**
     * Item ids passed to clickMenuItem; they must match the order in which ActivitySelectClient
     * adds its menu items.
     */
    static final int MENU_OPTIONS = Menu.FIRST, MENU_SYNC = Menu.FIRST + 1;   // ActivitySelectClient's menu

    @Test
    public void activationWithAListedCodeSyncsAndListsTheClients() {
        Activity screen = activate(CODE);
        assertEquals(ActivitySelectClient.class, screen.getClass());
        String shown = AppStart.describe(screen);
        assertTrue(shown, shown.contains(CLIENTS));
    }

    @Test
    public void activationWithAWrongCodeShowsTheFailureAndStaysUnactivated() {
        ActivityActivation activation = (ActivityActivation) AppStart.launch();
        activation.editCode.setText("999999");
        // awaitAlert runs the click and returns the dialog it raises, here the failure message for
        // a code that server.json does not list.
        AlertDialog alert = awaitAlert(activation.buttonActivate::performClick);
        assertEquals(activation.getString(R.string.activationFail), shadowOf(alert).getMessage());
        // confirm closes the alert and returns the activity now in front; getting the activation
        // screen back means the app did not move on.
        assertEquals(activation, confirm(alert));
        assertEquals("", Prefs.getPrefAsStringValue("pdaId"));
        // The server answers an unlisted code with result -1 before recording the request, so
        // nothing at all is logged.
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void activatingAgainWipesTheLocalDataThenActivatesAnew() {
        shadowOf(activate(CODE)).clickMenuItem(MENU_OPTIONS);
        ListView options = find(AppStart.follow().getWindow().getDecorView(), ListView.class);
        // Position 0 of the options list is its header, so position 1 is the activation row.
        options.performItemClick(null, 1, 0);   // the activation row, under the header
        ActivityActivation activation = (ActivityActivation) AppStart.follow();
        // Continuing wipes the device id, the first-sync flag, the Client table and the message
        // queue, as the next four checks prove.
        confirm(ShadowAlertDialog.getLatestAlertDialog());   // Continue
        assertEquals("", Prefs.getPrefAsStringValue("pdaId"));
        assertEquals("", Prefs.getPrefAsStringValue("firstSyncGood"));
        assertFalse(CYSqlLiteDatabase.sharedDatabase().databaseExists("Client"));
        assertEquals(0, CYMessageQueue.queue().queueLength());

        activation.editCode.setText("777777");
        // The server numbers devices as D plus 1001 plus the ones it already knows; CODE gave
        // D1001, so this second activation gets D1002.
        confirm(awaitAlert(activation.buttonActivate::performClick));
        Activity screen = awaitQueue();
        assertEquals("D1002", Prefs.getPrefAsStringValue("pdaId"));
        assertTrue(AppStart.describe(screen).contains(CLIENTS));
    }

    @Test
    public void syncFromTheMenuFetchesOnlyTheNewerTables() throws Exception {
        Activity screen = activate(CODE);
        // Counts the table fetches of the first sync, so that only the fetches after this index
        // belong to the menu sync.
        int fetched = server.received(113).size();
        // Moving Client's tsUpdate later makes the server's listing return Client alone, because
        // it lists only tables whose tsUpdate is after the device's copy.
        changeClient2("Garage Lavoie et fils");
        shadowOf(screen).clickMenuItem(MENU_SYNC);
        awaitQueue();
        assertTrue(AppStart.describe(screen).contains("C-1002 - Garage Lavoie et fils\n"));
        List<?> requests = server.received(113);
        // Any other table fetched again here would show that the listing compared timestamps
        // wrongly.
        assertEquals(Arrays.asList("Client"), column(requests.subList(fetched, requests.size()), "databaseName"));
    }

    @Test
    public void startSyncsWithTheServer() {
        registerDevice();   // activated, not synced yet
        AppStart.launch();
        assertTrue(AppStart.describe(awaitQueue()).contains(CLIENTS));
    }

    @Test
    public void aServerThatFailsGivesTheErrorAlert() {
        Activity screen = activate(CODE);
        // With the server stopped, the menu sync cannot connect; the app must show errorMsg and
        // keep the clients it already holds.
        server.stop();
        shadowOf(screen).clickMenuItem(MENU_SYNC);
        awaitQueue();
        assertEquals(screen.getString(R.string.errorMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(AppStart.describe(screen).contains(CLIENTS));
    }

    @Test
    public void scheduledTasksComeFromParamAndWorkWhenDue() {
        activate(CODE);
        long now = System.currentTimeMillis();
        RegisterTask push = task("AUTOPUSH"), update = task("REQUESTUPDATE");
        // The delta allows one minute of drift between taking now and the app scheduling the task.
        assertEquals(now + 30 * 60000, push.getWhen(), 60000);   // syncdelay 30 minutes
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(update.getWhen());   // every day at 06:00 and 18:00
        // Twice-daily runs at 06:00 and 18:00 leave at most twelve hours to the next one.
        assertTrue(update.getWhen() > now && update.getWhen() <= now + 12 * 3600000L);
        assertTrue(Arrays.asList(6, 18).contains(next.get(Calendar.HOUR_OF_DAY)) && next.get(Calendar.MINUTE) == 0);
        // The timer's delay is the time to the earliest task.
        assertEquals(Math.min(push.getWhen(), update.getWhen()) - now, RegisterTask.scheduledExecutionTime(), 60000);

        update.setWhen(now - 1000);
        RegisterTask.processAllTask();   // as the timer does
        // A due REQUESTUPDATE only queues the listing, so nothing is sent yet and the queue holds
        // one message.
        assertEquals(1, CYMessageQueue.queue().queueLength());   // a database listing is queued
        int listed = server.received(115).size();
        // Making AUTOPUSH due sends the queue, which adds one listing to the server's log and
        // empties the queue.
        push.setWhen(now - 1000);
        RegisterTask.processAllTask();
        awaitQueue();
        assertEquals(listed + 1, server.received(115).size());   // and the queue went to the server
        assertEquals(0, CYMessageQueue.queue().queueLength());
        // Each task run moves its own time past now.
        assertTrue(push.getWhen() > now && update.getWhen() > now);
    }

    @Test
    public void documentsOfTheServerComeIntoTheDocumentsFolder() throws Exception {
        registerDevice();
        CYDocumentManager manager = CYDocumentManager.startDocumentManager(RuntimeEnvironment.getApplication());
        CYMessageQueue.queue().addMessageAndProcess(CYMessageListDocuments.message(manager));
        awaitQueue();
        File folder = RuntimeEnvironment.getApplication().getDir("Documents", 0);
        // The device's copy must match the server's bytes, including the file in a subfolder.
        for (String path : new String[]{"guide.txt", "procedures/securite.txt"})
            assertArrayEquals(Files.readAllBytes(new File(data, "documents/" + path).toPath()), Files.readAllBytes(new File(folder, path).toPath()));

        // For a path the device has but the server lacks, the listing sends action 0 and the
        // device deletes its copy; the unchanged file gets no action and stays.
        assertTrue(new File(data, "documents/guide.txt").delete());
        CYMessageQueue.queue().addMessageAndProcess(CYMessageListDocuments.message(manager));
        awaitQueue();
        assertFalse(new File(folder, "guide.txt").exists());
        assertTrue(new File(folder, "procedures/securite.txt").exists());
    }

    @Test
    public void anExceptionReportReachesTheServer() {
        registerDevice();
        // addMessageAndProcess queues the report and starts sending; awaitQueue waits until the
        // queue has been processed.
        CYMessageQueue.queue().addMessageAndProcess(CYMessageSendException.messageWithExceptionDescription("NullPointerException in ActivityAvis"));
        awaitQueue();
        List<?> reports = server.received(99);
        assertEquals(Arrays.asList("NullPointerException in ActivityAvis"), column(reports, "exceptionDescription"));
        assertEquals(Arrays.asList("D1001"), column(reports, "pdaID"));
        // appVersion carries the application's package name.
        assertEquals("com.valnono.Vizu", ((Map<?, ?>) column(reports, "otherInfos").get(0)).get("appVersion"));
        assertEquals(0, CYMessageQueue.queue().queueLength());
    }

    @Test
    public void aDocumentListingQueuedBeforeARestartBringsTheDocuments() throws Exception {
        registerDevice();
        // addMessage only queues, so the listing is still waiting when resetStatics stands in for
        // the restart.
        CYMessageQueue.queue().addMessage(CYMessageListDocuments.message(CYDocumentManager.startDocumentManager(RuntimeEnvironment.getApplication())));
        resetStatics();   // the app starts again, its queue kept
        // The queue kept across the restart is sent only on this explicit processQueue.
        CYMessageQueue.queue().processQueue();
        awaitQueue();
        assertEquals(0, CYMessageQueue.queue().queueLength());
        assertTrue(new File(RuntimeEnvironment.getApplication().getDir("Documents", 0), "procedures/securite.txt").exists());
    }

    @Test
    public void aTaskIsScheduledAheadByItsMinutesOrOnItsOnlyWeekdaySixDaysAway() {
        long now = System.currentTimeMillis();
        String everyDay = String.join(";", Collections.nCopies(7, "00:00:00;23:59:59"));
        // With a whole-day window on all seven days, the next run is just the interval ahead,
        // within six minutes.
        assertEquals(now + 30 * 60000, RegisterTask.nextSchedule(30, everyDay), 6 * 60000);

        activate(CODE);
        RegisterTask update = task("REQUESTUPDATE");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 6);
        // AutoUpdateDays is a mask with one bit per Calendar.DAY_OF_WEEK value (Sunday 1 to
        // Saturday 7); if the day six days away is a Tuesday (3), the mask is 1 << 3 = 8, so that
        // weekday is the only allowed one.
        Prefs.setPrefs("AutoUpdateDays", 1 << day.get(Calendar.DAY_OF_WEEK));
        update.setWhen(now - 1000);
        RegisterTask.processAllTask();   // as the timer does
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(update.getWhen());
        // Comparing DAY_OF_YEAR shows the task skipped today and the next five days.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void theAppsNewVersionNoticeOpensTheDownloadLink() throws Exception {
        File param = new File(data, "tables/Param.json");
        // Raising androidVersion in Param.json before activation makes the synced parameters
        // announce a newer app.
        Files.write(param.toPath(), new String(Files.readAllBytes(param.toPath()), StandardCharsets.UTF_8)
                .replace("[\"androidVersion\", \"1.0\"]", "[\"androidVersion\", \"2.0\"]").getBytes(StandardCharsets.UTF_8));
        Activity screen = activate(CODE);
        VizuApp.setCheckVersion(false);
        AlertDialog notice = awaitAlert(() -> VizuApp.getInstance().checkForVersion(screen));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button click posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The Intent opens the download link.
        assertEquals("http://127.0.0.1/Vizu.apk", download.getDataString());
    }

    void changeClient2(String name) throws Exception {
        File file = new File(data, "tables/Client.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Both the timestamp and the name are replaced wherever those exact quoted strings occur;
        // if Client.json spells either one differently, the file is left as it is and no new data
        // is served.
        json = json.replace("\"2024-03-01 08:00:00\"", "\"2024-03-02 08:00:00\"").replace("\"Garage Lavoie\"", "\"" + name + "\"");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Looks up a registered task by name through RegisterTask's indexed list and returns the first
     * match.
     */
    static RegisterTask task(String name) {
        for (int i = 0; i < RegisterTask.getRegisterTaskSize(); i++)
            if (RegisterTask.getRegisterTaskAtIndex(i).getName().equals(name))
                return RegisterTask.getRegisterTaskAtIndex(i);
        // Fails the test with the missing name when no task has it.
        throw new AssertionError(name);
    }
}
