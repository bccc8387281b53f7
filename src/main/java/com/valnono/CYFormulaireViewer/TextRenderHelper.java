/*
 * Measures TextViews and draws them, or bitmaps, onto a Canvas, using RectFrame as a plain integer
 * rectangle. The usual sequence is renderedTextSize to get a frame, layout to give the view that
 * size, then drawTextViewOnCanvas at the frame's origin. RectFrame also offers centring and hit
 * tests, where maxX and maxY are exclusive edges.
 */
package com.valnono.CYFormulaireViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class TextRenderHelper {

	public static class RectFrame {
		int x;
		int y;
		int width;
		int height;
		
		RectFrame(int ax, int ay, int aw, int ah){
			this.x = ax;
			this.y = ay;
			this.width = aw;
			this.height = ah;
		}
		
		public static RectFrame getBounds(int aw, int ah){
			return new RectFrame(0, 0, aw, ah);
		}
		
		public int getHeight() {
			return height;
		}

		public void setHeight(int aheight) {
			this.height = aheight;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int awidth) {
			this.width = awidth;
		}

		public int getY() {
			return y;
		}

		public void setY(int ay) {
			this.y = ay;
		}

		public int getX() {
			return x;
		}

		public void setX(int ax) {
			this.x = ax;
		}
		
		public int left() {
			return x;
		}

		public int top() {
			return y;
		}

		public int maxY(){
			return y + height;
		}
		
		public int  maxX(){
			return x + width;
		}

		public int midX(){
			return x + middle(width);
		}

		public int midY() {
			return y + middle(height);
		}

		public RectFrame offsetFrame(int offsetX, int offsetY){
			return new RectFrame(offsetX + x, offsetY + y, width, height);
		}
		
		/**
		 * Halves and rounds half up, so middle(5) is 3 and middle(4) is 2.
		 */
		public static int middle(int dim){
			double middle = dim / 2.;
			return (int) Math.round(middle);
		}
		
		/**
		 * Shifts the frame so its midpoint lines up with the centre of an mwidth by mheight box at
		 * the origin, moving only in the positive direction. For example, frame (0,0,40,20) in a
		 * 100x50 box gets offset (30,15). An axis whose midpoint is already past the box centre
		 * keeps offset 0.
		 */
		public RectFrame centerFrame(int mwidth, int mheight){
			int centerX = 0 ;
			int centerY = 0;
			int msuperGauche = middle(mwidth);
			int msuperHeight = middle(mheight);
			
			if(msuperGauche > midX()){
				centerX = msuperGauche - midX();
			}
			
			if(msuperHeight > midY()){
				centerY = msuperHeight - midY();
			}	
			return offsetFrame(centerX, centerY);			
		}
		
		public  boolean contains(int xp, int yp){
			return xp >= x && xp < maxX() && yp >= y && yp < maxY();
		}
	}
	
	public static RectFrame renderedTextSize(Context context, String text, int maxWidth, float textSize, Typeface fnt){
		TextView tv = new TextView(context);
		if(fnt != null) tv.setTypeface(fnt);
		tv.setTextSize(textSize);
		tv.setText(text);
		
		return renderedTextSize(tv, maxWidth);
	}

	public static RectFrame renderedTextSize(TextView tv, int maxWidth){
		
		// AT_MOST lets text wrap at maxWidth while the height stays practically unbounded, so the
		// measured height covers every wrapped line.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST);
		tv.measure(widthSpec, heightSpec);
		int textWidth = tv.getMeasuredWidth();
		int textHeight = tv.getMeasuredHeight();
		return RectFrame.getBounds(textWidth, textHeight);
	
	}
		
	public static void drawTextViewOnCanvas(Canvas canvas, TextView text, RectFrame rect, Paint p){
		
		// The cache is built from the view's current layout size; a view that was never laid out,
		// for example with layout(), can yield a null bitmap, and then nothing is drawn.
		text.setDrawingCacheEnabled(true);
		
		Bitmap bitmap = text.getDrawingCache();
		if(bitmap != null){
			canvas.drawBitmap(bitmap, rect.getX(), rect.getY(), p == null ? text.getPaint() : p);
		}
		
		text.setDrawingCacheEnabled(false);
	}
		
	/**
	 * Only sets the view's size at origin 0,0; the drawing position comes from the rect given to
	 * drawTextViewOnCanvas.
	 */
	public static void layout(TextView text,  RectFrame rect){
		text.layout(0, 0, rect.getWidth(), rect.getHeight());
	}

	public static void drawImageOnCanvas(Canvas canvas, Bitmap image, RectFrame rect, Paint p){
		// When p is null, a new anti-aliased Paint is made on each call.
		canvas.drawBitmap(image, rect.left(), rect.top(), p == null ? new Paint(Paint.ANTI_ALIAS_FLAG) : p);
	}
	
	
}
