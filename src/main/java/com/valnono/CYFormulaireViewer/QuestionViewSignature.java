/*
 * Shows a signature question: a title and either the stored signature or a drawing button. Tapping
 * the blank button calls onEditQuestion. That copies the node's bytes into the static
 * FormulaireSettings.blobFile and starts ActivitySignature for a result, which returns to the
 * hosting activity. getAnswer reads the same static buffer, so what it returns depends on who last
 * wrote there. The displayed bitmap is recycled when the view is detached.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

public class QuestionViewSignature extends LinearLayout implements QuestionAnswerInterface {

    CYNoeudVisible question;
    ImageView image;
    TextView questionTitle;
    public final static int QUESTIONSIGNATURE_REQUEST_CODE = 0x0107;
    Bitmap theBitmap;
    /**
     * Set once in the constructor: true only when there was no stored answer, and only then do
     * taps open the signature screen.
     */
    boolean isBlankImage;

    public QuestionViewSignature(Context context, CYNoeudVisible q) {
        super(context);

        question = q;
        this.setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        image = new ImageView(context);
        image.setOnClickListener(imageListener);

        questionTitle = new TextView(context);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18F);

        if (question.isAnswered()) {
            isBlankImage = false;

            if (theBitmap != null)
                theBitmap.recycle();

            Bitmap bmp = BitmapFactory.decodeByteArray( question.answerAsData(), 0, question.answerAsData().length );
            // A stored signature is always shown at 200x200 pixels, whatever its original size or
            // aspect. One already 200x200 comes back as itself, so it is recycled only when copied.
            theBitmap = Bitmap.createScaledBitmap( bmp, 200, 200, true);
            if( bmp != theBitmap )
                bmp.recycle();
            image.setImageBitmap(theBitmap);
        } else {
            isBlankImage = true;
            image.setImageResource(R.drawable.dessin_button);
        }

        addView(questionTitle);

        addView(image);
        updateTextView();
    }

    @Override
    public void onEditQuestion() {
        // The shared buffer is filled with this question's current bytes before the signature
        // screen starts.
        FormulaireSettings.blobFile = question.answerAsData();
        Intent intent = new Intent(getActivity(), ActivitySignature.class);
        // The result code returns to the hosting activity's onActivityResult, not to this view.
        getActivity().startActivityForResult(intent, QUESTIONSIGNATURE_REQUEST_CODE);
    }

    public Object getAnswer()
    {
        // The answer is whatever the shared buffer holds: the signature screen's result, or the
        // question's own bytes, which the question screen puts there when it is left.
        return FormulaireSettings.blobFile;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The image is cleared after recycling so the view does not draw a recycled bitmap.
        if( theBitmap != null )
        {
            theBitmap.recycle();
            image.setImageBitmap( null );
        }
        super.onDetachedFromWindow();
    }

    private View.OnClickListener imageListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Once a signature is shown, taps are ignored.
            if( isBlankImage )
                onEditQuestion();
        }
    };

    void updateTextView()
    {
        String preText = "";
        // Because of the else, validity is checked only when the obligatory check passes; either
        // case gives the same "* " marker and red title. The title is never set back to black
        // here.
        if( question.isObligatoireNotAnswered() )
        {
            questionTitle.setTextColor(Color.RED);
            preText = "* ";
        }
        else
        if( !question.isAnswerValid() )
        {
            questionTitle.setTextColor(Color.RED);
            preText = "* ";
        }

        String questionText = preText + question.questionForLangue( CYFormulaire.getLangue() );

        questionTitle.setText(questionText);

        FormulaireInterface theActivity = (FormulaireInterface) this.getContext();
        theActivity.updateQuestionHeader();
    }

    @Override
    public EditText returnEditTextView() {
        // There is no text field for a signature, so callers must accept null.
        return(null);
    }

    public Activity getActivity(){
        return ( Activity ) this.getContext();
    }
}
