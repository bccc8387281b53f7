/*
 * An audio question that moves its data through two cache files. A recording is written as AMR to
 * one file, and stop reads it back into recordedData and the question. Playback copies the
 * question's stored answer into a second file for MediaPlayer. recorder and player are the shared
 * state, and stop is the only place that ends either one; both start methods call it first, so at
 * most one runs at a time.
 */
package com.valnono.CYFormulaireViewer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * An audio question. Record captures the microphone as AMR into a file; Stop ends the recording
 * or the playback and stores the recorded bytes in the question; Play plays the stored answer.
 */
public class QuestionViewAudio extends LinearLayout implements QuestionAnswerInterface {

    /**
     * Request code sent with the microphone permission request; the host activity gets it back in
     * its permission callback.
     */
    static final int MY_PERMISSION_REQUEST_AUDIO = 401;
    CYNoeudVisible question;
    TextView questionTitle;
    Button btnRecord;
    public Button btnStop;
    Button btnPlay;
    MediaRecorder recorder;
    MediaPlayer player;
    File recordFile;
    /**
     * What was recorded in this view and not yet cleared; null until a recording is stopped.
     */
    byte[] recordedData;

    public QuestionViewAudio(Context context, CYNoeudVisible question_) {
        super(context);
        question = question_;
        setOrientation(LinearLayout.VERTICAL);
        // A fixed name in the cache directory, so each new take replaces the last file.
        recordFile = new File(context.getCacheDir(), "question_audio.amr");
        questionTitle = new TextView(context);
        questionTitle.setTextColor(Color.BLACK);
        questionTitle.setTextSize(18);
        addView(questionTitle);
        btnRecord = addButton(context, R.string.record);
        btnStop = addButton(context, R.string.Stop);
        btnPlay = addButton(context, R.string.play);
        btnRecord.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startRecording();
            }
        });
        btnStop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                stop();
            }
        });
        btnPlay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startPlaying();
            }
        });
        updateTextView();
    }

    private Button addButton(Context context, int text) {
        Button button = new Button(context);
        button.setTextColor(Color.BLACK);
        button.setBackgroundResource(R.drawable.buttongreyround);
        button.setText(text);
        button.setTextSize(18);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.setMargins(10, 10, 10, 0);
        addView(button, p);
        return button;
    }

    void startRecording() {
        // Without the permission only the request is made; Record has to be tapped again once it
        // is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSION_REQUEST_AUDIO);
            return;
        }
        stop();
        try {
            // Deleting first keeps bytes from an earlier take from being read back if this
            // recorder writes nothing.
            recordFile.delete();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Record stays disabled while recording, and releaseRecorder turns it back on.
            btnRecord.setEnabled(false);
        } catch (Exception e) {
            System.out.println("QuestionViewAudio record " + e);
            // A failure at any setup step releases the recorder and re-enables Record.
            releaseRecorder();
        }
    }

    void startPlaying() {
        stop();
        // Plays whatever answer the question holds, not recordedData, so an answer this view did
        // not record can be played too.
        byte[] data = question.answerAsData();
        if (data == null || data.length == 0)
            return;
        try {
            // Written fresh from the answer bytes each time, apart from the recording file.
            File playFile = new File(getContext().getCacheDir(), "question_audio_play.amr");
            FileOutputStream out = new FileOutputStream(playFile);
            out.write(data);
            out.close();
            player = new MediaPlayer();
            player.setDataSource(playFile.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            System.out.println("QuestionViewAudio play " + e);
            player = null;
        }
    }

    /**
     * Ends playback, and ends a recording in progress: its bytes become the answer.
     */
    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (recorder != null) {
            try {
                // If stop throws, for example when it follows start too closely, the logged error
                // leaves recordedData and the question's value unchanged, but the recorder is
                // still released.
                recorder.stop();
                recordedData = Files.readAllBytes(recordFile.toPath());
                question.setValue(recordedData);
            } catch (Exception e) {
                System.out.println("QuestionViewAudio stop " + e);
            }
            releaseRecorder();
            // Refreshes the title so the red star goes once the question has an answer.
            updateTextView();
        }
    }

    private void releaseRecorder() {
        if (recorder != null)
            recorder.release();
        recorder = null;
        btnRecord.setEnabled(true);
    }

    @Override
    public Object getAnswer() {
        // Only this view's own recording; null when nothing was recorded here, even if the
        // question already holds an answer.
        return recordedData;
    }

    @Override
    public EditText returnEditTextView() {
        return null;
    }

    /**
     * Called before the answer is cleared: stops what runs and forgets this view's recording.
     */
    @Override
    public void onEditQuestion() {
        stop();
        recordedData = null;
    }

    void updateTextView() {
        String etoile = "";
        questionTitle.setTextColor(Color.BLACK);
        // Red with a leading "* " when the question is required and unanswered, or when its answer
        // is invalid.
        if (question.isObligatoireNotAnswered() || !question.isAnswerValid()) {
            questionTitle.setTextColor(Color.RED);
            etoile = "* ";
        }
        questionTitle.setText(etoile + question.questionForLangue(CYFormulaire.getLangue()));
        // The hosting context must implement FormulaireInterface, or this cast throws.
        FormulaireInterface i = (FormulaireInterface) getContext();
        i.updateQuestionHeader();
    }

    @Override
    public Activity getActivity() {
        // Likewise the hosting context must be an Activity, which the permission calls also rely
        // on.
        return (Activity) getContext();
    }
}
