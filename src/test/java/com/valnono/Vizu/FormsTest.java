/*
 * Drives forms end to end through the real screens under Robolectric. forms activates and syncs
 * the device and opens the first client's forms screen. tap then opens a model or a draft, and
 * question opens a row of the form's list. menu, back, click and answerIn act as the user and
 * return the next screen through AppStart.follow. Rows are read by drawing each list row on a
 * legacy shadow canvas and collecting its texts, its red marks and its drawable names, so
 * assertions compare what the user would see. The tests rely on the model "Site inspection" in the
 * server's data, and helpers idle the main looper wherever a step posts work.
 */
package com.valnono.Vizu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valnono.CYFormulaireViewer.CellListViewQuestion;
import com.valnono.Vizu.formulaire.FormulaireDriver;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forms through the screens as the app starts them, on the replacement server's data: the device
 * is activated and synced, the first client picked, then a model or a draft in its forms screen.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FormsTest extends ServerTestCase {

    /** Item ids of the question screen's menu, and of the form screen's delete. */
    static final int DELETE = 1, UP = 2, DOWN = 3, DELETE_FORM = 2;

    @Test
    public void aModelStartsANewFormThatListsItsQuestions() throws IOException {
        // The device works in Spanish.
        Path param = data.toPath().resolve("tables/Param.json");
        // The language is rewritten in the server's copy of Param before forms syncs it, so this
        // must run before tap. If the exact "AN" pair with its spacing is not in the file, replace
        // changes nothing and the screens stay in English.
        Files.write(param, new String(Files.readAllBytes(param), UTF_8).replace("[\"Langue\", \"AN\"]", "[\"Langue\", \"ES\"]").getBytes(UTF_8));
        ActivityFormulaireView form = (ActivityFormulaireView) tap(forms(), 1, "Inspección del sitio");
        assertEquals("Inspección del sitio", form.getTitle());
        List<String> rows = rows(form);
        assertEquals(15, rows.size());
        // The leading "*" comes from rows, which marks text drawn in red.
        assertEquals("*Nombre del inspector", rows.get(0));
        assertEquals("Foto del sitio [camera_idle]", rows.get(7));
    }

    @Test
    public void textNumberAndChoicesAreAnswered() {
        ActivityFormulaireView form = newForm();
        ActivityQuestionView q = question(form, 0);
        assertTrue(AppStart.describe(q), AppStart.describe(q).startsWith("[Q. 1 of 14]\n* Inspector name\n"));
        // Setting the text is enough to store it; the stored answers are checked from the form's
        // list after back.
        find(q, EditText.class).setText("Jean");
        menu(q, DOWN);
        // 80 is above the maximum of 50 shown in the description, and it is replaced by "21,5"
        // before moving on.
        find(q, EditText.class).setText("80");
        assertTrue(AppStart.describe(q), AppStart.describe(q).contains("[Q. 2 of 14]\n* Temperature\nmin=-40, max=50\n80\n"));
        find(q, EditText.class).setText("21,5");
        menu(q, DOWN);
        // Spinner position 2 opens the Reason sub-question, so the count grows from 14 to 15. idle
        // lets the selection listener run before the title is read.
        find(q, Spinner.class).setSelection(2);
        idle();
        assertEquals("Q. 3 of 15", q.getTitle());
        menu(q, DOWN);
        find(q, EditText.class).setText("Fissure");
        menu(q, DOWN);
        // Time of visit is a radio list drawn inside a single row view, so tapText finds where
        // "Afternoon" was drawn and touches that spot.
        tapText(find(q, CellListViewQuestion.class), "Afternoon");
        // The answers must survive the screen being stopped and restarted. UP then goes back from
        // question 5 to Reason, question 4.
        leaveAndReturn(q);
        menu(q, UP);
        assertTrue(AppStart.describe(q), AppStart.describe(q).startsWith("[Q. 4 of 15]\nIs the site compliant?: No\nReason\n"));
        back(q);
        // The radio row draws both labels and then both button states. Off followed by on matches
        // Morning followed by Afternoon, with Afternoon chosen.
        assertEquals(Arrays.asList("Inspector name | Jean", "Temperature | 21,5", "Is the site compliant? | No", "Reason | Fissure",
                "Time of visit | Morning | Afternoon [ic_toggle_radio_button_off] [ic_toggle_radio_button_on]"), rows(form).subList(0, 5));
    }

    @Test
    public void aDropDownChoiceKeepsItsAnswerWhenShownAgain() {
        ActivityFormulaireView form = newForm();
        ActivityQuestionView q = question(form, 2);
        // Position 1 is the answer shown as "Yes" in the last assertion.
        find(q, Spinner.class).setSelection(1);
        idle();
        back(q);
        q = question(form, 2);
        assertEquals(1, find(q, Spinner.class).getSelectedItemPosition());
        // Moving away and back with the menu must leave the choice as it was, and the row read
        // after back confirms that.
        menu(q, UP);
        menu(q, DOWN);
        back(q);
        assertEquals("Is the site compliant? | Yes", rows(form).get(2));
    }

    @Test
    public void dateAndTimeAreSetAndDeletedAndThePhoneShown() {
        ActivityFormulaireView form = newForm();
        ActivityQuestionView q = question(form, 4);
        // DatePicker months start at 0, so 2 is March, which the list later shows as month 03.
        find(q, DatePicker.class).updateDate(2024, 2, 15);
        menu(q, DOWN);
        find(q, TimePicker.class).setHour(14);
        find(q, TimePicker.class).setMinute(30);
        idle();
        // The form's list is read while the question screen is still open, and it already shows
        // the time.
        assertEquals("Arrival time | 14:30", rows(form).get(5));
        // DELETE clears the time again, so after back the row shows only its label.
        menu(q, DELETE);
        menu(q, DOWN);
        assertTrue(AppStart.describe(q), AppStart.describe(q).startsWith("[Q. 7 of 14]\nManager phone\n"));
        // The phone is shown, not edited: its screen has no text field.
        assertNull(find(q, EditText.class));
        back(q);
        assertEquals(Arrays.asList("Visit date | 2024-03-15", "Arrival time", "Manager phone"), rows(form).subList(4, 7));
    }

    @Test
    public void photoDrawingAndSignatureAreTakenAndDeleted() {
        ActivityFormulaireView form = newForm();
        ActivityQuestionView q = question(form, 7);
        assertTrue(AppStart.describe(q), AppStart.describe(q).contains("\nSite photo\nPhotos 0 of 3\n"));
        // Clicking the image opens a screen that itself asks another activity for a picture. The
        // test answers that request with a 64x48 bitmap in the "data" extra, the way a camera
        // returns a thumbnail.
        find(q, ImageView.class).performClick();
        answerIn(q, camera -> shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))));
        assertTrue(AppStart.describe(q), AppStart.describe(q).contains("\nSite photo\nPhotos 1 of 3\n"));
        // The removal must survive the screen being stopped and restarted, so the count is read
        // after leaveAndReturn.
        menu(q, DELETE);
        leaveAndReturn(q);
        assertTrue(AppStart.describe(q), AppStart.describe(q).contains("\nSite photo\nPhotos 0 of 3\n"));
        menu(q, DOWN);
        assertTrue(AppStart.describe(q), AppStart.describe(q).contains("\nSketch\n"));
        find(q, ImageView.class).performClick();
        // A stroke is drawn so that Save has something to store. Save closes the drawing screen,
        // and answerIn hands its result back to q.
        answerIn(q, drawing -> {
            stroke(drawing);
            click(drawing, "Save");
        });
        menu(q, DOWN);
        assertTrue(AppStart.describe(q), AppStart.describe(q).contains("\nManager signature\n"));
        find(q, ImageView.class).performClick();
        answerIn(q, signature -> {
            stroke(signature);
            click(signature, "Save");
        });
        back(q);
        // The photo row shows camera_idle again because the photo was deleted, while the sketch
        // and signature rows show their _ok icons.
        assertEquals(Arrays.asList("Site photo [camera_idle]", "Sketch [write_ok]", "Manager signature [sign_ok]"), rows(form).subList(7, 10));
    }

    @Test
    public void aVoiceNoteIsRecordedAndTheLocationFound() throws IOException {
        ActivityFormulaireView form = newForm();
        ActivityQuestionView q = question(form, 10);
        // The first recording is deleted, so its row goes back to chat_idle; the second recording
        // is kept.
        record(q, "#!AMR\nfirst");
        menu(q, DELETE);
        assertEquals("Voice note [chat_idle]", rows(form).get(10));
        record(q, "#!AMR\n0123456789");
        menu(q, DOWN);
        LocationManager locations = (LocationManager) q.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled on the shadow location manager before Update location asks it for
        // updates.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(q, "Update location");
        // The simulated fix goes to the listener that Update location registered, and idle lets
        // the screen handle it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5017);
        fix.setLongitude(-73.5673);
        fix.setAccuracy(4);
        shadowOf(locations).simulateLocation(fix);
        idle();
        // The coordinates are checked after a stop and restart, so they must have been kept across
        // it.
        leaveAndReturn(q);
        assertTrue(AppStart.describe(q), AppStart.describe(q).contains("\n45.5017\n-73.5673\n"));
        back(q);
        assertEquals(Arrays.asList("Voice note [chat_ok]", "Location [gps_ok]"), rows(form).subList(10, 12));
    }

    @Test
    public void aDraftIsSavedAndReopensWithItsAnswers() {
        ActivityFormulaireView form = newForm();
        ActivityQuestionView q = question(form, 5);
        find(q, TimePicker.class).setHour(14);
        find(q, TimePicker.class).setMinute(30);
        // The first back leaves the question screen and the second leaves the form, which lands on
        // the forms screen with the form listed as a draft.
        ActivitySelectForms forms = (ActivitySelectForms) back(back(q));
        assertTrue(AppStart.describe(forms), AppStart.describe(forms).contains("\nDrafts\nSite inspection "));
        // Draft rows start with the model title followed by a space, as the forms screen's
        // description shows, so this prefix matches the draft in group 0.
        form = (ActivityFormulaireView) tap(forms, 0, "Site inspection ");
        assertEquals("Arrival time | 14:30", rows(form).get(5));
    }

    @Test
    public void aDraftIsDeleted() {
        ActivityQuestionView q = question(newForm(), 0);
        find(q, EditText.class).setText("Jean");
        ActivitySelectForms forms = (ActivitySelectForms) back(back(q));
        ActivityFormulaireView form = (ActivityFormulaireView) tap(forms, 0, "Site inspection ");
        // The draft's file is looked up by the edited form's fidFormulaire. Reopening the draft
        // first makes it the current edited form.
        File file = FormulaireDriver.getInstance().getFile("" + FormulaireDriver.getInstance().getCurrentEditedForm().getFidFormulaire());
        assertTrue(file.exists());
        // DELETE_FORM asks for confirmation in a SweetAlertDialog, and its confirm button deletes
        // the draft and returns to the forms screen.
        menu(form, DELETE_FORM);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        forms = (ActivitySelectForms) AppStart.follow();
        // "Drafts" followed directly by "Models" means the drafts group is now empty.
        assertTrue(AppStart.describe(forms), AppStart.describe(forms).contains("\nDrafts\nModels\n"));
        assertFalse(file.exists());
    }

    @Test
    public void aDraftWithADrawingAndASignatureReopensWithThem() {
        ActivityFormulaireView form = newForm();
        // Row 8 is the sketch, and DOWN then reaches the signature at row 9.
        ActivityQuestionView q = question(form, 8);
        find(q, ImageView.class).performClick();
        answerIn(q, drawing -> {
            stroke(drawing);
            click(drawing, "Save");
        });
        menu(q, DOWN);
        find(q, ImageView.class).performClick();
        answerIn(q, signature -> {
            stroke(signature);
            click(signature, "Save");
        });
        ActivitySelectForms forms = (ActivitySelectForms) back(back(q));
        form = (ActivityFormulaireView) tap(forms, 0, "Site inspection ");
        // After the draft is reopened, both rows show their _ok icons again.
        assertEquals(Arrays.asList("Sketch [write_ok]", "Manager signature [sign_ok]"), rows(form).subList(8, 10));
    }

    /** A new form of the model "Site inspection", on its list screen. */
    static ActivityFormulaireView newForm() {
        // The match is by prefix, so this picks the first model row whose text starts with the
        // title.
        return (ActivityFormulaireView) tap(forms(), 1, "Site inspection");
    }

    /** Taps the row of the form's list; returns the question screen it opens. */
    static ActivityQuestionView question(ActivityFormulaireView form, int row) {
        // The row is clicked by position with no view, and the position is also passed as the row
        // id.
        find(form, ListView.class).performItemClick(null, row, row);
        return (ActivityQuestionView) AppStart.follow();
    }

    static Activity menu(Activity screen, int item) {
        // DELETE, UP and DOWN must match the ids the screens give their menu items. The screen on
        // top after the click is returned.
        shadowOf(screen).clickMenuItem(item);
        return AppStart.follow();
    }

    static Activity back(Activity screen) {
        // Called twice in a row, it goes from a question screen back to the forms screen.
        screen.onBackPressed();
        return AppStart.follow();
    }

    /**
     * Runs the screen that the question screen opened for a result: the user acts on it, it closes,
     * and its result goes back to the question screen.
     */
    static void answerIn(ActivityQuestionView q, Consumer<Activity> user) {
        // Order matters: the opened screen is taken first, the user acts on it, and follow runs
        // its closing. Only then are its result code and intent handed to q.
        Activity screen = AppStart.follow();
        user.accept(screen);
        AppStart.follow();
        // The result is passed by hand, under the request q made, from the result that the closed
        // screen recorded.
        shadowOf(q).receiveResult(shadowOf(q).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // Lets q handle the result before the test reads anything.
        idle();
    }

    /** Draws a stroke with a finger near the top left of the screen's content. */
    static void stroke(Activity screen) {
        // The three events share downTime 0 and use i as event time, making one down, move, up
        // gesture on the content's first child.
        View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        float[][] points = {{20, 80}, {60, 100}, {100, 90}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            content.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], points[i][0], points[i][1], 0));
    }

    /** Records a voice note; the device's recorder writes nothing here, so the test puts the bytes in the file it records to. */
    static void record(ActivityQuestionView q, String bytes) throws IOException {
        click(q, "Record");
        // The file is written between Record and Stop, so Stop finds bytes in it. Its name must
        // match the file the question screen records to.
        Files.write(new File(q.getCacheDir(), "question_audio.amr").toPath(), bytes.getBytes(UTF_8));
        click(q, "Stop");
    }

    /** Clicks the button with this text. */
    static void click(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text contained in a view's text, ignoring case, so a longer
        // text holding this one can match first. When nothing matches, get(0) throws.
        found.get(0).performClick();
        idle();
    }

    /** The screen goes to the background and comes back, as when the user switches apps. */
    static void leaveAndReturn(Activity screen) {
        // The shadow's private controller field gives the activity's ActivityController, so the
        // real lifecycle callbacks run in this order.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /** Taps a drawn text of a row, such as a choice of a radio list. */
    static void tapText(View row, String text) {
        // The row's current size is used, so it must already be laid out; a width or height of 0
        // makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888));
        row.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        for (int t = 0; t < drawn.getTextHistoryCount(); t++) {
            if (drawn.getDrawnTextEvent(t).text.equals(text)) {
                // The touch lands one pixel right of and above the point where the text was drawn,
                // y being its baseline, so it falls on the glyphs.
                float x = drawn.getDrawnTextEvent(t).x + 1, y = drawn.getDrawnTextEvent(t).y - 1;
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not drawn");
    }

    /** Activates and syncs the device, picks the first client; returns its forms screen. */
    static ActivitySelectForms forms() {
        // Granted up front for the camera, voice and location questions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity clients = activate(CODE);
        // Row 0 of the client list that activate returns is the first client.
        find(clients, ListView.class).performItemClick(null, 0, 0);
        return (ActivitySelectForms) AppStart.follow();
    }

    /** Taps the row with this text in a group (0 drafts, 1 models) of the forms screen; returns the screen it opens. */
    static Activity tap(ActivitySelectForms forms, int group, String text) {
        ExpandableListView list = find(forms, ExpandableListView.class);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Rows are built from the adapter, and the click uses the flat list position that
        // ExpandableListView computes for this group and child.
        for (int child = 0; child < adapter.getChildrenCount(group); child++) {
            View row = adapter.getChildView(group, child, false, null, list);
            if (((TextView) find(row, TextView.class)).getText().toString().startsWith(text)) {
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                list.performItemClick(null, flat, flat);
                return AppStart.follow();
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * What each row of the form's list draws: its texts, a "*" before a text in red, and the
     * drawables it shows in brackets.
     */
    static List<String> rows(ActivityFormulaireView form) {
        ListView list = find(form, ListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rebuilt from the adapter and measured at 320 pixels wide with free
            // height. It is laid out before drawing so that the bitmap gets its size.
            View row = list.getAdapter().getView(i, null, list);
            row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            Canvas canvas = new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888));
            row.draw(canvas);
            ShadowLegacyCanvas drawn = Shadow.extract(canvas);
            StringBuilder sb = new StringBuilder();
            // Texts are joined with " | ", and a text drawn in opaque red, 0xffff0000, gets a "*"
            // before it.
            for (int t = 0; t < drawn.getTextHistoryCount(); t++)
                sb.append(t > 0 ? " | " : "").append(drawn.getDrawnTextEvent(t).paint.getColor() == 0xffff0000 ? "*" : "")
                        .append(drawn.getDrawnTextEvent(t).text);
            // The shadow canvas description is expected to name each drawn drawable as
            // drawable/name, and they are collected in draw order.
            Matcher m = Pattern.compile("drawable/(\\w+)").matcher(drawn.getDescription());
            while (m.find())
                sb.append(" [").append(m.group(1)).append("]");
            rows.add(sb.toString());
        }
        return rows;
    }

    static void idle() {
        // Runs every task queued on the main looper, so work posted by listeners is done before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a device, scaling to the same size gives the bitmap itself
    public void aStoredSignatureOfTheShownSizeIsShown() {
        ActivityFormulaireView form = newForm();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Row 9 is the signature question. The 200x200 PNG is set on its node directly, before its
        // screen opens, so the screen loads it as a stored answer.
        FormulaireDriver.getInstance().getCurrentEditedForm().getNoeudRacine().questionVisibleAtIndex(9).setValue(png.toByteArray());
        ActivityQuestionView q = question(form, 9);
        assertFalse(((BitmapDrawable) find(q, ImageView.class).getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void leavingTheLocationQuestionStopsItsUpdates() {
        // Row 11 is the location question. Leaving it by the menu and by back must each remove the
        // listener that Update location registered.
        ActivityQuestionView q = question(newForm(), 11);
        LocationManager locations = (LocationManager) q.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(q, "Update location");
        menu(q, UP);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        menu(q, DOWN);
        click(q, "Update location");
        back(q);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
