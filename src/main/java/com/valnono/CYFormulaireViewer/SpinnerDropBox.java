/*
 * A TextView that works as a drop-down selector: it shows the current choice and, when clicked,
 * opens a PopupWindow holding a ListView of every choice. The constructor builds the list, its
 * container layout and the popup once, sizing the popup from the widest choice text. Each click
 * then calls showDropBox, which works out screen coordinates below or above the view and shows the
 * same popup there. Nothing here changes the text when a row is picked; setChoice does that, and
 * getListViewSpinner exposes the list view.
 */
package com.valnono.CYFormulaireViewer;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class SpinnerDropBox extends TextView {


	/**
	 * Never assigned in this class; the list actually shown is lv.
	 */
	ListView mListView;
	int  mHeight;
	int  mWidth = 0;
	TextView pThis;
	List<String>  mListChoice;
	Context mContext;
	int mLastPos;
	ListView lv;
	PopupWindow  popSpin;
	LinearLayout laySpin;
	
	public  SpinnerDropBox(Context  context, List<String>  listChoice) {
		super(context);
		mContext = context;
		pThis = this;
		mListChoice = listChoice;
		setMinWidth(67);
		setHeight(40);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 40);
		
		this.setLayoutParams(lp);
		
		this.setBackgroundResource(R.drawable.roundblackbox);
		// The first choice is the initial text, so listChoice must hold at least one entry or
		// get(0) throws.
		this.setText(mListChoice.get(0));
		this.setTextColor(android.graphics.Color.BLACK);
		this.setGravity(Gravity.CENTER);
		this.setTextSize(18);
		this.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					showDropBox();
				}
			});
		
		ArrayAdapter<String> a = new ArrayAdapter<String>(mContext.getApplicationContext() ,R.layout.simple, mListChoice);
		lv = new ListView(mContext);
		lv.setAdapter(a);
		lv.setItemsCanFocus(true);
		lv.setLayoutParams(new ViewGroup.LayoutParams(
							   ViewGroup.LayoutParams.MATCH_PARENT, 
							   ViewGroup.LayoutParams.WRAP_CONTENT));
		lv.setFocusable(false);
		lv.setBackgroundColor(android.graphics.Color.WHITE);
		laySpin = new LinearLayout(mContext);
		
		popSpin = new PopupWindow(mContext);
		popSpin.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// laySpin must already exist here because getMaxWidthOfList reads its left edge.
		popSpin.setWidth(getMaxWidthOfList());
		popSpin.setTouchable(true);
		popSpin.setFocusable(true);
		
	
		laySpin.setMinimumWidth(getMaxWidthOfList());
		laySpin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		laySpin.addView(lv);
		popSpin.setContentView(laySpin);
		
	}
	/**
	 * Width is the widest choice measured with this view's paint, plus 20dp, capped at the display
	 * width; e.g. widest text 150px at density 2 gives 150 + 0 + 40 = 190px.
	 */
	private int getMaxWidthOfList(){
		int maxwidth = 0;
		
	
		// width of the widest choice text
		for(String aChoice : mListChoice){
			if((int)getPaint().measureText(aChoice) > maxwidth)
				maxwidth =(int) getPaint().measureText(aChoice);
		}
		float dip = 20; // size in transformer in dip value
		int pixels;
		
		// transforme dip to pixel size
		pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
												 dip, 
												 mContext.getResources().getDisplayMetrics()
												);
		
		// laySpin has not been laid out yet, so its left edge is normally 0 and adds nothing.
		maxwidth = maxwidth+laySpin.getLeft()+pixels;
		
		// take care of your windows size !!
		int winsize = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		if(maxwidth > winsize)
			return winsize;
		else
			return maxwidth;
	}
	
	public void setChoice(int position) {
		mLastPos = position;
		this.setText(mListChoice.get(position));
	}

	void showDropBox(){
	
		int offset[] = new int[2];
		this.getLocationOnScreen(offset);
					
		Rect r = new Rect(offset[0], offset[1], offset[0]+this.getWidth(), offset[1]+this.getHeight());
		
		// h is later used as the estimated height of one popup row, w as the view's natural width.
		this.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int h = this.getMeasuredHeight();
		int w = this.getMeasuredWidth();

		int popx = 0;
		int popy = 0;
				
		int scr_w = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int scr_h = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		
		// If the natural width would run past the right screen edge, the popup is shifted left by
		// the overflow and clamped at 0. Otherwise it is centred on the view when the view is
		// wider than its natural width, else left-aligned.
		if( (r.left + w) > scr_w  ){
		
			popx =  r.left-(w-getWidth());
			if( popx < 0 ){
				popx = 0;
			}
		}
		else{
		
			if(getWidth() > w){
				popx = r.centerX()-w/2;		
			}
			else
				popx = r.left;
		}
		
		
		// The popup goes below the view only when the space under it exceeds one row height per
		// choice. Otherwise it is placed above, one extra pixel per row higher; e.g. h=40 and 5
		// choices put popy at top minus 205.
		if( (scr_h-r.bottom) > (h*mListChoice.size()) ){
			popy=r.bottom;
		}	
		else
			popy= (r.top-((h*mListChoice.size())+mListChoice.size()));

		// popx and popy are absolute coordinates because NO_GRAVITY is used; laySpin only supplies
		// the window token.
		popSpin.showAtLocation(laySpin, Gravity.NO_GRAVITY, popx,popy);
		
		
	}

	public int getLastPosition(){
		return mLastPos;
	}

	public ListView getListViewSpinner(){
		return lv;
	}
	
	public TextView getThis() {
		return pThis;
	}
	
}
