/*
 * Shows a time question: a title, a 24-hour TimePicker that starts at the node's calendarValue,
 * and a button that sets the picker to the current time. The answer is an "HH:mm" string kept in
 * textTime. setTime rebuilds that string from the picker and, only when it has changed, writes it
 * to the node and refreshes the title and header. setTime is called by the picker's listener, by
 * the button, and by a Timer that posts to the UI thread repeatedly until the view is detached.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudHeure;
import com.valnono.cyformulaire.CYNoeudVisible;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class QuestionViewTime extends LinearLayout implements QuestionAnswerInterface {

    CYNoeudVisible question;
    TimePicker timePicker;
    TextView questionTitle;
    /**
     * The last formatted answer; setTime compares against it so the node is written only on a real
     * change.
     */
    String textTime;
    Button btnNowTime;
    /**
     * Overwritten by each getTextTime call with the picker's current values.
     */
    int hour;
    int minute;
    int initialHour;
    int initialMin;

    public QuestionViewTime(Context context, CYNoeudVisible q) {
        super(context);
        question = q;
        this.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        LayoutParams layoutP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(layoutP);

        textTime = "";
        questionTitle = new TextView(context);
        addView(questionTitle);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);

        btnNowTime = new Button(context);
        btnNowTime.setTextColor(Color.BLACK);
        btnNowTime.setBackgroundResource( R.drawable.buttongreyround );
        btnNowTime.setOnClickListener(mButtonNowListener);
        btnNowTime.setText(R.string.actualTime);
        btnNowTime.setTextSize(18);

        RelativeLayout.LayoutParams lpButtonNow = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        lpButtonNow.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(btnNowTime, lpButtonNow);

        timePicker = new TimePicker( context );
        // In 24-hour mode the hour ranges from 0 to 23, which getTextTime formats directly.
        this.timePicker.setIs24HourView( true );

        // Throws ClassCastException unless the question is a CYNoeudHeure.
        Calendar calendar = ((CYNoeudHeure)question).calendarValue();

        int startHour = calendar.get(Calendar.HOUR_OF_DAY);
        int startMinute = calendar.get(Calendar.MINUTE);
        timePicker.setCurrentHour(startHour);
        timePicker.setCurrentMinute(startMinute);

        // Starting textTime from the picker means the first setTime writes nothing unless the
        // picker has moved.
        textTime = getTextTime();
        timePicker.setOnTimeChangedListener(onTimeListener);

        addView(timePicker);

        TextView spacer = new TextView(context);
        spacer.setHeight(25);
        addView(spacer);

        addView(relativeLayout);

        updateTextView();

        // Re-reads the picker on the UI thread at a fixed rate
        timer = new Timer();
        // The first run comes 2 ms after scheduling and then one every 1 ms; most runs do nothing,
        // because setTime writes only when the text has changed.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, and views may only be read and changed
                // on the UI thread, so setTime is posted there.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setTime();
                    }
                });
            }
        }, 2L, 1L);
    }

    Timer timer;
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without cancel, the timer thread keeps posting setTime after the view is gone; purge
        // drops the cancelled task from the queue.
        timer.cancel();
        timer.purge();
    }

    @Override
    public void onEditQuestion() {

    }

    public Object getAnswer(){
        // Returns the cached string, not a fresh reading of the picker.
        return textTime;
    }

    @Override
    public EditText returnEditTextView(){
        return(null);
    }

    /**
     * Pads each part to two digits: 9 and 5 give "09:05", while 14 and 30 give "14:30". It also
     * updates the hour and minute fields.
     */
    private String getTextTime(){
        hour = timePicker.getCurrentHour();
        minute = timePicker.getCurrentMinute();
        StringBuilder myTime = new StringBuilder();

        if( hour<10 ){
            myTime.append( "0" );
        }
        myTime.append( hour + ":" );

        if( minute<10 ){
            myTime.append( "0" ) ;
        }
        myTime.append( minute );
        return myTime.toString();
    }

    private TimePicker.OnTimeChangedListener onTimeListener = new TimePicker.OnTimeChangedListener(){
        // The listener's arguments are ignored; setTime reads the picker again itself.
        public void onTimeChanged( TimePicker view, int hourOfDay, int minute ){
            setTime();
        }
    };

    private View.OnClickListener mButtonNowListener = new View.OnClickListener(){
        public void onClick(View v) {
            // The current time is taken in the device's default time zone, through
            // Calendar.getInstance.
            Date now = new Date( System.currentTimeMillis() );
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Moving the picker can also trigger the time-changed listener; the extra setTime call
            // is harmless, because a second call with the same text writes nothing.
            timePicker.setCurrentHour( Integer.valueOf(hour));
            timePicker.setCurrentMinute(Integer.valueOf(minute));
            setTime();
        }
    };

    protected void setTime(){
        String time = getTextTime();

        // For example, if the picker still reads "09:05" and textTime is "09:05", nothing is
        // written and the header is not refreshed.
        if( ! time.equalsIgnoreCase( textTime ) ){
            textTime = time;
            question.setValue( getAnswer() );
            updateTextView();
        }
    }

    void updateTextView()
    {
        // Colours go back to black first, so a valid time removes the red.
        questionTitle.setTextColor(Color.BLACK);
        String preText = "";
        if( question.isObligatoireNotAnswered() )
        {
            questionTitle.setTextColor(Color.RED);
            preText = "* ";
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

    public void setFocusOnPicker() {
        timePicker.requestFocus();
    }

    public Activity getActivity(){
        return ( Activity ) this.getContext();
    }
}
