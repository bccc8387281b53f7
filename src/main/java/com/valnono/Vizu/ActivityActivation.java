/*
 * Lets the user activate the device by typing a numeric code, on a screen built entirely in code
 * by createView. When checkForActivation reports true, onCreate first asks for confirmation.
 * Continuing wipes the stored pdaId, both databases, the message queue and the firstSyncGood flag;
 * cancelling closes the screen. The button hides the keyboard and calls registerPda, which hands
 * the code to a background task. That task stores the outcome in the shared result field, and its
 * completion shows a success or failure dialog. The typed code is carried across configuration
 * changes and saved state.
 */
package com.valnono.Vizu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYMessageRegisterPDA;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.Prefs;

public class ActivityActivation  extends AppCompatActivity {
	
	
	EditText editCode;
	Button buttonActivate;
	TextView text;
	/**
	 * Written by LongOperation on its background thread and read both in onPostExecute and in the
	 * result dialog's OK handler; stays false until a registration succeeds.
	 */
	boolean result = false;
	
	//--------------------------------------------------------------------------------
	@Override protected void 	onCreate (Bundle instance) 
	{
		super.onCreate(instance);
				
		// The form is built before the confirmation dialog, so choosing Continue leaves the user
		// on a ready screen.
		createView();
		
		// ask user for confirmation
		 if (VizuApp.checkForActivation() == true)
		 {
		      AlertDialog.Builder builder = new AlertDialog.Builder(ActivityActivation.this);
		        // Not cancellable, so the user has to pick Continue or Cancel to get past it.
		        builder.setCancelable(false);
		        builder.setTitle(R.string.activationHeader);
		        builder.setMessage(R.string.reactivationMsg);
		        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
						// reset database
					    Prefs.setPrefs("pdaId", "");	
						CYSqlLiteDatabase.sharedDatabase().removeServerDatabase();
						CYSqlLiteDatabase.sharedDatabase().removeLocalDatabase();
						CYMessageQueue.queue().clearQueue();	
						Prefs.setPrefs("firstSyncGood", "");
					 }
		       });
		        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					 	// Cancelling leaves the existing activation untouched and closes the
					 	// screen.
					 	finish(); 
			    }
		      });
		       AlertDialog alert = builder.create();
		       alert.show();	
		 }
			
	}
		@Override public void onConfigurationChanged(Configuration newConfig) 
		{
			// ignore orientation change because it is handled manualy
			super.onConfigurationChanged(newConfig);		
			 // createView builds a new EditText, so the typed code is read first and written back
			 // afterwards; otherwise a rotation would empty the field.
			 String code = editCode.getText().toString();
			
			createView();
			editCode.setText(code);	
			
			// Enables the action bar's Up arrow, which onOptionsItemSelected routes to
			// onBackPressed.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	
	
	
	
	private View.OnClickListener mButtonActivateListener = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    // Flags of 0 put no restriction on hiding, so the keyboard is closed however it was
		    // opened.
		    imm.hideSoftInputFromWindow(editCode.getApplicationWindowToken(), 0); 
					
			registerPda();
		}
	};
	
	//--------------------------------------------------------------------------------
	private synchronized void registerPda ()
	{
		// Runs on every tap, even when the conditions below stop the registration.
		CYSqlLiteDatabase.sharedDatabase().ensureInternalDatabaseFormat();
		
		// Registers only when no pdaId is stored and the field is non-empty; with a stored id or
		// an empty field the tap does nothing more.
		if (!(Prefs.getPrefAsStringValue("pdaId").length() > 0) && editCode.getText().length()!=0) {
		
				String code = editCode.getText().toString();
				
				// give user feedback
		        if(VizuApp.theApp.checkForNetwork(ActivityActivation.this, true))
		        {
				   // add pda id
				   // done in background thread
				   new LongOperation().execute(code);
		        }
	   }
		    
	}
	
	
	// Operation qui s'execute en thread
	// Faire sur un thread separe et afficher un message
	// d'attente
	private class LongOperation  extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params) {
	    	  // Runs off the UI thread; the returned string is not looked at by onPostExecute,
	    	  // which relies on result instead.
	    	  result = CYMessageRegisterPDA.registerWithPdaID(params[0]);
	          return "Executed";
	    }

	    @Override
	    protected void onPostExecute(String status) {
	    	
	    	// Runs on the UI thread once doInBackground returns, so it can build dialogs; both
	    	// outcomes share the same title and OK button.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ActivityActivation.this);
	        builder.setCancelable(false);
	        builder.setTitle(R.string.activationHeader);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Only a success sets forceSynchroAfterActivation and closes the screen; after
					// a failure OK just dismisses the dialog and the user stays on the form to try
					// again.
					if (result == true)  
			    	{
				      VizuApp.forceSynchroAfterActivation	= true;
					  finish();
			    	}
				 }
			   });
	    	if (result == true)  
	    	{
	    		builder.setMessage(R.string.activationSuccess);
	  	        AlertDialog alert = builder.create();
	  	        alert.show();
	    	}
	    	else
	    	{
	    		builder.setMessage(R.string.activationFail);
	  	        AlertDialog alert = builder.create();
	  	        alert.show();	    	
	    	}
	    }
		 @Override
	    protected void onPreExecute() {}

	    @Override
	    protected void onProgressUpdate(Void... values) {}
	}
	
	
	//--------------------------------------------------------------------------------
	@Override protected void 	onDestroy () 
	{	
		super.onDestroy();
		System.out.println("frmActivation onDestroy");
	}
	
	//--------------------------------------------------------------------------------
	void createView()
	{
		// Rebuilds the whole screen on each call and replaces the content view, so editCode,
		// buttonActivate and text always point to the newest widgets.
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		mainLayout.setBackgroundColor(Color.WHITE);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		setTitle(getString(R.string.activationHeader));
		
  	    layout.addView(mainLayout);
  			
  	    // The text field is reassigned three times in this method; once it returns, it holds the
  	    // support header view.
  	    text = new TextView(this);
  	    text.setText(R.string.activationInfo1);
  	    text.setTextColor(Color.BLACK);
  	    text.setMinLines(3);
  	    text.setGravity(Gravity.CENTER_HORIZONTAL);
  	    mainLayout.addView(text);
  	
  	
  	   LinearLayout linLayoutCodeClient = new LinearLayout(this);
  	
  	   text = new TextView(getApplicationContext());
  	   text.setText(R.string.activationCode);
  	   text.setTextColor(Color.BLACK);
  	
  	   editCode = new EditText(this);
  	   editCode.setHint(R.string.activationCode);
  		
  	   // Numeric input class, so the soft keyboard offers digits.
  	   editCode.setInputType(InputType.TYPE_CLASS_NUMBER);
  	   
  	   linLayoutCodeClient.addView(text);
  	   linLayoutCodeClient.addView(editCode);
  	   linLayoutCodeClient.setGravity(Gravity.CENTER_HORIZONTAL);

       mainLayout.addView(linLayoutCodeClient);
       
      LinearLayout linLayoutButton = new LinearLayout(this);
  	  linLayoutButton.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
  	  linLayoutButton.setGravity(Gravity.CENTER);
      buttonActivate = new Button(this);
	  buttonActivate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	  buttonActivate.setBackgroundResource(R.drawable.buttongreyround);
	  buttonActivate.setPadding(5, 5, 5, 5);
	  buttonActivate.offsetLeftAndRight(10);
  	  buttonActivate.setText(R.string.activationButton);
  	  buttonActivate.setTextColor(Color.BLACK);
  	  buttonActivate.setTextSize(18.0f);
  	  buttonActivate.setGravity(Gravity.CENTER);
  	  // Each rebuild attaches the same listener instance to the new button.
  	  buttonActivate.setOnClickListener(mButtonActivateListener);
  	  linLayoutButton.addView(buttonActivate);
  	  mainLayout.addView(linLayoutButton);
  	  
  	   // add logo
	   ImageView logo = new ImageView(this);
	   logo.setImageResource(R.drawable.splash);
	   
	   mainLayout.addView(logo);
  	    
  	   TextView textSite = new TextView(this);
   	   textSite.setText(R.string.appWebSite);
   	   // Turns web URLs found in the string resource into clickable links; the phone and email
   	   // rows below do the same for their own kinds.
   	   Linkify.addLinks(textSite,Linkify.WEB_URLS);
   	   textSite.setGravity(Gravity.CENTER_HORIZONTAL);
   	   mainLayout.addView(textSite);
  	   
  	   
	   // Section du support          
       text = new TextView(this);
       text.setText(R.string.appSupportTechniqueHeader);
       text.setTextColor(Color.BLACK);
       text.setGravity(Gravity.CENTER_HORIZONTAL);
       mainLayout.addView(text);
       
       
       TextView textTel = new TextView(this);
       textTel.setText(R.string.appSupportTechniqueTel);
       Linkify.addLinks(textTel,Linkify.PHONE_NUMBERS);
       textTel.setGravity(Gravity.CENTER_HORIZONTAL);  
       mainLayout.addView(textTel);
       
       TextView textEmail = new TextView(this);
       textEmail.setText(R.string.appSupportTechniqueEmail);
       Linkify.addLinks(textEmail,Linkify.EMAIL_ADDRESSES);
       textEmail.setGravity(Gravity.CENTER_HORIZONTAL);  
       mainLayout.addView(textEmail);
  	   
       editCode.requestFocus();
		
		setContentView(layout);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            onBackPressed();
	            return true;
	    }
	    // Any other menu item is reported as unhandled.
	    return false;
	}

	@Override public void 	onSaveInstanceState (Bundle icicle) 
	{ 
		super.onSaveInstanceState(icicle);
		// Stored under "activation", the key onRestoreInstanceState looks for.
		String code = editCode.getText().toString();
		if (icicle!= null)
		{
			icicle.putString("activation" ,code);
		}
	}
	//--------------------------------------------------------------------------------
	@Override public void 	onRestoreInstanceState (Bundle icicle) 
	{
		super.onRestoreInstanceState(icicle);
		// The key check means a bundle without a saved code leaves the freshly built empty field
		// as it is.
		if (icicle!= null && icicle.containsKey("activation"))
		{
			editCode.setText(icicle.getString("activation"));
		}
	}

}
