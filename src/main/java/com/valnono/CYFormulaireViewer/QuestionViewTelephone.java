/*
 * Shows a telephone question as plain text: a title, the texteMinMax line, and one line holding
 * the stored number, which Linkify makes tappable. There is no edit field and onEditQuestion does
 * nothing, so getAnswer simply reads back the node's stored string. updateTextView colours the
 * title and range line and asks the hosting activity, which must implement FormulaireInterface, to
 * refresh its header.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

public class QuestionViewTelephone extends LinearLayout implements QuestionAnswerInterface {

    CYNoeudVisible question;
    TextView questionTitle;
    TextView questionMinMax;
    TextView answer;

    public QuestionViewTelephone(Context context, CYNoeudVisible q) {
        super(context);
        question = q;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);

        this.setOrientation(LinearLayout.VERTICAL);

        questionTitle = new TextView(context);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);
        addView(questionTitle);

        questionMinMax = new TextView(context);
        addView(questionMinMax);

        answer = new TextView(context);
        answer.setSingleLine(true);
        answer.setTextColor(Color.BLACK);
        answer.setTextSize(18);

        setGravity(Gravity.CENTER_HORIZONTAL);

        // An unanswered question leaves the answer line empty.
        if( question.isAnswered() ){
            answer.setText( question.answerAsString() );
        }
        // Linkify scans the text that is present now, so it must run after setText; text set later
        // would get no links.
        Linkify.addLinks(answer, Linkify.PHONE_NUMBERS);

        this.addView(answer);

        updateTextView();
    }

    @Override
    public void onEditQuestion() {

    }

    /**
     * Reads the node directly, since nothing in this view can change the answer.
     */
    public Object getAnswer(){
        return question.answerAsString();
    }

    @Override
    public EditText returnEditTextView() {
        return(null);
    }

    void updateTextView()
    {
        // Colours go back to black first, so a question that has since passed its checks loses its
        // red.
        questionTitle.setTextColor(Color.BLACK);
        questionMinMax.setTextColor(Color.BLACK);
        String preText = "";
        if( question.isObligatoireNotAnswered() )
        {
            questionTitle.setTextColor(Color.RED);
            questionMinMax.setTextColor(Color.RED);
            preText = "* ";
        }

        // Either failed check gives the same "* " marker, added once.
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
