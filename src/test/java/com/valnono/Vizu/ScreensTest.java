/*
 * Tests the screens around the forms against data synced from the server's files. Each test
 * activates the device, walks menus and list rows through options and tapRow, and checks the text
 * AppStart.describe gives, or the intents, links and dialogs the screens produce. Some tests first
 * change the server's tables through editTable and editParam, then call relaunch. relaunch waits
 * for the queue, resets static state and launches again, so the app picks up the change as on a
 * new start. closedPort gives a refused connection so that a sync request stays queued.
 */
package com.valnono.Vizu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYMessageSendException;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The client info, client list, options, tables and messages screens, on data synced from stubs/,
 * on a phone tall enough to show every row of Options.
 */
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest extends ServerTestCase {

    @Test
    public void infoTabShowsTheClientWithAddressPhoneAndEmailLinks() {
        Activity forms = tapRow(activate(CODE), 0);
        assertEquals(ActivitySelectForms.class, forms.getClass());
        // Row 0 of the client list is Boulangerie Tremblay. The Infos tab is found by its label,
        // two spaces on each side included.
        find(forms, "  Infos  ").performClick();
        Activity info = AppStart.follow();
        String shown = AppStart.describe(info);
        assertTrue(shown, shown.startsWith("[Boulangerie Tremblay]"));
        assertTrue(shown, shown.contains("Name\nBoulangerie Tremblay\nClient no.\nC-1001\nRank\nA\nAddress\n"));
        assertTrue(shown, shown.contains("120 rue Saint-Denis Montréal QC H2X 3K8 Canada\nEmail\ntremblay@example.com\n"
                + "Phone\n514-555-0100\nFax\n514-555-0101\nNote\nLivraison le matin, entrée par la cour.\n"));
        // The email and phone carry link spans, and the phone's link drops the dashes.
        assertEquals("mailto:tremblay@example.com", link(find(info, "tremblay@example.com")));
        assertEquals("tel:5145550100", link(find(info, "514-555-0100")));
        TextView address = find(info.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().endsWith("H2X 3K8 Canada"));
        // The address carries no span. Clicking it starts a view intent whose query is the address
        // text, Uri-encoded, on coordinates 0,0.
        address.performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=" + Uri.encode(address.getText().toString()), map.getDataString());
    }

    @Test
    public void searchNarrowsTheClientListAndItsClearButtonRestoresIt() {
        ActivitySelectClient list = (ActivitySelectClient) activate(CODE);
        list.editSearch.setText("Roy");
        // await polls until the narrowed list holds a single row.
        await(() -> list.lv.getCount() == 1);
        assertEquals("C-1003 - Quincaillerie Roy\n", rows(list.lv));
        // The clear button is the ImageView that shares editSearch's parent.
        find(list.getWindow().getDecorView(), ImageView.class, v -> v.getParent() == list.editSearch.getParent()).performClick();
        await(() -> list.lv.getCount() == 3);
        assertEquals("", list.editSearch.getText().toString());
        // rows reads the list's child views only, and the screen size set on the class keeps all
        // three clients laid out.
        assertEquals("C-1001 - Boulangerie Tremblay\nC-1002 - Garage Lavoie\nC-1003 - Quincaillerie Roy\n", rows(list.lv));
    }

    @Test
    public void aSingleClientWithClientAutomatiqueOpensItsFormsAtLaunch() throws Exception {
        // Keeps only the second client row, Garage Lavoie, in the server's table, and sets
        // clientAutomatique before the first sync, so the relaunch opens that client's forms
        // directly.
        editTable("Client", t -> t.put("rows", new JSONArray().put(t.getJSONArray("rows").get(1))));
        editParam("clientAutomatique", "1");
        activate(CODE);
        Activity top = relaunch();
        assertEquals(ActivitySelectForms.class, top.getClass());
        assertEquals("Garage Lavoie", VizuApp.getClientRecord().getString("nom"));
    }

    @Test
    public void aNewerVersionInParamGivesTheNoticeWithItsDownload() throws Exception {
        // A version above the app's own, shown as 1.0 in Options, makes the launch show a notice
        // titled Vizu.
        editParam("androidVersion", "2.0");
        activate(CODE);
        relaunch();
        AlertDialog notice = null;
        // The last shown AlertDialog titled "Vizu" is the one kept, and its positive button opens
        // the download link.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "Vizu".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                notice = (AlertDialog) d;
        assertEquals("A new version of the application is available.", shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/Vizu.apk", download.getDataString());
    }

    @Test
    public void aServerChoiceInOptionsSurvivesANewLaunch() throws Exception {
        // Before activation, back leads from the activation screen to Options, which lists every
        // row including the server checkboxes.
        ActivityOptions options = optionsBeforeActivation();
        String shown = AppStart.describe(options);
        assertTrue(shown, shown.startsWith("[Options]\nVersion: (1.0)\nwww.example.com\nActivation\nTables\nMessages\n"
                + "Encrypted connection\nTest server\nDev server\n"));
        options.checkServerTest.performClick();
        options.checkCrypter.performClick();
        assertEquals(VizuApp.SYNC_SERVER_TEST, Prefs.getPrefAsStringValue("server"));
        assertEquals(VizuApp.SYNC_GATEWAY_SECURE, Prefs.getPrefAsStringValue("serverGateway"));
        // resetStatics stands for a new process while preferences stay, so the checkboxes must be
        // restored from the stored preferences.
        resetStatics();
        options = optionsBeforeActivation();
        assertEquals(VizuApp.SYNC_SERVER_TEST, Prefs.getPrefAsStringValue("server"));
        assertTrue(options.checkServerTest.isChecked());
        assertFalse(options.checkServerDev.isChecked());
        assertTrue(options.checkCrypter.isChecked());
    }

    @Test
    public void aTableDetailShowsItsColumnsAndRows() {
        // Row 2 of Options is Tables, counting the header as 0; row 1 of Tables is Client, listed
        // after Param.
        Activity tables = tapRow(options(activate(CODE)), 2);
        assertTrue(AppStart.describe(tables).startsWith("[Tables]\nParam\n2024-03-01 08:00:00.0\nClient\n"));
        Activity detail = tapRow(tables, 1);
        assertTrue(AppStart.describe(detail).startsWith("[Client]\n2024-03-01 08:00:00.0\nidClient, nom, noClient, note, email, fax, "
                + "telephone, rank, bureau, noCivique, rue, adresse2, ville, province, codePostal, pays\nRows: 3\n"));
        // The rows are rendered as HTML loaded into a WebView, and the shadow keeps the last data
        // loaded.
        String rows = shadowOf(find(detail.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(rows, rows.contains("<b>nom</b></td><td>Garage Lavoie</td>"));
        detail.onBackPressed();
        // The app's own tables come last, read through their internal definition.
        assertTrue(AppStart.describe(tapRow(AppStart.follow(), 5)).startsWith("[Formulaire]\nVersion2\n"
                + "fidClient, fidModele, tsSave, formulaire, idFormulaireLoc, formulairePath, formulaireTitle\nRows: 0\n"));
    }

    @Test
    public void aQueuedMessageIsSentAndAnotherDeletedFromItsDetail() throws Exception {
        // The sync menu while the gateway refuses leaves its request queued.
        Activity list = activate(CODE);
        String gateway = Prefs.getPrefAsStringValue("serverGateway");
        // The gateway is pointed at a refused port only while the sync item is clicked, then put
        // back, so the queued message can be sent later.
        Prefs.setPrefs("serverGateway", "http://127.0.0.1:" + closedPort() + "/socket.php");
        shadowOf(list).clickMenuItem(Menu.FIRST + 1);
        awaitQueue();
        Prefs.setPrefs("serverGateway", gateway);
        // Client's tsUpdate is moved past the synced one, so the server now holds a newer Client.
        editTable("Client", t -> t.put("tsUpdate", "2024-04-01 08:00:00"));
        ActivityOptionsShowMessages messages = (ActivityOptionsShowMessages) tapRow(options(list), 3);
        assertTrue(AppStart.describe(messages).startsWith("[Messages]\nList databases\n"));
        // Counting the server's requests of this kind before sending lets the test check that
        // exactly one more arrived.
        int sent = server.received(115).size();
        // Sent, the request answers that Client is newer and queues the request for it.
        shadowOf(messages).clickMenuItem(messages.MENU_PROCESS);
        await(() -> AppStart.describe(messages).startsWith("[Messages]\nRequest databaseClient\n"));
        assertEquals(sent + 1, server.received(115).size());
        Activity detail = tapRow(messages, 0);
        assertEquals("Request databaseClient", detail.getTitle().toString());
        // Deleting from the detail returns to the message list, which must then be empty both on
        // screen and in the stored messages.
        find(detail, "Delete").performClick();
        assertEquals(messages, AppStart.follow());
        assertEquals(0, messages.lv.getCount());
        assertEquals(0, ActivityOptionsShowMessages.getAll().size());
    }

    @Test
    public void anUncheckedMessageStaysUncheckedWhenItsRowIsDrawnAgain() {
        Activity list = activate(CODE);
        // A message is queued by hand so that the list has a row with a checkbox.
        CYMessageQueue.queue().addMessage(CYMessageSendException.messageWithExceptionDescription("first"));
        ActivityOptionsShowMessages messages = (ActivityOptionsShowMessages) tapRow(options(list), 3);
        // Each getView call builds the row again, and the second build must show the unchecked
        // state that the click left.
        find(messages.lv.getAdapter().getView(0, null, messages.lv), CheckBox.class).performClick();
        assertFalse(find(messages.lv.getAdapter().getView(0, null, messages.lv), CheckBox.class).isChecked());
    }

    @Test
    public void theClientListAsksForTheMicrophoneAndTheFormsScreenOnceForStorage() {
        Activity list = activate(CODE);
        // The client list asks for the microphone alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(list).getLastRequestedPermission().requestedPermissions);
        Activity forms = tapRow(list, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(forms).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The user refuses: the permission dialog closes and the screen resumes.
        FormsTest.leaveAndReturn(forms);
        // The same request object after resuming means the forms screen did not ask a second time.
        assertSame(asked, shadowOf(forms).getLastRequestedPermission());
    }

    @Test
    public void theDraftsTableUpgradedFromVersion1ListsEachColumnOnce() throws Exception {
        activate(CODE);
        // The database as version 1 of the app left it: the drafts' table without path and title.
        CYSqlLiteDatabase db = CYSqlLiteDatabase.sharedDatabase();
        // The table is recreated from RecFormulaire's V2 definition, and its recorded version is
        // set to 1, so the relaunch runs the upgrade.
        db.executeSql("DROP TABLE Formulaire");
        RecFormulaire v1 = new RecFormulaire();
        v1.setDatabaseRecordStructDefV2();
        db.executeSql(v1.recordStructDef().createTableSQL());
        db.executeSql("UPDATE CYInternalTable SET version = 1 WHERE nom = 'Formulaire'");
        Activity tables = tapRow(options(relaunch()), 2);
        String shown = AppStart.describe(tapRow(tables, 5));
        // idFormulaireLoc comes before tsSave here, unlike on a new table, because the upgrade
        // adds the missing columns after the old ones and lists each of them once.
        assertTrue(shown, shown.startsWith("[Formulaire]\nVersion2\n"
                + "fidClient, fidModele, idFormulaireLoc, tsSave, formulaire, formulairePath, formulaireTitle\nRows: 0\n"));
    }

    /** A new process started from the launcher; returns the top screen once its sync is done. */
    static Activity relaunch() throws Exception {
        // The first awaitQueue lets the running sync finish before the reset. The second waits for
        // the new launch's sync and gives the top screen.
        awaitQueue();
        resetStatics();
        AppStart.launch();
        return awaitQueue();
    }

    /** A new device's launch, backed out of the activation screen to Options and its full list. */
    static ActivityOptions optionsBeforeActivation() {
        AppStart.launch().onBackPressed();
        return (ActivityOptions) options(null);
    }

    /** Opens Options from the client list (or takes the Options on top) and shows all its rows. */
    static Activity options(Activity list) {
        if (list != null)
            shadowOf(list).clickMenuItem(Menu.FIRST);
        Activity options = AppStart.follow();
        shadowOf(options).clickMenuItem(1);
        return AppStart.follow();
    }

    /** Taps the list's row at the position (Options counts its header as 0); returns the top screen. */
    static Activity tapRow(Activity screen, int position) {
        ListView lv = find(screen.getWindow().getDecorView(), ListView.class);
        // The row view is built and passed along, and the id comes from the list's adapter.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
        return AppStart.follow();
    }

    /** The first text of each row shown. */
    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        // Only the list's current child views are read, not the adapter, so rows that are not laid
        // out are left out.
        for (int i = 0; i < lv.getChildCount(); i++)
            sb.append(((TextView) find(lv.getChildAt(i), TextView.class)).getText()).append('\n');
        return sb.toString();
    }

    static String link(TextView view) {
        // Takes the first URLSpan; a text with no link makes the array index throw.
        return ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class)[0].getURL();
    }

    /** Changes the server's copy of a table (stubs/data/tables), e.g. before the device syncs it. */
    interface Edit {
        void apply(JSONObject table) throws Exception;
    }

    void editTable(String name, Edit edit) throws Exception {
        // Reads the whole JSON file and writes it back without its original spacing. The change
        // reaches the device only at its next sync.
        File file = new File(data, "tables/" + name + ".json");
        JSONObject table = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        edit.apply(table);
        Files.write(file.toPath(), table.toString().getBytes("UTF-8"));
    }

    void editParam(String nom, String value) throws Exception {
        editTable("Param", t -> {
            // Sets column 1 of every Param row whose column 0 is nom; a name with no row changes
            // nothing.
            JSONArray rows = t.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONArray(i).getString(0).equals(nom))
                    rows.getJSONArray(i).put(1, value);
        });
    }

    /** A port on 127.0.0.1 where nothing listens, so a connection to it is refused. */
    static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes on leaving the block, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
