/*
 * Shows a free-text question: a title, the texteMinMax line, and a multi-line field that starts
 * with the node's stored answer. Each edit writes the field's text to the node as a String through
 * setValue. updateTextView then colours the title and range line and refreshes the hosting
 * activity's header. The context must be an Activity that implements FormulaireInterface.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

public class QuestionViewText extends LinearLayout implements QuestionAnswerInterface {

    CYNoeudVisible question;
    TextView questionTitle;
    TextView questionMinMax;
    EditText answerEditText;
    String answerText;
    InputMethodManager imm;

    public QuestionViewText(Context context, CYNoeudVisible q) {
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

        // The field wraps onto several lines but is at most five lines tall; longer text scrolls
        // inside it.
        answerEditText.setSingleLine( false );
        answerEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        answerEditText.setMaxLines(5);
        answerEditText.setHorizontalScrollBarEnabled(false);
        // Answers are capped at 4900 characters; typed or pasted text beyond that is cut off.
        answerEditText.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 4900 ) } );
        setGravity(Gravity.CENTER_HORIZONTAL);
        answerText = "";

        // An unanswered question starts with an empty field and an empty answerText.
        if( question.isAnswered() ){
            answerEditText.setText( question.answerAsString() );
            answerText = question.answerAsString();
        }

        // The watcher is added after the field is filled, so the initial fill does not call
        // setValue.
        answerEditText.addTextChangedListener( new TextWatcher() {
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) { /* nothing */ }
            public void onTextChanged( CharSequence s, int start, int before, int count ) {	/* nothing */ }
            public void afterTextChanged( Editable s ) {
                // The node receives a String copy of the field's text, taken after each change.
                question.setValue(getAnswer());
                updateTextView();
            }
        });

        // A read-only question still shows its text, but the field cannot take focus, so it cannot
        // be edited.
        if( question.isReadOnly() ){
            answerEditText.setFocusable(false);
        }
        this.addView(answerEditText);

        // This first call makes the marker reflect the stored answer before any typing.
        updateTextView();
    }

    @Override
    public void onEditQuestion() {

    }

    public Object getAnswer(){
        return answerEditText.getText().toString();
    }

    @Override
    public EditText returnEditTextView(){
        return(answerEditText);
    }

    void updateTextView()
    {
        // Colours go back to black first, so fixing the answer removes the red.
        questionTitle.setTextColor(Color.BLACK);
        questionMinMax.setTextColor(Color.BLACK);
        String preText = "";
        if( question.isObligatoireNotAnswered() )
        {
            questionTitle.setTextColor(Color.RED);
            questionMinMax.setTextColor(Color.RED);
            preText = "* ";
        }

        // Failing either check gives the same "* " marker, added only once.
        if( !question.isAnswerValid() )
        {
            questionTitle.setTextColor(Color.RED);
            questionMinMax.setTextColor(Color.RED);
            preText = "* ";
        }

        String questionText =  preText + question.questionForLangue( CYFormulaire.getLangue() );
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
