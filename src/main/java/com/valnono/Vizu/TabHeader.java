/*
 * Builds a horizontal header with two tabs, Infos and Forms, that switches between
 * ActivityInfoClient and ActivitySelectForms. The constructor argument picks which tab is drawn as
 * active. Tapping the other tab starts its activity with no transition and finishes the current
 * one, so the screens replace each other instead of stacking. The labels follow VizuApp's language
 * code.
 */
package com.valnono.Vizu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabHeader extends LinearLayout {
	
	/**
	 * Pixel values for the labels' top padding and the spacer views' width.
	 */
	final int  PADDING_TOP = 8;
	final int  SPACER      = 7;
	
	/**
	 * Values for the constructor's whiteButton argument; any other value leaves both tabs without
	 * a tab background.
	 */
	final int  SELECT_INFO  = 1;
	final int  SELECT_FORMS = 2;
	
	int selectedButton;
		
	Activity thisActivity;
	
	public TabHeader(Context ctx, int whiteButton) {						
		super(ctx);

		this.selectedButton = whiteButton;		
		// ctx must be an Activity, since the click handlers start and finish screens through this
		// reference.
		this.thisActivity = (Activity)ctx;
		
		TextView _Info = new TextView(ctx);		
		_Info.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				                                            LayoutParams.WRAP_CONTENT						
				                                            )
				                                            );
		_Info.setTextColor(Color.WHITE);					
		_Info.setPadding(0, PADDING_TOP, 0,0);
		_Info.setText("  Infos  ");
		
		//langue
		if (VizuApp.getLangue().equals("ES"))
			_Info.setText("  Información  ");
		else
			_Info.setText("  Infos  ");
		
		_Info.setTypeface(null, Typeface.BOLD);
		_Info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab that is already shown does nothing.
				if (TabHeader.this.selectedButton != SELECT_INFO) {
					Intent openInfo = new Intent(TabHeader.this.thisActivity, ActivityInfoClient.class);
					thisActivity.startActivity(openInfo);
					// Zero animation ids turn off the transition, so the switch looks like a tab
					// change.
					thisActivity.overridePendingTransition(0, 0);
					thisActivity.finish();			
				}
			}
		});
				
		TextView _Forms = new TextView(ctx);		
		_Forms.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				                                             LayoutParams.WRAP_CONTENT
		                                                    )
		                                                   );
		// FR and ES have their own labels; every other code falls back to English.
		if (VizuApp.getLangue().equals("FR"))				
			_Forms.setText("  Formulaires  ");
		else
			_Forms.setText("  Forms  ");
			
		//langue
		if (VizuApp.getLangue().equals("ES"))
			_Forms.setText("  Formatos  ");
			
		_Forms.setTextColor(Color.WHITE);					
		_Forms.setPadding(0, PADDING_TOP, 0,0);
		_Forms.setTypeface(null, Typeface.BOLD);
		_Forms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TabHeader.this.selectedButton != SELECT_FORMS) {
						Intent openForms = new Intent(TabHeader.this.thisActivity, ActivitySelectForms.class);
						thisActivity.startActivity(openForms);
						thisActivity.overridePendingTransition(0, 0);
						thisActivity.finish();
					}
				}
			}
		);
		
		// Thin full-height separators drawn with the headerunder background.
		View buttomLine1 = new View(ctx);					
		buttomLine1.setLayoutParams(new LinearLayout.LayoutParams(SPACER, 
				                                                    LayoutParams.FILL_PARENT
				                                                    )
				                                                    );
		buttomLine1.setBackgroundResource(R.drawable.headerunder);
		
		View buttomLine2 = new View(ctx);					
		buttomLine2.setLayoutParams(new LinearLayout.LayoutParams(SPACER, 
				                                                    LayoutParams.FILL_PARENT
				                                                    )
				                                                    );
		buttomLine2.setBackgroundResource(R.drawable.headerunder);
		
		View buttomLine3 = new View(ctx);					
		buttomLine3.setLayoutParams(new LinearLayout.LayoutParams(SPACER, 
				                                                    LayoutParams.FILL_PARENT
				                                                    )
				                                                    );
		buttomLine3.setBackgroundResource(R.drawable.headerunder);
		
		switch (this.selectedButton) {
		case SELECT_INFO:
			_Info.setBackgroundResource(R.drawable.tabon);
			_Forms.setBackgroundResource(R.drawable.taboff);				
			break;
		case SELECT_FORMS:
			_Info.setBackgroundResource(R.drawable.taboff);
			_Forms.setBackgroundResource(R.drawable.tabon);
			break;
		}
				
		// On screen the order is Infos, spacer, Forms, spacer.
		addView(_Info);
		addView(buttomLine1);
		addView(_Forms);
		addView(buttomLine2);
	}	
}
