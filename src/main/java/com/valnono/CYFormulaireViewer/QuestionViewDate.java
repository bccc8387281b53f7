/*
 * Shows a date question as a DatePicker plus a centred button that puts back the date the picker
 * first showed. The answer is the "yyyy-MM-dd" text in textDate. setDate rebuilds it from the
 * picker and writes it to the node only when it differs, then refreshes the title. setDate is
 * reached from the picker's change listener, from the button, and from a Timer. The Timer posts
 * setDate to the UI thread every millisecond until onDetachedFromWindow cancels it. The context
 * must be an Activity implementing FormulaireInterface.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

import java.util.Timer;
import java.util.TimerTask;

public class QuestionViewDate extends LinearLayout implements QuestionAnswerInterface{

    TextView questionTitle;
    DatePicker datePicker;
    CYNoeudVisible question;
    Button btnTodayDate;
    /**
     * Last date text written to the node. setDate compares against it to skip unchanged dates.
     */
    String textDate;
    /**
     * year, month and day are refreshed by each getTextDate call; month here is 1-based, unlike
     * DatePicker's.
     */
    int year;
    int month;
    int day;

    Timer timer;
    /**
     * The date a new DatePicker shows before init runs; the today button restores it.
     */
    int initialYear, initialMonth, initialDay;
    EditText theDate;


    public QuestionViewDate(Context context, CYNoeudVisible question_) {
        super(context);
        question = question_;
        setOrientation(LinearLayout.VERTICAL);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), ViewGroup.LayoutParams.WRAP_CONTENT));
        questionTitle = new TextView(context);
        addView(questionTitle);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);
        btnTodayDate = new Button(context);
        btnTodayDate.setTextColor(Color.BLACK);
        btnTodayDate.setBackgroundResource(R.drawable.buttongreyround);
        btnTodayDate.setOnClickListener(mButtonTodayListener); //register listener
        btnTodayDate.setText(R.string.todayDate);
        btnTodayDate.setTextSize(18);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT); // The button is centered in its layout
        relativeLayout.addView(btnTodayDate,relativeParams);
        datePicker = new DatePicker(context);
        // Read before init, because init overwrites the picker's date.
        initialDay = datePicker.getDayOfMonth();
        initialMonth = datePicker.getMonth();
        initialYear = datePicker.getYear();
        textDate = "";
        if (question.isAnswered())
        {
            String value = this.question.answerAsString();
            // The stored answer is read by fixed positions: characters 0–3 for the year, 5–6 for
            // the month, 8–9 for the day. One is taken off the month because DatePicker months
            // start at 0.
            datePicker.init(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5, 7))-1, Integer.parseInt(value.substring(8, 10)), onDateChangeListener);
        }
        else
            datePicker.init(datePicker.getYear(),0,1,onDateChangeListener);
        // Seeding textDate from the initial picker state means the first poll sees no change. An
        // unanswered node is not filled until the user moves the picker.
        textDate = getTextDate();
        addView(datePicker);
        TextView spacer = new TextView(context);
        spacer.setHeight(25);
        addView(spacer);
        addView(relativeLayout);
        updateTextView();
        timer = new Timer();
        TimerTask refresh = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDate();
                    }
                });
            }
        };

        // The first run comes after 2 ms, then one every 1 ms. Each run posts setDate to the UI
        // thread through getActivity, so the context must be an Activity.
        timer.scheduleAtFixedRate(refresh, 2, 1);

    }

    @Override
    public Object getAnswer()
    {
        return textDate;
    }

    @Override
    public EditText returnEditTextView() {
        return null;
    }

    @Override
    public void onEditQuestion() {
        // DO nothing
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        /* Stopping TimerTask, otherwise we keep receiving callbacks even when
         * the view is gone.
         * purge() is also called to free the references to TimerTask.
         */
        timer.cancel();
        timer.purge();
    }



    private View.OnClickListener mButtonTodayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // updateDate may also fire the change listener. The comparison in setDate makes the
            // second call a no-op.
            datePicker.updateDate(initialYear, initialMonth, initialDay);
            setDate();

        }
    };

    /**
     * Pads month and day to two digits but not the year. For example, month 3 and day 9 give
     * "-03-09".
     */
    private String getTextDate()
    {
        year = datePicker.getYear();
        month = datePicker.getMonth() + 1;
        day = datePicker.getDayOfMonth();
        StringBuilder dateBuilder = new StringBuilder();
        dateBuilder.append(year + "-");
        if (month < 10)
            dateBuilder.append("0");
        dateBuilder.append(month + "-");
        if (day < 10)
            dateBuilder.append("0");
        dateBuilder.append(day);
        return dateBuilder.toString();
    }
    /*
        This method sets new value when the date is changed
     */
    protected void setDate()
    {
        String date = getTextDate();
        // Each poll and listener call ends here. Only a real change touches the node and the
        // title.
        if (!date.equalsIgnoreCase(textDate)) {
            textDate = date;
            question.setValue(getAnswer());
            updateTextView();
        }
    }
    private DatePicker.OnDateChangedListener onDateChangeListener = new DatePicker.OnDateChangedListener() {
        public void onDateChanged(DatePicker view, int year, int month,
                                  int day) {
            setDate();
        }
    };

    /**
     * The title turns red with a "* " prefix when a mandatory answer is missing or the answer is
     * invalid. It then asks the host to refresh its header.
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
        FormulaireInterface i = (FormulaireInterface) getContext();
        i.updateQuestionHeader();
    }
    public void setFocusOnPicker() {
        datePicker.requestFocus();
    }
    @Override
    public Activity getActivity() {
        return (Activity) getContext();
    }
}
