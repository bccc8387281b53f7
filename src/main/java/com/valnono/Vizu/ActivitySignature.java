/*
 * Captures a handwritten signature on a touch panel and passes it to the FormulaireDriver
 * singleton as JPEG bytes. The screen stacks a caption, a white drawing area holding a Panel, a
 * black baseline and a row with Save and Cancel buttons, all sized from the screen height. Panel
 * turns touch events into short Path segments kept in a list and redraws them all with the
 * activity's shared mPaint. Save snapshots the drawing area and finishes, Cancel resets the driver
 * and finishes, and the back key is ignored.
 */
package com.valnono.Vizu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnono.Vizu.formulaire.FormulaireDriver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ActivitySignature extends Activity {
	Bitmap mBitmap;

	private LinearLayout content;	
	private Panel pnlPanel;	
	private Button btnSave;
	private Button btnClear;	
	boolean saveDrawing;

	private Paint		mPaint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout mainEditor = new LinearLayout(this);
		mainEditor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));		
		mainEditor.setOrientation(LinearLayout.VERTICAL);
		mainEditor.setBackgroundColor(Color.GRAY);

		LinearLayout menuModeleEditor = new LinearLayout(this);
		float N = getResources().getDisplayMetrics().density;
		int H = getResources().getDisplayMetrics().heightPixels;
		// Smaller margins and sizes on short screens
		int marge = (int)((H >= 320) ? 8 *N:  2 * N);	
		// With H >= 320 the caption is 40 dp high and the button zone 50 dp, otherwise 30 and 40
		// dp; multiplying by the density N turns these into pixels.
		final int HLABEL= (int)((H >= 320) ? 40 * N : 30 * N);
		int HBTNZONE= (int)(N * ( (H >= 320) ? 50:40)) ;
		LinearLayout.LayoutParams vgParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,HLABEL);
		vgParam.setMargins(marge, 2*marge, marge, marge);				
		menuModeleEditor.setLayoutParams(vgParam);	
		menuModeleEditor.setBackgroundColor(Color.WHITE);	

		final TextView labelExplication = new TextView(this);			
		labelExplication.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		labelExplication.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		labelExplication.setText(R.string.labelSignature);			
		labelExplication.setTextColor(Color.BLACK);		

		menuModeleEditor.addView(labelExplication);	

		content = new LinearLayout(this);

		// The drawing area takes what is left of the screen height: with density 2 and H 1920,
		// marge 16, HLABEL 80 and HBTNZONE 100 give 1920 - 160 - 100 - 80 = 1580 pixels.
		LinearLayout.LayoutParams contentParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,H - (HLABEL * 2) - HBTNZONE - (marge * 5));
		contentParam.setMargins(marge, marge, marge, 0);							
		content.setLayoutParams(contentParam);	
		content.setBackgroundColor(Color.WHITE);			

		LinearLayout lineSignBelow = new LinearLayout(this);
		LinearLayout.LayoutParams contentReferencePointParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(getResources().getDisplayMetrics().density * 2));
		// The negative top margin pulls the 2 dp baseline up by three margins so it is drawn over
		// the lower part of the drawing area, as a line to sign on.
		contentReferencePointParam.setMargins(marge * 2, -3*marge, marge * 2, 4*marge);				
		lineSignBelow.setLayoutParams(contentReferencePointParam);	
		lineSignBelow.setBackgroundColor(Color.BLACK);

		LinearLayout btnZone = new LinearLayout(this);
		LinearLayout.LayoutParams vgbtn = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,HBTNZONE);
		vgbtn.setMargins(marge, 0, marge, 1);				
		btnZone.setPadding(marge, 0, marge, marge);								
		btnZone.setGravity(Gravity.BOTTOM);	
		// Weights 4, 1 and 4 split the row into Save, a spacer and Cancel; both buttons share one
		// LayoutParams object.
		btnZone.setWeightSum(9);

		saveDrawing = true;
		btnClear = new Button(this);			
		LayoutParams btnLayoutParam = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,4);			
		btnClear.setLayoutParams(btnLayoutParam);
		btnClear.setText(R.string.cancel);			
		btnClear.setBackgroundResource(R.drawable.buttongreyround);
		btnClear.setTextSize(18f);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveDrawing = false;
				// Cancel resets the driver instead of storing a signature.
				FormulaireDriver.getInstance().reset();
				finish();
			}
		});					

		View spacer = new View(this);
		LayoutParams single = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1);
		spacer.setLayoutParams(single);

		btnSave = new Button(this);			
		btnSave.setLayoutParams(btnLayoutParam);
		btnSave.setText(R.string.save);			
		btnSave.setTextSize(18f);
		btnSave.setBackgroundResource(R.drawable.buttongreyround);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();							
			}
		});


		btnZone.addView(btnSave);
		btnZone.addView(spacer);
		btnZone.addView(btnClear);			

		mainEditor.addView(menuModeleEditor);	
		mainEditor.addView(content);
		mainEditor.addView(lineSignBelow);
		mainEditor.addView(btnZone);		

		pnlPanel = new Panel(this);
		pnlPanel.setBackgroundColor(Color.WHITE);				

		content.addView(pnlPanel);

		// Lets save read the drawing area, with the panel and its strokes, through
		// getDrawingCache.
		content.setDrawingCacheEnabled(true);

		// One paint serves every stroke: a 3-pixel black line with round joins and caps, so the
		// zero-length segment left by a tap still shows as a dot.
		mPaint = new Paint();
		mPaint.setDither(false);				
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(3);

		setContentView(mainEditor);
	}

	/**
	 * The empty body ignores the back key, so the activity leaves only through its buttons; the
	 * home item below calls this as well and so also does nothing.
	 */
	public void onBackPressed() 
	{

	}

	void save() {
		// The cache renders only the content layout and its panel, so the baseline, a sibling
		// drawn over it, is not in the image; the bitmap is compressed at JPEG quality 55 and the
		// bytes go to FormulaireDriver before the activity finishes.
		Bitmap bitmap = this.content.getDrawingCache();				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		bitmap.compress(Bitmap.CompressFormat.JPEG, 55, baos); 			
		FormulaireDriver.getInstance().setSignature(baos.toByteArray());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			return true;
		}
		return false;
	}

	/**
	 * Pairs a bitmap with a position whose getters and setters work on the bitmap's centre while
	 * storing its top-left corner.
	 */
	class GraphicObject {
		private Bitmap _bitmap = null;
		private Coordinates _coordinates = null;

		public GraphicObject(Bitmap bitmap) {
			_bitmap = bitmap;
			_coordinates = new Coordinates();
		}

		public Bitmap getGraphic() {
			return this._bitmap;
		}

		public Coordinates getCoordinates() {
			return this._coordinates;
		}

		public class Coordinates {
			/**
			 * The default top-left x of 100 puts the centre at 100 plus half the bitmap width.
			 */
			private int _x = 100;
			private int _y = 0;

			public int getX() {
				// Example: for a bitmap 40 pixels wide, setX(100) stores 80 and getX returns 100
				// again, while toString prints the stored 80.
				return this._x + (_bitmap.getWidth() / 2);
			}

			public void setX(int x) {
				this._x = x - (_bitmap.getWidth() / 2);
			}

			public int getY() {
				return this._y + (_bitmap.getHeight() / 2);
			}

			public void setY(int y) {
				this._y = y - (_bitmap.getHeight() / 2);

			}

			public String toString() {
				return "Coordinates: (" + this._x + "/" + this._y + ")";
			}
		}
	}

	/**
	 * Drawing surface for the signature; it registers itself as its holder's callback, but the
	 * surface callbacks are empty and drawing goes through onDraw after invalidate.
	 */
	class Panel extends SurfaceView implements Callback{

		private ArrayList<Path>	_graphics	= new ArrayList<Path>();
		private Path path;

		public Panel(Context context) {
			super(context);

			getHolder().addCallback(this);
			setFocusable(true);
		}		

		public void reDraw() {
			this._graphics = new ArrayList<Path>();
			this.setBackgroundColor(Color.WHITE);
		}


		public boolean onTouchEvent(MotionEvent event) {			
			// A touch-down starts a path with a zero-length segment so a single tap still leaves a
			// mark.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				path = new Path();
				path.moveTo(event.getX(), event.getY());
				path.lineTo(event.getX(), event.getY());				
			}
			else {
				// Each move closes the current segment into _graphics and starts the next one at
				// the same point, so a stroke is stored as many short paths, all redrawn on every
				// frame.
				if(event.getAction() == MotionEvent.ACTION_MOVE) { 
					path.lineTo(event.getX(), event.getY());
					_graphics.add(path);
					path = new Path();
					path.moveTo(event.getX(), event.getY());
					path.lineTo(event.getX(), event.getY());
				}
				else {
					// Lifting the finger adds the last segment; any other action changes nothing
					// but still triggers a redraw.
					if(event.getAction() == MotionEvent.ACTION_UP) { 
						path.lineTo(event.getX(), event.getY());
						_graphics.add(path);
					}
				}
			}
			invalidate();
			return true;
		}

		public void onDraw(Canvas canvas) {
			// mBitmap, when set, is drawn first, so the strokes appear over it.
			if(mBitmap != null) { 
				canvas.drawBitmap(mBitmap, 0, 0, null);
			} 

			for(Path path : _graphics)
			{
				canvas.drawPath(path, mPaint);
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {		
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
