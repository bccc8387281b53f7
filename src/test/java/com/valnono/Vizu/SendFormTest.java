/*
 * Drives the form Send flow end to end on Robolectric against the sync server that ServerTestCase
 * starts, then checks the messages of type 118 that the server received. Each test opens a new
 * form with openModel and fills answers on the CYFormulaire that FormulaireDriver holds as the
 * edited form. It then clicks Send in the form's menu and, through confirm, waits for the dialog's
 * outcome text before closing the form. Each AppStart.follow call has to come after the action
 * that opens the next screen. The draft file that getFile returns for the form id shows whether
 * the form was sent (file gone) or queued (file kept).
 */
package com.valnono.Vizu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.valnono.CYSync.CYRecord;
import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.Vizu.formulaire.FormulaireStateListener;
import com.valnono.cyformulaire.CYFormulaire;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

/** Sending a form (ActivityFormulaireView's Send) against the replacement sync server. */
public class SendFormTest extends ServerTestCase {

    /** Menu items: the form's Send, the client list's Options and Sync, the Options' more rows. */
    static final int SEND = 1, OPTIONS = 1, SYNC = 2, MORE = 1;

    /**
     * A complete form with an avis list and a signature: the server gets the answers in question
     * order, the signature and every avis.
     */
    @Test
    public void completedFormWithAvisAndSignatureIsSent() {
        Activity screen = openModel("Visit report");
        CYFormulaire form = FormulaireDriver.getInstance().getCurrentEditedForm();
        form.getNoeudForIdQuestion(201, 0).setValue("All good");
        // The answer is set as a number but comes back from answers as the text "2021", because
        // each answer is sent as bytes and read back as a string.
        form.getNoeudForIdQuestion(202, 0).setValue(2021);
        shadowOf(screen).clickMenuItem(SEND);
        // Send on a complete form opens the avis screen first, which shows the client's address
        // already filled in as an editable row.
        Activity avis = AppStart.follow();
        ((EditText) find(avis, "tremblay@example.com")).setText("boss@example.com");
        avis.findViewById(R.id.activityAvisButtonOK).performClick();
        // Save is clicked on the screen that opens after the avis screen's OK. The signature that
        // the assertions below check reaches the server only after this step.
        find(AppStart.follow(), "Save").performClick();
        AppStart.follow();
        confirm("The form was sent.", form);
        // Only the first of the received messages of type 118 is checked. The other tests rely on
        // that list staying empty until a send happens.
        CYRecord sent = server.received(118).get(0);
        assertEquals(List.of(201, 202), ((List<?>) sent.get("reponses")).stream().map(r -> ((CYRecord) r).getInt("idQuestion")).collect(Collectors.toList()));
        assertEquals(List.of("All good", "2021"), answers(sent));
        byte[] signature = (byte[]) sent.get("signature");
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the signature has to be a JPEG image
        // with more than those two bytes.
        assertTrue(signature.length > 2 && signature[0] == (byte) 0xFF && signature[1] == (byte) 0xD8);
        // The edited address comes first, in place of the one that the avis screen showed. The
        // other two avis follow in the order the app sends them.
        assertEquals(List.of("email boss@example.com", "email agent@example.com", "fax 514-555-0199"),
                ((List<?>) sent.get("avis")).stream().map(r -> ((CYRecord) r).getString("type") + " " + ((CYRecord) r).getString("param")).collect(Collectors.toList()));
        // Once the send succeeds, the form's draft file is deleted.
        assertFalse(FormulaireDriver.getInstance().getFile("" + form.getFidFormulaire()).exists());
    }

    @Test
    public void incompleteFormIsRefused() {
        Activity screen = openModel("Visit report");
        shadowOf(screen).clickMenuItem(SEND);
        // The top screen is still the form, so no avis screen and no dialog was opened.
        assertEquals(screen, AppStart.follow());
        assertEquals("The form is not complete.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.received(118).size());
    }

    @Test
    public void formSentOfflineIsQueuedThenSentBySync() {
        Activity screen = openModel("Site inspection");
        CYFormulaire form = FormulaireDriver.getInstance().getCurrentEditedForm();
        form.getNoeudForIdQuestion(101, 0).setValue("Marc");
        // The current network info is kept so that it can be put back before the sync. Setting the
        // active network to null makes the app see the device as offline.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(screen).clickMenuItem(SEND);
        confirm("The form will be sent at the next sync.", form);
        // A queued form keeps its draft file until the sync sends it.
        assertTrue(FormulaireDriver.getInstance().getFile("" + form.getFidFormulaire()).exists());
        Activity clients = back();
        // From the client list: Options, then its more rows, then the Messages list, which must
        // show the queued send under the form's title.
        shadowOf(clients).clickMenuItem(OPTIONS);
        shadowOf(AppStart.follow()).clickMenuItem(MORE);
        clickRow(AppStart.follow(), "Messages");
        String messages = AppStart.describe(AppStart.follow());
        assertTrue(messages, messages.contains("Send form " + form.getTitle()));
        // Two back presses leave the Messages list and the Options screen, so that clients is on
        // top again for Sync.
        back();
        back();
        assertEquals(0, server.received(118).size());
        shadowOf(network).setActiveNetworkInfo(online);
        // Once the network is back, Sync sends the queued form. awaitQueue waits until no app
        // thread is left running before the server's messages are read.
        shadowOf(clients).clickMenuItem(SYNC);
        awaitQueue();
        assertEquals(List.of("Marc"), answers(server.received(118).get(0)));
        assertFalse(FormulaireDriver.getInstance().getFile("" + form.getFidFormulaire()).exists());
    }

    @Test
    public void aSendWhileASaveRunsIsSentOnceTheSaveEnds() {
        Activity screen = openModel("Site inspection");
        CYFormulaire form = FormulaireDriver.getInstance().getCurrentEditedForm();
        form.getNoeudForIdQuestion(101, 0).setValue("Marc");
        // A save that takes a while, as on a slow storage, is still running when Send is confirmed.
        FormulaireDriver.getInstance().saveIfNeeded((FormulaireStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FormulaireStateListener.class}, (proxy, method, args) -> {
                    Thread.sleep(method.getName().equals("willSaveForm") ? 1000 : 0);
                    return null;
                }));
        shadowOf(screen).clickMenuItem(SEND);
        confirm("The form was sent.", form);
        // The send still reaches the server with the answer once the save ends.
        assertEquals(List.of("Marc"), answers(server.received(118).get(0)));
    }

    /**
     * Confirms the send dialog, waits for the outcome that it shows, then OK, which closes the
     * form; checks that the client's forms list no longer shows it as a draft.
     */
    static void confirm(String outcome, CYFormulaire form) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button);
        // The same button works twice on the dialog: the first click starts the send, and once the
        // content text shows the outcome, the second click acts as OK and closes the form.
        button.performClick();
        await(() -> outcome.equals(((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString()));
        button.performClick();
        Activity forms = AppStart.follow();
        // Closing returns to ActivitySelectForms. The form's title must be absent from that list,
        // which it would not be if the form had been kept as a draft.
        assertEquals(ActivitySelectForms.class, forms.getClass());
        assertFalse(AppStart.describe(forms).contains(form.getTitle()));
    }

    /** Closes the top screen; returns the one under it. */
    static Activity back() {
        AppStart.follow().onBackPressed();
        return AppStart.follow();
    }

    static List<String> answers(CYRecord sent) {
        // Each answer's reponse bytes are turned into a String with the platform's default
        // charset, in the order that the server received them.
        return ((List<?>) sent.get("reponses")).stream().map(r -> new String((byte[]) ((CYRecord) r).get("reponse"))).collect(Collectors.toList());
    }

    /** Activates, opens the first client and starts a new form of the model; returns the form screen. */
    static Activity openModel(String model) {
        // activate waits for the first sync to finish, so the client list is filled before its row
        // is clicked.
        Activity screen = activate(CODE);
        clickRow(screen, "C-1001 - Boulangerie Tremblay");
        clickRow(AppStart.follow(), model);
        return AppStart.follow();
    }

    /** Clicks the row of a list that shows the text. */
    static void clickRow(Activity screen, String text) {
        View row = find(screen, text);
        // Climbs from the text view to the row that is a direct child of the AdapterView. The text
        // therefore has to lie inside a list row.
        while (!(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        // performItemClick is given the row's own position and item id, so the list's item-click
        // listener sees the same values as a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }
}
