/*
 * Edits an image shared through FormulaireSettings.blobFile. onCreate decodes the current bytes as
 * a background. DrawingPanel gathers strokes on an off-screen bitmap, and save writes that bitmap
 * back into blobFile. The caller should read blobFile only after RESULT_OK, because Cancel leaves
 * it as it was.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;

/**
 * Finger drawing over the current drawing, read from FormulaireSettings.blobFile. Save puts the
 * result back in blobFile as PNG bytes and returns RESULT_OK; Cancel returns without a result.
 */
public class ActivityDrawing extends Activity {
    private DrawingPanel panel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.GRAY);

        // Null or empty bytes give no background, so the page starts plain white; decodeByteArray
        // also returns null for bytes it cannot decode, with the same white result.
        byte[] current = FormulaireSettings.blobFile;
        Bitmap background = (current != null && current.length > 0)
                ? BitmapFactory.decodeByteArray(current, 0, current.length) : null;
        panel = new DrawingPanel(this, background);
        // Height 0 with weight 1 gives the panel all the height left over after the button row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        p.setMargins(10, 10, 10, 10);
        layout.addView(panel, p);

        LinearLayout btnLayout = new LinearLayout(this);
        Button btnSave = new Button(this);
        btnSave.setText(R.string.save);
        btnSave.setTextSize(FormulaireSettings.TEXT_SIZE);
        btnSave.setBackgroundResource(R.drawable.buttongreyround);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        Button btnCancel = new Button(this);
        btnCancel.setText(R.string.cancel);
        btnCancel.setTextSize(FormulaireSettings.TEXT_SIZE);
        btnCancel.setBackgroundResource(R.drawable.buttongreyround);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        btnLayout.addView(btnSave, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        btnLayout.addView(btnCancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        layout.addView(btnLayout);
        setContentView(layout);
    }

    /**
     * drawing() builds the bitmap when the view has not been laid out yet, so compress always has
     * an image; PNG ignores the quality value and keeps every pixel.
     */
    void save() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        panel.drawing().compress(Bitmap.CompressFormat.PNG, 100, bos);
        FormulaireSettings.blobFile = bos.toByteArray();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Keeps the strokes in a bitmap the size of the view, that starts as a white page with the
     * previous drawing on it.
     */
    static class DrawingPanel extends View {
        private final Bitmap background;
        /**
         * Holds the finished strokes; it is rebuilt on each size change and is null until then.
         */
        private Bitmap bitmap;
        private Canvas canvas;
        /**
         * The stroke under the finger, shown by onDraw but written to the bitmap only on
         * ACTION_UP.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint();

        DrawingPanel(Context context, Bitmap background) {
            super(context);
            this.background = background;
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5);
        }

        /**
         * Math.max keeps the size at least 1x1, since createBitmap rejects a zero width or height
         * before the first layout.
         */
        Bitmap drawing() {
            if (bitmap == null)
                onSizeChanged(Math.max(getWidth(), 1), Math.max(getHeight(), 1), 0, 0);
            return bitmap;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0)
                return;
            // The old content is copied to the top-left of the new bitmap, so strokes survive a
            // resize; going from 800x600 to 600x800 keeps only the left 600 columns.
            Bitmap previous = bitmap != null ? bitmap : background;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // White goes down first so that transparent parts of the previous image save as white.
            canvas.drawColor(Color.WHITE);
            if (previous != null)
                canvas.drawBitmap(previous, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.reset();
                    path.moveTo(x, y);
                    // The extra lineTo on the same point lets a tap with no movement leave a round
                    // dot.
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    // Makes sure canvas exists before the stroke is committed to the bitmap.
                    drawing();
                    canvas.drawPath(path, paint);
                    // Resetting after the commit stops onDraw from painting the same stroke twice.
                    path.reset();
                    break;
            }
            // Redraws on every event so the stroke in progress follows the finger.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            if (bitmap != null)
                c.drawBitmap(bitmap, 0, 0, null);
            c.drawPath(path, paint);
        }
    }
}
