/*
 * Shows a photo question: a title, an image that is either the stored photo decoded from the
 * node's bytes or a camera button, and an optional "Photos n of max" counter. Tapping the image of
 * an unanswered question calls onEditQuestion. While the photo limit allows, that starts
 * ActivityCameraLauncher for a result, and the result returns to the hosting activity rather than
 * to this view. getAnswer reads a static blob in FormulaireSettings that the constructor clears.
 * Camera permission is requested each time the view is attached, and the bitmap is recycled when
 * it is detached.
 */
package com.valnono.CYFormulaireViewer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

public class QuestionViewPhoto extends LinearLayout implements QuestionAnswerInterface {

    CYNoeudVisible question;
    ImageView image;
    TextView questionTitle;
    Bitmap theBitmap;
    /**
     * Request code passed to requestPermissions; the grant or denial is reported to the hosting
     * activity's permission callback.
     */
    static final int MY_PERMISSION_REQUEST_CAMERA = 200;
    /**
     * Public so the hosting activity can recognise this result in onActivityResult.
     */
    public final static int QUESTIONPHOTO_REQUEST_CODE = 0x0106;
    /**
     * A value of 0 or less means there is no limit and no counter label.
     */
    int maxOfPhotos;
    /**
     * Set only when maxOfPhotos is positive, and counted once at construction.
     */
    int countOfPhotos;
    TextView photoMaxLbl;

    public QuestionViewPhoto(Context context, CYNoeudVisible q, int maxOfPhotos) {
        super(context);
        this.maxOfPhotos = maxOfPhotos;
        // Resets the shared image blob that getAnswer reads every time a photo view is built.
        FormulaireSettings.setImageBlob(null);
        question = q;
        setGravity(Gravity.CENTER_HORIZONTAL);
        this.setOrientation(LinearLayout.VERTICAL);

        image = new ImageView(context);
        image.setOnClickListener(imageListener);

        questionTitle = new TextView(context);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18F);

        if (question.isAnswered()) {

            if( theBitmap != null )
                theBitmap.recycle();
            System.out.println( "lire le blob photo " + question.answerAsData().length );
            Bitmap decoded = BitmapFactory.decodeByteArray( question.answerAsData(), 0, question.answerAsData().length);
            // Scaling to the same size may return the decoded bitmap itself. decoded is therefore
            // recycled only when a separate copy was made, so the displayed bitmap stays usable.
            theBitmap = Bitmap.createScaledBitmap( decoded, decoded.getWidth(), decoded.getHeight(), true );
            if( decoded != theBitmap )
                decoded.recycle();
            image.setImageBitmap(theBitmap);
            System.out.println( "setImageBitmap" );
        } else {
            // An unanswered question shows the camera button, which the click listener turns into
            // a capture request.
            image.setImageResource(R.drawable.camera_button);
        }

        addView(questionTitle);

        this.addView( image );

        // The counter label exists only when a positive limit is given.
        if( this.maxOfPhotos > 0 ) {
            // The count covers the photos of the whole form, not only this question.
            countOfPhotos = question.getFormulaire().countOfPhotos();
            photoMaxLbl = new TextView( context );
            photoMaxLbl.setGravity(Gravity.CENTER_HORIZONTAL);
            // "AN" (the app's English) in any case selects " of ", and every other language selects
            // " de ". For example, 2 photos with a maximum of 5 gives "Photos 2 of 5".
            String separator = question.getFormulaire().getLangue().equalsIgnoreCase("AN") ? " of " : " de ";
            photoMaxLbl.setText( "Photos " + countOfPhotos + separator + this.maxOfPhotos );
            this.addView(photoMaxLbl);

        }
        updateTextView();
    }

    @Override
    public void onEditQuestion() {
        // At the limit the tap does nothing; no message is shown.
        if( canTakePhoto() ) {
            Intent intent = new Intent(getActivity(), ActivityCameraLauncher.class);
            intent.putExtra("CAMERA", "LAUNCH");
            // Launched through the hosting activity, so the captured photo comes back to that
            // activity's onActivityResult.
            getActivity().startActivityForResult(intent, QUESTIONPHOTO_REQUEST_CODE);
        }
    }

    public Object getAnswer()
    {
        // Returns the shared static blob, which is null just after any photo view is built until
        // something else stores an image there.
        return FormulaireSettings.getImageBlob();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The permission is requested only when it is not already granted; the dialog's result
        // goes to the activity.
        int permission = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.CAMERA);
        if( permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions( getActivity(), new String[] { Manifest.permission.CAMERA }, MY_PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The image is cleared so the view never tries to draw the recycled bitmap.
        if( theBitmap != null )
        {
            theBitmap.recycle();
            image.setImageBitmap( null );
        }
    }

    private View.OnClickListener imageListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Taps are ignored once the question has an answer, so a stored photo cannot be
            // replaced from here.
            if (!question.isAnswered())
            {
                onEditQuestion();
            }
        }
    };

    /**
     * Allows a photo when there is no limit or room remains: a limit of 5 with 4 photos gives
     * true, 5 photos gives false, and a limit of 0 always gives true.
     */
    protected boolean canTakePhoto() {
        return( maxOfPhotos <= 0 || countOfPhotos < maxOfPhotos );
    }

    void updateTextView()
    {
        // This method only ever turns the title red; the black colour comes from the constructor.
        String preText = "";
        if( question.isObligatoireNotAnswered() )
        {
            preText = "* ";
            questionTitle.setTextColor(Color.RED);
        }

        if( !question.isAnswerValid() )
        {
            questionTitle.setTextColor(Color.RED);
            preText = "* ";
        }

        String questionText = preText + question.questionForLangue( CYFormulaire.getLangue() );
        questionTitle.setText(questionText);

        // Throws ClassCastException if the hosting context does not implement FormulaireInterface.
        FormulaireInterface theActivity = (FormulaireInterface) this.getContext();
        theActivity.updateQuestionHeader();
    }

    @Override
    public EditText returnEditTextView() {
        // There is no text field for this question type, so callers must accept null.
        return(null);
    }

    public Activity getActivity(){
        return ( Activity ) this.getContext();
    }
}
