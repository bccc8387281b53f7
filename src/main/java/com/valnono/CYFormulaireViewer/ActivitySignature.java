/*
 * Builds a signature screen entirely in code: a label strip, a white area holding a touch-drawing
 * Panel, a thin black rule and a row with save and cancel buttons. The Panel turns touch events
 * into short Path segments and strokes them in onDraw with the activity's shared mPaint. The save
 * button and the back key both call save, which snapshots the content layout's drawing cache as a
 * JPEG into FormulaireSettings.blobFile, sets RESULT_OK and finishes. The cancel button finishes
 * without calling setResult. The drawing cache must be enabled in onCreate before save can read
 * it.
 */
package com.valnono.CYFormulaireViewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ActivitySignature extends Activity {
	private Panel pnlPanel;
	private LinearLayout content;
	private Button btnClear;
	private Button btnSave;
	Bitmap mBitmap;
	private Paint         mPaint;	
	boolean saveDrawing;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.GRAY);

    	// Label Signature.
    	LinearLayout  labelLayout = new LinearLayout(ActivitySignature.this);
    	// The label strip is 40 raw pixels tall with a 10 pixel margin on every side; these sizes
    	// are not scaled by screen density.
    	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, 40 );
    	p.setMargins(10, 10, 10, 10);
    	labelLayout.setLayoutParams(p);
    	labelLayout.setBackgroundColor(Color.WHITE);
    	
    	TextView signatureLabel = new TextView(ActivitySignature.this); 
    	signatureLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    	signatureLabel.setGravity(Gravity.CENTER);
    	signatureLabel.setText(R.string.labelSignature);
    	signatureLabel.setTextColor(Color.BLACK);
    	labelLayout.addView(signatureLabel);
 
    	
    	content = new LinearLayout(ActivitySignature.this);
		// The drawing area is 150 pixels tall and has no bottom margin, so the 5 pixel black bar
		// below sits directly under it like a signature line.
		p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,150);
		p.setMargins(10,10,10,0);
		content.setLayoutParams(p);
		content.setBackgroundColor(Color.WHITE);
		
		// Barre horizontal.
    	LinearLayout  horizontalLayout = new LinearLayout(ActivitySignature.this);
    	p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,5);
    	p.setMargins(10, 0, 10, 10);
    	horizontalLayout.setLayoutParams(p);
    	horizontalLayout.setBackgroundColor(Color.BLACK);
    	
  	
    	// Button
    	LinearLayout  btnLayout = new LinearLayout(ActivitySignature.this);
    	p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	p.setMargins(10, 10, 10, 1);
    	
    	btnLayout.setGravity(Gravity.BOTTOM);
		// The cancel handler is the only shown code that changes this flag, setting it to false
		// before finishing.
		this.saveDrawing = true;
 
    	
    	btnClear = new Button(this);
    	// A weight of 1 on both buttons splits the row width equally between save and cancel.
    	p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1);
    	btnClear.setLayoutParams(p);
    	btnClear.setText(R.string.cancel);
    	btnClear.setBackgroundResource(R.drawable.buttongreyround);
    	btnClear.setTextSize(FormulaireSettings.TEXT_SIZE);
    	btnClear.setOnClickListener(new Button.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{    			
    			saveDrawing = false;
    			finish();
    		}
    		
    	});

    	btnSave = new Button(this);
    	p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1);
    	btnSave.setLayoutParams(p);
    	btnSave.setText(R.string.save);
    	btnSave.setTextSize(FormulaireSettings.TEXT_SIZE);
    	btnSave.setBackgroundResource(R.drawable.buttongreyround);
    	btnSave.setOnClickListener(new Button.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			save();
    		}
    		
    	});

    	// Save is added first, so it appears on the left of cancel.
    	btnLayout.addView(btnSave);
    	btnLayout.addView(btnClear);
    	
    	layout.addView(labelLayout);
        layout.addView(content);
        layout.addView(horizontalLayout);
        layout.addView(btnLayout);
        
        pnlPanel= new Panel(this);
        pnlPanel.setBackgroundColor(Color.WHITE);
        content.addView(pnlPanel);
 
        // The cache is enabled on the container rather than the Panel, so the snapshot includes
        // the white background as well as the strokes.
        content.setDrawingCacheEnabled(true);
 
        mPaint         = new Paint();
        mPaint.setDither(false);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3);
        
        setContentView(layout);
        
    }

    /**
     * Compresses the cached bitmap of the drawing area as a JPEG at quality 55 into a byte array.
     * It stores the bytes in the static FormulaireSettings.blobFile, where other code can read
     * them once this activity has finished with RESULT_OK.
     */
    void save() {
        Bitmap signature = content.getDrawingCache();
    	
        // get the data from the cache
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.JPEG, 55, bos);
        byte[] blobInput = bos.toByteArray();
    	
    	FormulaireSettings.blobFile = blobInput;
    	
    	setResult(RESULT_OK);
        finish();
    	
    
    }
    
    /**
     * The back key saves instead of discarding, so leaving by back also returns RESULT_OK with the
     * current drawing.
     */
    @Override
    public void onBackPressed() {
        save();
    }
    
    @Override 
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * A SurfaceView that registers itself as its holder's callback but leaves all three surface
     * callbacks empty; all painting goes through invalidate and onDraw.
     */
    class Panel extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * _graphics holds the finished segments that onDraw strokes, and path is the segment
         * currently being built.
         */
        private ArrayList<Path> _graphics = new ArrayList<Path>();
        private Path path;
 
        public Panel(Context context) {
            super(context);
            getHolder().addCallback(this);
            setFocusable(true);
  
        }   
        /**
         * Replaces the segment list with an empty one, so the next draw shows only the background
         * and mBitmap.
         */
        public void reDraw() 
        {
        	_graphics = new ArrayList<Path>() ;
            setBackgroundColor(Color.WHITE);
        }
        
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down starts a zero-length segment, so a tap followed directly by up still stores a
            // path; the round cap then draws it as a dot.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
           	 	path = new Path();
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
            } 
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                
                // Each move ends the current segment at the new point, stores it, and starts a
                // fresh one there. For example, down at (10,10) followed by moves to (12,11) and
                // (15,13) stores the segments (10,10)-(12,11) and (12,11)-(15,13).
                path.lineTo(event.getX(), event.getY());
                
                _graphics.add(path);
                
                path = new Path();
                
                path.moveTo(event.getX(), event.getY());
                
                path.lineTo(event.getX(), event.getY());
                
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Up finishes the last open segment and stores it.
                path.lineTo(event.getX(), event.getY());
                
                _graphics.add(path);
            }
            // Every event triggers a redraw, and returning true keeps the move and up events of
            // the gesture coming to this view.
            invalidate();
            return true;
        }
        
        
        @Override
        public void onDraw(Canvas canvas) {
        	// When mBitmap is non-null it is drawn first at the origin, so the strokes appear on
        	// top of it.
        	if (mBitmap != null)
        		canvas.drawBitmap(mBitmap, 0, 0, null);    

       	    for(Path p : _graphics) {
        	      canvas.drawPath(p, mPaint);

       	    } 
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
 
    /**
     * Pairs a bitmap with a Coordinates object that stores the top-left corner but reads and
     * writes the bitmap's centre.
     */
    class GraphicObject {
        private Bitmap _bitmap;
        private Coordinates _coordinates;
 
        public GraphicObject(Bitmap bitmap) {
            _bitmap = bitmap;
            _coordinates = new Coordinates();
        }
        public Bitmap getGraphic() {
            return _bitmap;
        }
        public Coordinates getCoordinates() {
            return _coordinates;
        }
        public class Coordinates {
            /**
             * The default corner is (100,0). For a bitmap 40 pixels wide, getX returns 120, and
             * setX(100) stores 80 so that getX reads back 100.
             */
            private int _x = 100;
            private int _y = 0;
            public int getX() {
                return _x + _bitmap.getWidth() / 2;
            }
            public void setX(int value) {
                _x = value - _bitmap.getWidth() / 2;
            }
            public int getY() {
                return _y + _bitmap.getHeight() / 2;
            }
            public void setY(int value) {
                _y = value - _bitmap.getHeight() / 2;
            }
 
            @Override
            public String toString() {
                return "Coordinates: (" + _x + "/" + _y + ")";
            }
        }
    }
}
