package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.widget.EditText;

/**
 * What ActivityQuestionView asks of the view that answers the current question.
 */
public interface QuestionAnswerInterface {
    Object getAnswer();

    EditText returnEditTextView();

    void onEditQuestion();

    Activity getActivity();
}
