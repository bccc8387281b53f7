/*
 * Captures a GPS position for a question node and shows its latitude, longitude, fix time and
 * accuracy, in meters or feet. currentLocation is the single state. updateUIFromLocation writes it
 * to the node, refreshes the fields and calls adjustPrecision. The update button toggles a
 * GPSTracker that feeds fixes to onLocationChanged. That method stops updates once a fix's
 * accuracy reaches the node's minimum, when that minimum is positive. Detaching the view stops
 * updates, and attaching it asks for fine location permission if missing. The context must be an
 * Activity implementing FormulaireInterface.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudGPS;
import com.valnono.cyformulaire.CYNoeudVisible;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class QuestionViewGPS extends LinearLayout implements QuestionAnswerInterface, LocationListener {

    /**
     * Request code for the permission request; the result reaches the activity's
     * onRequestPermissionsResult.
     */
    static final int MY_PERMISSION_REQUEST_POSITION = 400;
    CYNoeudGPS question;
    TextView questionTitle;
    Button btnNewLocation;
    Button btnClearLocation;
    TextView txtAccuracy;
    TextView txtLatitude;
    TextView txtLongitude;
    TextView txtTimeOfFix;
    TextView txtPrecision;
    RadioButton radioMeter;
    RadioButton radioFeet;
    ProgressBar progressLocation;
    Location currentLocation;
    /**
     * Factor from meters to feet.
     */
    final float METERTOFEET = (float) 3.28084;
    /**
     * Target accuracy in meters, taken from the node's min(); zero or less disables the automatic
     * stop.
     */
    double precision = 0;
    /**
     * True while a GPSTracker is live; the update button's text and the progress bar follow it.
     */
    boolean isOperating = false;
    GPSTracker gps;

    /**
     * Returns the location shown. It is also stored through question.setValue in
     * updateUIFromLocation.
     */
    @Override
    public Object getAnswer() {
        return currentLocation;
    }

    /**
     * Rounds half-even to decimalP places and prints the double, so whole numbers keep ".0". For
     * example, (0, 12.5) gives "12.0" and (0, 13.5) gives "14.0".
     */
    static String stringFromScale(int decimalP, double thedouble) {
        BigDecimal newD = new BigDecimal(thedouble).setScale(decimalP, RoundingMode.HALF_EVEN);
        return "" + newD.doubleValue();
    }

    /**
     * Writes the target accuracy label and the current fix's accuracy in the chosen unit. In feet,
     * a precision of 10 becomes 32.8084 and shows "33.0". A fix accuracy of 5 m becomes 16.4042
     * and shows "16.0".
     */
    private void adjustPrecision() {
        StringBuilder explanationMessageBuilder = new StringBuilder();
        explanationMessageBuilder.append(getResources().getString(R.string.Desiredaccuracy)).append(" ");
        float multScale = 1.0f;

        if (radioMeter.isChecked()) {
            BigDecimal newD = new BigDecimal(precision).setScale(0, RoundingMode.HALF_EVEN);
            explanationMessageBuilder.append(stringFromScale(0, newD.doubleValue()));

            explanationMessageBuilder.append(" ").append(getResources().getString(R.string.meters));
            txtAccuracy.setText(explanationMessageBuilder.toString());
            multScale = 1.0f;

        }
        else {
            double tmpVal = precision * METERTOFEET;
            explanationMessageBuilder.append(stringFromScale(0, tmpVal));
            explanationMessageBuilder.append(" ").append(getResources().getString(R.string.feet));
            txtAccuracy.setText(explanationMessageBuilder.toString());
            multScale = METERTOFEET;
        }
        // The accuracy field is cleared when no location is held.
        if (currentLocation!= null)
            txtPrecision.setText("" + stringFromScale(0, currentLocation.getAccuracy() * multScale));
        else
            txtPrecision.setText("");
    }

    @Override
    public EditText returnEditTextView() {
        return null;
    }

    @Override
    public void onEditQuestion() {
        // DO nothing
    }

    public QuestionViewGPS(Context context, CYNoeudVisible question_) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // The node must be a CYNoeudGPS, or this cast throws.
        question = (CYNoeudGPS) question_;
        precision = question.min();
        questionTitle = new TextView(context);
        addView(questionTitle);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.activitegpslayout, null);
        btnNewLocation = (Button) relativeLayout.findViewById(R.id.btnnewlocation);
        btnClearLocation = (Button) relativeLayout.findViewById(R.id.btnclearlocation);
        btnNewLocation.setOnClickListener(mButtonNewLocation); //register listener
        btnClearLocation.setOnClickListener(mButtonClearLocation); //register listener
        txtAccuracy = (TextView) relativeLayout.findViewById(R.id.txtaccuracy);
        txtLatitude = (TextView) relativeLayout.findViewById(R.id.txtLatitude);
        txtLongitude = (TextView) relativeLayout.findViewById(R.id.txtlongitude);
        txtTimeOfFix = (TextView) relativeLayout.findViewById(R.id.txttimeoffix);
        txtPrecision = (TextView) relativeLayout.findViewById(R.id.txtprecision);
        radioMeter = (RadioButton) relativeLayout.findViewById(R.id.radioMeter);
        radioFeet = (RadioButton) relativeLayout.findViewById(R.id.radioFeet);
        radioFeet.setOnClickListener(mRadioPrecision);
        radioMeter.setOnClickListener(mRadioPrecision);
        progressLocation = (ProgressBar) relativeLayout.findViewById(R.id.progressBarLocation);
        progressLocation.setVisibility(View.INVISIBLE);
        TextView spacer = new TextView(context);
        spacer.setHeight(25);
        addView(spacer);
        addView(relativeLayout);
        // Starts from the node's stored location; updateUIFromLocation writes it straight back to
        // the node.
        currentLocation = question.location();
        updateUIFromLocation();
        updateTextView();
    }

    private View.OnClickListener mRadioPrecision = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustPrecision();
        }
    };

    private View.OnClickListener mButtonNewLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // XOR with true flips the flag, so each tap alternates between starting and stopping.
            isOperating = isOperating ^ true;
            if (isOperating) {
                btnNewLocation.setText(getResources().getString(R.string.Stop));
                gps = new GPSTracker(getContext());
                // Without a location source, the settings alert is shown and stopMonitoring resets
                // isOperating. The progress bar below therefore stays hidden.
                if (!gps.canGetLocation()) {
                    gps.showSettingsAlert();
                    stopMonitoring();
                } else {
                    gps.setListener(QuestionViewGPS.this);
                }
            } else {
                stopMonitoring();
            }
            progressLocation.setVisibility((isOperating) ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private View.OnClickListener mButtonClearLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing writes a null location into the node through updateUIFromLocation.
            currentLocation = null;
            updateUIFromLocation();
        }
    };

    /**
     * The title turns red with a "* " prefix when a mandatory answer is missing or the answer is
     * invalid. It then asks the host to refresh its header.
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

    /**
     * Drops the tracker, resets the button and progress bar, and rewrites the held location into
     * the node. It is safe to call with no tracker, since gps is null-checked.
     */
    protected void stopMonitoring() {
        // Sending the values to the answer
        isOperating = false;
        btnNewLocation.setText(getResources().getString(R.string.Updatelocation));
        if (gps != null) {
            gps.stopUsingGPS();
            gps = null;
        }
        progressLocation.setVisibility((!isOperating) ? View.INVISIBLE : View.VISIBLE);
        updateUIFromLocation();
    }

    @Override
    public Activity getActivity() {
        return (Activity) getContext();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view that leaves the screen, with its question or its activity, stops its updates.
        if (gps != null)
            stopMonitoring();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asked on every attach while the permission is missing.
        int hasPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSION_REQUEST_POSITION);
        }
    }

    /**
     * Every path that changes currentLocation ends here, so the node always receives the shown
     * value. Coordinates are rounded to 8 decimals.
     */
    void updateUIFromLocation() {
        question.setValue(currentLocation);
        if (currentLocation != null) {
            txtLatitude.setText(stringFromScale(8, currentLocation.getLatitude()));
            txtLongitude.setText(stringFromScale(8, currentLocation.getLongitude()));
            txtTimeOfFix.setText(CYNoeudGPS.localStringFromDate(currentLocation.getTime()));
            btnClearLocation.setVisibility(View.VISIBLE);
        }
        else {
            txtLatitude.setText("");
            txtLongitude.setText("");
            txtTimeOfFix.setText("");
            btnClearLocation.setVisibility(View.INVISIBLE);
        }
        adjustPrecision();
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        updateUIFromLocation();
        // With precision 10, a fix of accuracy 8 m stops updates, while one of 12 m keeps them
        // running.
        if (precision > 0) {
            if (currentLocation.getAccuracy() <= precision) {
                stopMonitoring();
            }
        }

    }

    /**
     * This and the two provider callbacks below are empty and exist only to satisfy
     * LocationListener.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
