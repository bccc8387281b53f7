/*
 * Builds the screen for a numeric question: a title, a line from texteMinMax, and a text field
 * that takes signed decimals and starts with the node's stored answer. Each edit copies the
 * field's content into the node through setValue. updateTextView then colours the title and range
 * line and asks the hosting activity to refresh its header. The view's context must be an Activity
 * that implements FormulaireInterface, because both casts below are unchecked.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

public class QuestionViewNumber extends LinearLayout implements QuestionAnswerInterface {

    String answerText;
    TextView questionTitle;
    TextView questionMinMax;
    CYNoeudVisible question;
    EditText answerEditText;

    public QuestionViewNumber(Context context, CYNoeudVisible q) {
        super(context);
        question = q;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);

        this.setOrientation(LinearLayout.VERTICAL);

        questionTitle = new TextView(context);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);
        addView(questionTitle);

        questionMinMax = new TextView(context);
        addView(questionMinMax);

        answerEditText = new EditText( context );

        // The keyboard offers digits plus a minus sign and a decimal point, so "-12.5" can be
        // typed but letters cannot.
        answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);

        answerEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The answer is capped at 21 characters; typed or pasted text beyond that is cut off.
        answerEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter( 21 ) });
        setGravity(Gravity.CENTER_HORIZONTAL);

        answerText = "";
        // Only an answered question fills the field; otherwise the field and answerText start as
        // empty strings.
        if( question.isAnswered() ){
            answerEditText.setText( question.answerAsString() );
            answerText = question.answerAsString();
        }
        // The watcher is added after the field is filled, so filling it does not call setValue
        // while the view is being built.
        answerEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start, int count, int after) {}
            public void onTextChanged(CharSequence s,int start, int before, int count) {	}
            public void afterTextChanged(Editable s) {
                // getAnswer returns the field's Editable, not a String, so setValue receives the
                // live text object.
                question.setValue(getAnswer());
                updateTextView();
            }
        });
        // A read-only question still shows its value, but the field cannot take focus, so it
        // cannot be edited.
        if( question.isReadOnly() ){
            answerEditText.setFocusable(false);
        }
        this.addView(answerEditText);

        // This runs once here so the marker and colours match the stored answer before any edit.
        updateTextView();
    }

    @Override
    public void onEditQuestion() {

    }

    public Object getAnswer(){
        return answerEditText.getText();
    }

    /**
     * Returns true only when Integer.valueOf parses the text: "12" and "-3" give true, while "1.5"
     * and "3000000000" (beyond int range) give false.
     */
    public boolean isInteger( String input ) {
        try{
            Integer.valueOf( input );
            return true;
        }catch(NumberFormatException e  ){
            return false;
        }
    }

    @Override
    public EditText returnEditTextView(){
        return answerEditText;
    }

    void updateTextView()
    {
        // Colours go back to black first, so a question that has become valid since the last call
        // loses its red.
        questionTitle.setTextColor(Color.BLACK);
        questionMinMax.setTextColor(Color.BLACK);
        String preText = "";
        if( question.isObligatoireNotAnswered() )
        {
            questionTitle.setTextColor(Color.RED);
            questionMinMax.setTextColor(Color.RED);
            preText = "* ";
        }

        // Either check alone gives the same "* " marker and red text, so a question that fails
        // both is marked only once.
        if( !question.isAnswerValid() )
        {
            questionTitle.setTextColor(Color.RED);
            questionMinMax.setTextColor(Color.RED);
            preText = "* ";
        }

        String questionText = preText + question.questionForLangue( CYFormulaire.getLangue() );
        questionTitle.setText(questionText);
        questionMinMax.setText(question.texteMinMax());

        // Throws ClassCastException if the hosting context does not implement FormulaireInterface.
        FormulaireInterface theActivity = (FormulaireInterface) this.getContext();
        theActivity.updateQuestionHeader();
    }

    public Activity getActivity(){
        return ( Activity ) this.getContext();
    }
}
