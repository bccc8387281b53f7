/*
 * Shows one choice question and stores the picked answer in the question node. Check box and radio
 * questions use a CellListViewQuestion, which calls didChangeValue back. Other questions use a
 * spinner whose first row is a placeholder, or a read-only text when the node is read-only. A
 * spinner pick goes through spinChoiceListener to getAnswer and then into the node. updateTextView
 * then recolours the title and asks the host to refresh its header. The view's context must be an
 * Activity that also implements FormulaireInterface.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudChoix;
import com.valnono.cyformulaire.CYNoeudVisible;

import java.util.ArrayList;

public class QuestionViewChoix extends LinearLayout implements QuestionAnswerInterface, CellListViewQuestion.CellListViewQuestionDelegate {

    /**
     * Placeholder label kept at index 0 of arrayChoix, so node choice i sits at spinner position i
     * + 1.
     */
    final String EMPTY = "--------";
    Context context = null;
    CYNoeudChoix question;
    /**
     * Built only for spinner display; stays null for check box and radio display.
     */
    ArrayList<String> arrayChoix = null;
    TextView questionTitle;
    TextView choiceReadOnly;
    Spinner spinView;
    ChoixAdapter choixAdapter;
    /**
     * Set only for check box and radio display; null when the spinner is used.
     */
    CellListViewQuestion questionDisplayView;

    @Override
    public Object getAnswer() {
        // Position 0 is the placeholder, so position p maps to choice p - 1. For example, position
        // 3 returns the fid of choice 2. The placeholder returns the Integer -1. A check box or
        // radio list has no spinner: it writes its choice into the question itself.
        if (spinView == null)
            return null;
        if (spinView.getSelectedItemPosition() > 0) {
            return question.getFidReponseAtIndex(spinView.getSelectedItemPosition() - 1);
        } else
            return (-1);
    }

    @Override
    public EditText returnEditTextView() {
        return null;
    }

    @Override
    public void onEditQuestion() {
        // DO nothing
    }

    public QuestionViewChoix(Context context, CYNoeudChoix question) {
        super(context);
        this.question = question;
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout linear = new LinearLayout(context);
        linear.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), ViewGroup.LayoutParams.WRAP_CONTENT));
        questionTitle = new TextView(context);
        addView(questionTitle);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);
        // Check box and radio nodes are drawn as a list by CellListViewQuestion; every other
        // display type gets the spinner.
        if ((this.question.typeDisplay() == CYNoeudVisible.CYDISPLAY_CHECKBOX) || (this.question.typeDisplay() == CYNoeudVisible.CYDISPLAY_RADIO)) {
            questionDisplayView = new CellListViewQuestion(getContext());
            questionDisplayView.setNoeud(question);
            questionDisplayView.setDelegate(this);
            questionDisplayView.setShowQuestion(false);
            addView(questionDisplayView);
        } else {
            // Created in the spinner branch even for editable nodes, because an answered node
            // always writes its text here. It is only added to the layout when the node is
            // read-only.
            choiceReadOnly = new TextView(context);
            //Liste déroulante pour saisie normale
            loadChoiceInArrayList();
            spinView = new Spinner(context);
            choixAdapter = new ChoixAdapter(context, android.R.layout.simple_spinner_item, arrayChoix);
            spinView.setAdapter(choixAdapter);
            choixAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    // The drop down view
            spinView.setPrompt(this.question.questionForLangue(CYFormulaire.getLangue()));
            // In read-only mode the spinner is built but never added. Its selection still mirrors
            // the stored answer, so getAnswer keeps working.
            if (this.question.isReadOnly()) {
                choiceReadOnly.setTextColor(Color.BLACK);
                choiceReadOnly.setTextSize(18);
                addView(choiceReadOnly);
            } else
                addView(spinView);
            spinView.setSelection(0);
            // A stored index that falls outside the list drops back to the placeholder. With 4
            // choices the list size is 5, so stored index 4 gives 5 >= 5 and position 0.
            if (this.question.isAnswered()) {
                choiceReadOnly.setText(this.question.answerAsString());
                //Vu que On a une valeur vide en index 0;
                if ((this.question.getSelectedIndex() + 1) >= arrayChoix.size())
                    spinView.setSelection(0);
                else
                    spinView.setSelection(this.question.getSelectedIndex() + 1);
            }
            // Registered only after the stored selection is restored, so the node is written only
            // through user selections.
            spinView.setOnItemSelectedListener(spinChoiceListener);
        }
        updateTextView();
    }

    /**
     * Rebuilds arrayChoix from the node, placeholder first. A node with zero choices yields a
     * one-row list holding only the placeholder.
     */
    void loadChoiceInArrayList() {
        arrayChoix = new ArrayList<String>();
        //Add le vide;
        arrayChoix.add(EMPTY);
        for (int i = 0; i < question.nbChoix(); i++) {
            arrayChoix.add(question.choixAtIndexAsString(i));
        }
    }

    private AdapterView.OnItemSelectedListener spinChoiceListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The placeholder answer -1 goes to the node through setIntValue; a real choice's fid
            // goes through setValue. The cast expects getAnswer to yield an Integer in both cases.
            if ((Integer) getAnswer() == -1)
                question.setIntValue((Integer) getAnswer());
            else
                question.setValue(getAnswer());
            updateTextView();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The title turns red with a "* " prefix when a mandatory answer is missing or the answer is
     * invalid; either one is enough. Otherwise it is reset to black with no prefix.
     */
    void updateTextView() {
        questionTitle.setTextColor(Color.BLACK);
        String etoile = "";
        if (question.isObligatoireNotAnswered()) {
            questionTitle.setTextColor(Color.RED);
            etoile = "* ";
        }
        if (!question.isAnswerValid()) {
            questionTitle.setTextColor(Color.RED);
            etoile = "* ";
        }
        questionTitle.setText(etoile + question.questionForLangue(CYFormulaire.getLangue()));
        // The host context must implement FormulaireInterface, or this cast throws.
        FormulaireInterface i = (FormulaireInterface) getContext();
        i.updateQuestionHeader();
    }

    /**
     * The closed spinner row is inflated fresh from listviewspinnertext on each call, ignoring
     * cnvtView, with text taken from arrayChoix. Drop-down rows keep ArrayAdapter's default view
     * with the resource set in the constructor.
     */
    private class ChoixAdapter extends ArrayAdapter<String> {

        public ChoixAdapter(Context ctx, int txtViewResourceId, ArrayList<String> objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.listviewspinnertext, null);
            TextView main_text = (TextView) mySpinner.findViewById(R.id.listViewSpinnerText);
            main_text.setTextColor(Color.BLACK);
            main_text.setTextSize(18);
            main_text.setText(arrayChoix.get(position));
            return mySpinner;
        }
    }

    /**
     * Delegate callback from CellListViewQuestion. It is registered only in check box and radio
     * mode, where questionDisplayView is set.
     */
    @Override
    public void didChangeValue() {
        updateTextView();
        questionDisplayView.requestLayout();
        invalidate();
    }

    @Override
    public Activity getActivity() {
        return (Activity) getContext();
    }
}
