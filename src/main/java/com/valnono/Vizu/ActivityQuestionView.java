/*
 * Shows one visible question of the form being edited, taken from FormulaireDriver, and lets the
 * user step between visible questions. setQuestion resolves the form's current question index to a
 * visible node, rebuilds the content through loadView, which picks a question widget by type, and
 * then refreshes title and menu through updateQuestionHeader. Up and Down go through
 * relayoutQuestionView, which flushes per-type state of the outgoing question, hides the keyboard,
 * stores the new index on the form and runs setQuestion again. The form's current index is the
 * shared state; the activity keeps only a copy. Pausing saves through the driver, and results from
 * photo, signature or drawing screens copy the widget's answer into the question before
 * rebuilding.
 */
package com.valnono.Vizu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYFormulaireViewer.FormulaireInterface;
import com.valnono.CYFormulaireViewer.FormulaireSettings;
import com.valnono.CYFormulaireViewer.QuestionAnswerInterface;
import com.valnono.CYFormulaireViewer.QuestionViewAudio;
import com.valnono.CYFormulaireViewer.QuestionViewChoix;
import com.valnono.CYFormulaireViewer.QuestionViewDate;
import com.valnono.CYFormulaireViewer.QuestionViewDessin;
import com.valnono.CYFormulaireViewer.QuestionViewGPS;
import com.valnono.CYFormulaireViewer.QuestionViewNumber;
import com.valnono.CYFormulaireViewer.QuestionViewPhoto;
import com.valnono.CYFormulaireViewer.QuestionViewSignature;
import com.valnono.CYFormulaireViewer.QuestionViewTelephone;
import com.valnono.CYFormulaireViewer.QuestionViewText;
import com.valnono.CYFormulaireViewer.QuestionViewTime;
import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudChoix;
import com.valnono.cyformulaire.CYNoeudVisible;
import com.valnono.cyformulaire.CYQuestion;

public class ActivityQuestionView extends AppCompatActivity implements FormulaireInterface {

    private LinearLayout content;
    /**
     * Widget for the displayed question, replaced on every loadView; several methods cast it by
     * the type of question, so it must always be set together with question.
     */
    private QuestionAnswerInterface questionView;
    private CYFormulaire formulaire;
    private CYNoeudVisible question;
    /**
     * Zero-based copy of the form's current index, refreshed in setQuestion, updateQuestionHeader
     * and onPrepareOptionsMenu; drives the header number and whether Up and Down are enabled.
     */
    private int currentQuestion;
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null, in which case setQuestion closes the screen right away.
        this.formulaire = FormulaireDriver.getInstance().getCurrentEditedForm();

        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        this.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        this.content = new LinearLayout(this);
        content.setBackgroundColor(Color.WHITE);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.setOrientation(LinearLayout.VERTICAL);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        root.addView(content);

        // The root is installed before setQuestion fills content, since setQuestion can finish the
        // activity or add views into content.
        setContentView(root);
        setQuestion();
    }

    @Override
    public void onBackPressed() {
        forceToCloseSoftKeyboad();
        super.onBackPressed();
    }

    private void setQuestion() {
        if (this.formulaire == null) {
            finish();
            return;
        }
        this.currentQuestion = this.formulaire.getCurrentQuestionIndex();
        this.question = this.formulaire.getNoeudRacine().questionVisibleAtIndex(this.currentQuestion);
        // If no question exists at the stored index, the view falls back to the first visible
        // question; with no visible question at all, the screen closes.
        if (question == null) {
            formulaire.setCurrentQuestionIndex(0);
            this.currentQuestion = this.formulaire.getCurrentQuestionIndex();
            this.question = this.formulaire.getNoeudRacine().questionVisibleAtIndex(this.currentQuestion);
        }
        if (question == null) {
            finish();
            return;
        }

        // Drops the previous title row and question widget; loadView only appends, so without this
        // the old question would stay on screen above the new one.
        this.content.removeAllViews();
        loadView();
        // recharge menu
        updateQuestionHeader();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        boolean needRefresh = false ;
        // Only returns from the photo, signature and drawing editors trigger a refresh; every
        // other result is ignored here.
        if (requestCode == QuestionViewPhoto.QUESTIONPHOTO_REQUEST_CODE ||
                requestCode == QuestionViewSignature.QUESTIONSIGNATURE_REQUEST_CODE ||
                requestCode == QuestionViewDessin.QUESTIONDESSIN_REQUEST_CODE) needRefresh = true ;

        if (needRefresh && resultCode == Activity.RESULT_OK) {
            // récupère le formulaire
            this.formulaire = FormulaireDriver.getInstance().getCurrentEditedForm();
            // si la vue est en cours alors rafraichi
            if (this.questionView != null && this.questionView.getAnswer() != null) {
                // The answer is stored on the question first because setQuestion builds a new
                // widget from the question, which would otherwise show the old value.
                question.setValue(this.questionView.getAnswer());
                setQuestion();

            }
        }
    }

    /**
     * Adds a one-line grey title with the parent bloc's text in the app language, then the widget
     * for the question type. Without a parent bloc the title is INVISIBLE rather than GONE, so it
     * still takes its height and the widget stays at the same position.
     */
    private void loadView() {

        TextView question_title = new TextView(this);
        question_title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        question_title.setBackgroundColor(Color.LTGRAY);
        question_title.setTextColor(Color.BLACK);
        if (question.getBlocParent() != null) {
            String questionTitre = this.question.getBlocParent().questionForLangue(VizuApp.getLangue());
            question_title.setText(questionTitre);
        } else {
            question_title.setVisibility(View.INVISIBLE);
        }


        question_title.setTextSize(VizuApp.TEXT_SIZE);
        question_title.setEllipsize(TextUtils.TruncateAt.END);
        question_title.setSingleLine(true);
        content.addView(question_title);

        switch (this.question.typeQuestion()) {

            case CYQuestion.CYTypePhoto: // photo
                // The number of photos allowed comes from RecParam.getPhotosMax.
                this.questionView = new QuestionViewPhoto(this, question, RecParam.getPhotosMax());
                content.addView((View) this.questionView);
                break;

            case CYQuestion.CYTypeChoix: // choix
                this.questionView = new QuestionViewChoix(this, (CYNoeudChoix) question);
                content.addView((View) this.questionView);
                break;

            case CYQuestion.CYTypeDessin: // dessin
                this.questionView = new QuestionViewDessin(this, this.question);
                content.addView((View) this.questionView);
                break;
            case CYQuestion.CYTypeSignature: // signature
                this.questionView = new QuestionViewSignature(this, this.question);
                content.addView((View) this.questionView);
                break;

            case CYQuestion.CYTypeAudio: // audio
                this.questionView = new QuestionViewAudio(this, this.question);
                content.addView((View) this.questionView);
                break;



            case CYQuestion.CYTypeDate: // date
                this.questionView = new QuestionViewDate(this, this.question);
                content.addView((View) this.questionView);
                break;

            case CYQuestion.CYTypeHeure: // time
                this.questionView = new QuestionViewTime(this, this.question);
                content.addView((View) this.questionView);
                break;

            case CYQuestion.CYTypeGPS: // GPS
                this.questionView = new QuestionViewGPS(this, this.question);
                content.addView((View) this.questionView);
                break;

            case CYQuestion.CYTypeTelephone: // telephone
                this.questionView = new QuestionViewTelephone(this, this.question);
                content.addView((View) this.questionView);
                break;

            case CYQuestion.CYTypeTexte: // text
                this.questionView = new QuestionViewText(this, question);
                content.addView((View) this.questionView);
                // The keyboard request follows addView because forceToPopKeyboard reads the edit
                // text through questionView, which must already be the new widget.
                forceToPopKeyboard();
                break;
            case CYQuestion.CYTypeNumeric: // number
                this.questionView = new QuestionViewNumber(this, question);
                content.addView((View) this.questionView);
                forceToPopKeyboard();
                break;


            default:
                // force en type lecture seule
                question.getQuestion().setLectureSeule(true);
                this.questionView = new QuestionViewText(this, question);
                content.addView((View) this.questionView);
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The save through the driver happens before the end-of-question step, so the audio stop
        // and blob copy done there follow the save call.
        FormulaireDriver.getInstance().saveIfNeeded(null);
        doSomethingAtTheEndForAnyQuestion();
    }

    @Override
    protected void onRestart() {
        // The form is read again before the answer is copied, and the view is rebuilt only when
        // the widget has an answer.
        this.formulaire = FormulaireDriver.getInstance().getCurrentEditedForm();
        super.onRestart();
        if (questionView.getAnswer() != null) {
            question.setValue(questionView.getAnswer());
            setQuestion();
        }
    }


    final int MENU_MODIFY = 0;
    final int MENU_DELETE = 1;
    final int MENU_UP = 2;
    final int MENU_DOWN = 3;



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt from nothing each time; invalidateOptionsMenu in
        // updateQuestionHeader triggers this after every question change.
        menu.clear();

        if (this.formulaire == null) return super.onPrepareOptionsMenu(menu);

        this.currentQuestion = this.formulaire.getCurrentQuestionIndex();


        // dessin, photo, signature
        if (this.question.typeQuestion() == CYQuestion.CYTypeDessin
                || this.question.typeQuestion() == CYQuestion.CYTypePhoto
                || this.question.typeQuestion() == CYQuestion.CYTypeSignature
                ) {
            // Drawing, photo and signature share one Delete item; the date, time and audio block
            // below is exclusive of this one, so at most one Delete item appears.
            MenuItem add = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
            add.setIcon(R.drawable.ic_action_delete);
            VizuApp.setShowAsAction(add);
        }
        // date, time, audio
        if (this.question.typeQuestion() == CYQuestion.CYTypeDate
                || this.question.typeQuestion() == CYQuestion.CYTypeHeure
                || this.question.typeQuestion() == CYQuestion.CYTypeAudio
                ) {
            MenuItem add = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
            add.setIcon(R.drawable.ic_action_delete);
            VizuApp.setShowAsAction(add);
        }

        MenuItem addUp = menu.add(Menu.NONE, MENU_UP, Menu.NONE, "Up");
        addUp.setIcon(R.drawable.ic_navigation_chevron_left);
        VizuApp.setShowAsAction(addUp);
        // Up is disabled at the first visible question, index 0.
        if (this.currentQuestion == 0) addUp.setEnabled(false);

        MenuItem addDown = menu.add(Menu.NONE, MENU_DOWN, Menu.NONE, "Down");
        addDown.setIcon(R.drawable.ic_navigation_chevron_right);
        // Down is disabled at the last visible question: with 5 visible questions the index runs 0
        // to 4, and 4 >= 5 - 1 disables it.
        if (this.currentQuestion >= this.formulaire.getNoeudRacine().getNbQuestionVisible()-1) addDown.setEnabled(false);
        VizuApp.setShowAsAction(addDown);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Posted to content's queue so it runs after the current menu or click handler returns. The
     * end-of-question step must come before the index changes, because it works on question and
     * questionView, which still hold the outgoing question until setQuestion replaces them.
     */
    public void relayoutQuestionView(final int indexQ) {
       content.post(new Runnable() {
            @Override
            public void run() {
                doSomethingAtTheEndForAnyQuestion();
                forceToCloseSoftKeyboad();
                formulaire.setCurrentQuestionIndex(indexQ);
                setQuestion();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_MODIFY:
                // dessin, photo, signature
                if (question.typeQuestion() == CYQuestion.CYTypeDessin
                        || this.question.typeQuestion() == CYQuestion.CYTypePhoto
                        || this.question.typeQuestion() == CYQuestion.CYTypeSignature
                        ) {
                    questionView.onEditQuestion();
                }
                return true ;
            // Visual types and audio are cleared by storing an empty byte array, also written to
            // the shared FormulaireSettings.blobFile; date and time by an empty string.
            // setQuestion then rebuilds the widget so it shows the cleared value.
            case MENU_DELETE:
                // dessin, photo, signature
                if (question.typeQuestion() == CYQuestion.CYTypeDessin
                        || this.question.typeQuestion() == CYQuestion.CYTypePhoto
                        || this.question.typeQuestion() == CYQuestion.CYTypeSignature
                        ) {
                    FormulaireSettings.blobFile = new byte[]{};
                    question.setValue(FormulaireSettings.blobFile);
                }
                // date, time
                if (question.typeQuestion() == CYQuestion.CYTypeDate
                        || this.question.typeQuestion() == CYQuestion.CYTypeHeure) {
                    question.setValue("");
                }
                // audio
                if (question.typeQuestion() == CYQuestion.CYTypeAudio) {
                    questionView.onEditQuestion();
                    FormulaireSettings.blobFile = new byte[]{};
                    question.setValue(FormulaireSettings.blobFile);
                }
                setQuestion();
                return true ;
            case MENU_UP:
                // Up and Down step one from the form's own current index, not from the activity's
                // copy.
                relayoutQuestionView(formulaire.getCurrentQuestionIndex()-1);
                return true ;
            case MENU_DOWN:
                relayoutQuestionView(formulaire.getCurrentQuestionIndex()+1);
                return true ;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Both keyboard helpers do nothing when there is no input manager or the current widget has no
     * edit text.
     */
    void forceToCloseSoftKeyboad() {
        if (this.imm == null) return;
        if (this.questionView.returnEditTextView() == null) return;
        this.imm.hideSoftInputFromWindow(this.questionView.returnEditTextView().getWindowToken(), 0);

    }
    void forceToPopKeyboard() {
        if (this.imm == null) return;
        if (this.questionView.returnEditTextView() == null) return;
        // The input manager is taken again from the edit text's context before toggling;
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, and focus then moves to
        // the edit text.
        this.imm = (InputMethodManager) questionView.returnEditTextView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        this.questionView.returnEditTextView().requestFocus();
    }

    /**
     * Shows the index one-based: index 0 of 5 visible questions gives "Q. 1 de 5" for FR and ES
     * and "Q. 1 of 5" otherwise. reloadMenu runs after setTitle because it copies the title into
     * the custom bar.
     */
    public void reloadHeader() {

        int current = this.currentQuestion + 1;

        switch (VizuApp.getLangue()) {
            case "FR":
                setTitle("Q. " + current + " de " + formulaire.getNoeudRacine().getNbQuestionVisible());
                break ;
            case "ES":
                setTitle("Q. " + current + " de " + formulaire.getNoeudRacine().getNbQuestionVisible());
                break ;
            default:
                setTitle("Q. " + current + " of " + formulaire.getNoeudRacine().getNbQuestionVisible());
                break ;
        }

        reloadMenu();

    }

    /**
     * Copies the index from the form first, since both the menu rebuild and reloadHeader read
     * currentQuestion.
     */
    @Override
    public void updateQuestionHeader() {
        this.currentQuestion = this.formulaire.getCurrentQuestionIndex();
        invalidateOptionsMenu();
        reloadHeader();
    }

    /******** Menu action bar ***********/
    private void reloadMenu() {

        if (!VizuApp.isShowAction()) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            final View customNav = LayoutInflater.from(this).inflate(R.layout.action_bar_layout, null);
            ImageButton buttonUp = (ImageButton) customNav.findViewById(R.id.imageButtonR2);
            buttonUp.setImageResource(R.drawable.ic_navigation_chevron_left);
            buttonUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    relayoutQuestionView(formulaire.getCurrentQuestionIndex()-1);
                }
            });
            if (this.currentQuestion == 0) buttonUp.setEnabled(false);

            TextView title = (TextView) customNav.findViewById(R.id.title_text);
            title.setText(this.getTitle());

            ImageButton buttonDown = (ImageButton) customNav.findViewById(R.id.imageButtonR);
            buttonDown.setImageResource(R.drawable.ic_navigation_chevron_right);
            buttonDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    relayoutQuestionView(formulaire.getCurrentQuestionIndex()+1);
                }
            });
            if (this.currentQuestion >= this.formulaire.getNoeudRacine().getNbQuestionVisible()-1) buttonDown.setEnabled(false);

            actionBar.setCustomView(customNav);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Flushes state of the displayed question before it is left or paused. Audio presses the
     * widget's stop button; drawing, photo and signature copy the answer data into the shared
     * FormulaireSettings.blobFile; date and time move focus to their picker. The casts rely on
     * questionView having been built by loadView for this same question type.
     */
    void doSomethingAtTheEndForAnyQuestion() {
        // audio
        if (this.question.typeQuestion() == CYQuestion.CYTypeAudio) {
            ((QuestionViewAudio) this.questionView).btnStop.performClick();
        }
        // dessin, photo, signature
        if (this.question.typeQuestion() == CYQuestion.CYTypeDessin
                || this.question.typeQuestion() == CYQuestion.CYTypePhoto
                || this.question.typeQuestion() == CYQuestion.CYTypeSignature) {
            FormulaireSettings.blobFile = question.answerAsData();
        }
        // date
        if (this.question.typeQuestion() == CYQuestion.CYTypeDate) {
            ((QuestionViewDate) questionView).setFocusOnPicker();
        }
        // time
        if (this.question.typeQuestion() == CYQuestion.CYTypeHeure) {
            ((QuestionViewTime) questionView).setFocusOnPicker();
        }
    }

}
