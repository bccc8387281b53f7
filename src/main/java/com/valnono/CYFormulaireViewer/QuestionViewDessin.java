/*
 * Shows a drawing question as a title and a tappable image. The image is either the stored drawing
 * bytes decoded to a bitmap or a placeholder drawable. A tap copies the current bytes into the
 * static FormulaireSettings.blobFile and starts ActivityDrawing for a result. getAnswer returns
 * whatever that same static field holds. The decoded bitmap is recycled when the view leaves the
 * window.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

public class QuestionViewDessin extends LinearLayout implements QuestionAnswerInterface {

    CYNoeudVisible question;
    TextView questionTitle;
    ImageView image;
    Bitmap theBitmap;
    /**
     * Request code passed to startActivityForResult, so the host activity can tell drawing results
     * apart.
     */
    final static public int QUESTIONDESSIN_REQUEST_CODE = 265;

    @Override
    public Object getAnswer() {
        return FormulaireSettings.blobFile;
    }

    @Override
    public EditText returnEditTextView() {
        return null;
    }

    public QuestionViewDessin(Context context, CYNoeudVisible question_) {
        super(context);
        question = question_;
        setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        image = new ImageView(context);
        image.setOnClickListener(imageListener);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        questionTitle = new TextView(context);
        addView(questionTitle);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);
        addView(image, relativeParams);
        if (question.isAnswered()) {
            if (theBitmap != null) {
                theBitmap.recycle();
                theBitmap = null;
            }
            // decodeByteArray returns null for bytes it cannot decode; the image then shows
            // nothing.
            theBitmap = BitmapFactory.decodeByteArray(question.answerAsData(), 0, question.answerAsData().length);
            image.setImageBitmap(theBitmap);
        } else {
            image.setImageResource(R.drawable.dessin_button);
        }
        updateTextView();
    }

    private OnClickListener imageListener = new OnClickListener() {
        public void onClick(View v) {
            onEditQuestion();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Frees the decoded pixels and clears the image once the view leaves the window.
        if (theBitmap != null) {
            theBitmap.recycle();
            image.setImageBitmap(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onEditQuestion() {
        // blobFile is static and shared. It carries the current drawing to ActivityDrawing and is
        // also what getAnswer reports.
        FormulaireSettings.blobFile = question.answerAsData();
        Intent myIntent = new Intent(getActivity(), ActivityDrawing.class);
        getActivity().startActivityForResult(myIntent, QUESTIONDESSIN_REQUEST_CODE);
    }

    /**
     * Only turns the title red, with a "* " prefix, when a mandatory answer is missing or the
     * answer is invalid; nothing here sets it back to black. It then asks the host to refresh its
     * header.
     */
    void updateTextView() {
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
        FormulaireInterface i = (FormulaireInterface) getContext();
        i.updateQuestionHeader();
    }

    @Override
    public Activity getActivity() {
        return (Activity) getContext();
    }
}
