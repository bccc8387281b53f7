/*
 * Android screen that lists client records, filters them by a search field and opens the forms
 * screen for the tapped client. It also starts server synchronisation at startup, from the action
 * bar or menu, and on resume. It listens to the sync engine's broadcasts to show or dismiss a
 * progress wheel and to rebuild the list after the Client or Param data is unpacked. listClients
 * is shared state: every refresh replaces it and then builds a new adapter on it, so the click
 * listener's position always indexes the rows on screen. The receiver exists from onCreate but is
 * registered only between onStart and onStop.
 */
package com.valnono.Vizu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.VersionComparator;
import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.Vizu.formulaire.FormulaireDriverException;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectClient extends AppCompatActivity {

	public static Context appContext;
	/**
	 * Progress wheel shown when the sync queue reports Start; the other handlers set it to null
	 * after dismissing it, so a non-null value means a wheel may still be on screen.
	 */
	ProgressDialog dialog;
	/**
	 * Refreshed from RecParam on each setClientList call and read by the adapter, so the label
	 * format follows the latest refresh.
	 */
	boolean showNoClient;			// determine if the client number has to be shown
	/**
	 * Replaced, never mutated, on each refresh, and each replacement is followed by a new adapter
	 * so a clicked position and a drawn row refer to the same list.
	 */
	private List<CYRecord> listClients = new ArrayList<CYRecord>();

	TextView title;
	EditText editSearch;
	ListView lv;
	/**
	 * Registered in onStart and unregistered in onStop on the application context; the two calls
	 * must stay paired, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	MyBroadcastReceiver currentReceiver;				// Broadcast receiver
	IntentFilter receiverFilter;
	AlertDialog errorDialog;
	public ClientsAdapter clientsAdapter;

	Button buttonOption;
	Button buttonSync;
	String searchString;

	/**
	 * Menu ids matched in onOptionsItemSelected; MENU_SYNC is the value after Menu.FIRST.
	 */
	private final int MENU_OPTIONS = Menu.FIRST;
	private final int MENU_SYNC = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VizuApp.getInstance();
		VizuApp.setClientContext(this);
		VizuApp.setServerPrefs();
		Databases.setDatabases();
		// Nothing below, up to the receiver setup, runs until the app is activated; otherwise
		// createView sends the user to the options screen.
		if (VizuApp.checkForActivation()) {
			if (VizuApp.theApp.checkForNetwork(this, false)) {
				CYSqlLiteDatabase.sharedDatabase().synchroniseWithServer();
			}
			init();
			listClients = RecClient.getAll();
			 // Shortcut for a single-client setup: with exactly one client, a parameter asking for
			 // direct access to its forms, and no newer published version, that client is selected
			 // and the forms screen is opened. Zero or several clients skip this, and in every
			 // case this screen still builds its view below.
			 if (listClients.size() == 1)
			 if (RecParam.getOneClientForm() == true)
			 if (hasNewVersion() == false) {
			 VizuApp.setClientRecord(listClients.get(0));
			 Intent i = new Intent(this, ActivitySelectForms.class);
			 startActivity(i);
			 }
		}
		// Filters the two actions the sync engine broadcasts; onStart registers the receiver with
		// this filter.
		currentReceiver = new MyBroadcastReceiver();
		receiverFilter = new IntentFilter();
		receiverFilter.addAction("CYFinishProcessQueue");
		receiverFilter.addAction("CYUnpackedDatabase");
		createView();
		// The custom bar offers the same settings and sync actions that onCreateOptionsMenu adds
		// as menu items.
		if (VizuApp.isShowAction() == false) {
			// Create custom action bar
			ActionBar actionBar = getSupportActionBar();
			final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
					Gravity.LEFT);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater inflator = LayoutInflater.from(this);
			View layout = inflator.inflate(R.layout.action_bar_layout, null);
			TextView title = ((TextView) layout.findViewById(R.id.title_text));
			title.setText(getTitle());
			ImageButton buttonSettings = (ImageButton) layout.findViewById(R.id.imageButtonR);
			buttonSettings.setImageResource(R.drawable.ic_action_settings);
			buttonSettings.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ActivitySelectClient.this, ActivityOptions.class);
					startActivity(i);
				}
			});
			ImageButton buttonSynchro = (ImageButton) layout.findViewById(R.id.imageButtonR2);
			buttonSynchro.setImageResource(R.drawable.ic_notification_sync);
			buttonSynchro.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (VizuApp.theApp.checkForNetwork(ActivitySelectClient.this, true)) {
						// An earlier wheel is dismissed and cleared first, so the Start broadcast
						// from the new sync shows a single fresh one.
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						CYSqlLiteDatabase.sharedDatabase().synchroniseWithServer();			// a spinning wheel is displayed in the handler of the event "ProcessQueue"
						// The scheduled-task timer is set again after every manual sync.
						VizuApp.setTimerForScheduledTasks();
					}
				}
			});
			actionBar.setCustomView(layout);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.buttonOption);
		item.setIcon(R.drawable.ic_action_settings);
		VizuApp.setShowAsAction(item);
		item = menu.add(Menu.NONE, MENU_SYNC, Menu.NONE, R.string.buttonSync);
		item.setIcon(R.drawable.ic_notification_sync);
		VizuApp.setShowAsAction(item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids other than the two added in onCreateOptionsMenu return false, leaving them to the
		// framework.
		switch (item.getItemId()) {
			case MENU_OPTIONS:
				Intent i = new Intent(this, ActivityOptions.class);
				startActivity(i);
				return true;
			case MENU_SYNC:
				if (VizuApp.theApp.checkForNetwork(this, true)) {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					CYSqlLiteDatabase.sharedDatabase().synchroniseWithServer();
					VizuApp.setTimerForScheduledTasks();
				}
				return true;
			}
		return false;

	}


	@Override
	protected void onResume() {
		super.onResume();
		// A dialog still held here means a wheel was up when the screen was left; it is dismissed
		// and, if the network is available, a new sync is started.
		if (dialog != null) {
			dialog.dismiss();
			if (VizuApp.theApp.checkForNetwork(ActivitySelectClient.this, false)) {
				CYSqlLiteDatabase.sharedDatabase().synchroniseWithServer();			// a spinning wheel is displayed in the handler of the event "ProcessQueue"
			}
		}
		if (VizuApp.checkForActivation()) {
			// The forced sync after activation runs on each resume until the Terminate broadcast
			// clears the flag.
			if ( VizuApp.forceSynchroAfterActivation
					&& VizuApp.theApp.checkForNetwork(ActivitySelectClient.this, false))
					   CYSqlLiteDatabase.sharedDatabase().synchroniseWithServer();			// a spinning wheel is displayed in the handler of the event "ProcessQueue"
		}

	}

	@Override
    protected void onStart() {
        VizuApp.getApp().getApplicationContext().registerReceiver(currentReceiver, receiverFilter);
		super.onStart();
		try {
			// The form driver is closed each time this screen starts; a failure is only logged, so
			// the screen still opens.
			FormulaireDriver.getInstance().close();
		} catch (FormulaireDriverException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Activation can be lost while other screens are in front; coming back without it closes
		// this screen.
		if (VizuApp.checkForActivation() == false) {
			// Stop the application
			finish();
		}
	}

	@Override
    protected void onStop() {
		System.out.println("dans onStop");
        VizuApp.getApp().getApplicationContext().unregisterReceiver(currentReceiver);
        super.onStop();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the header: a white cell holding the search field with a clear icon on its right,
	 * then the client list, all added to the layoutHeaderContent container.
	 */
	void createView() {
		setContentView(R.layout.activity_main);
		LinearLayout linearLayoutHeaderContent = (LinearLayout) findViewById(R.id.layoutHeaderContent);
		// For the header, create the layout which contains a search text field and a clear button
		RelativeLayout cellLayout = new RelativeLayout(this);
		cellLayout.setBackgroundColor(Color.WHITE);	// create a white background
		// create the search text field
		editSearch = new EditText(this);
		editSearch.setHint(R.string.editSearch);
		editSearch.setMaxLines(1);              //  only 1 line
		editSearch.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);    // auto-completion flag
		editSearch.setId(R.id.search_bar);
		editSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke re-runs the query, so the list always matches the current text.
				setClientList();
			}
		});
		cellLayout.addView(editSearch, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// add a clear button
		ImageView imageView = new ImageView(this);
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		imageView.setImageResource(R.drawable.x);
		imageView.setPadding(0, 0, 10, 0);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// setText fires the watcher, which refreshes the list; the lines after it reload
				// all clients again and hide the soft keyboard.
				editSearch.setText("");
				listClients = RecClient.getAll();
				clientsAdapter = new ClientsAdapter(ActivitySelectClient.this, R.layout.listviewcelltext, listClients);
				lv.setAdapter(clientsAdapter);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);
			}
		});
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pins the clear icon to the right edge of the cell, centred, so it sits over the end of
		// the search field.
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		cellLayout.addView(imageView, params2);
		linearLayoutHeaderContent.addView(cellLayout);
		// create the Listview
		lv = new ListView(this);
		lv.setBackgroundColor(Color.WHITE);	// create a white background
		lv.setOnItemClickListener(listViewListener);
		lv.setCacheColorHint(Color.TRANSPARENT);
		linearLayoutHeaderContent.addView(lv);
		// First adapter built on whatever onCreate loaded, which is an empty list when the app is
		// not activated.
		clientsAdapter = new ClientsAdapter(this, R.layout.listviewcelltext, listClients);
		lv.setAdapter(clientsAdapter);
		if (VizuApp.checkForActivation() == false) {
			// if not activated, go to the options screen
			Intent i = new Intent(this, ActivityOptions.class);
			startActivity(i);
		}
		else {
			// If a new version is available, display an alert window
			checkForVersionAndInstall();
			// Fills the list according to the search text, which is empty on first creation, so
			// all clients are shown.
			setClientList();
		}
        lv.requestFocus();            // to make sure the keyboard is dismissed
    }

	/**
	 * Sets language, user email and the scheduled tasks; run again when the Client or Param data
	 * is replaced.
	 */
	void init() {
		VizuApp.setLangue();
		VizuApp.setEmailUsager();
		ScheduledRegisterTask.init();
		VizuApp.setTimerForScheduledTasks ();
	}


	public void  checkForVersionAndInstall()
	{
		// The global check flag is set before the alert is shown, so the prompt appears at most
		// once while the flag stays set, even when createView runs again.
		if (hasNewVersion() && !VizuApp.getCheckVersion())	 {
			VizuApp.setCheckVersion(true);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Not cancelable, so the user must choose Download or Cancel.
			alert.setCancelable(false);
			alert.setTitle("Vizu");
			alert.setMessage( R.string.newversion);
			alert.setPositiveButton( R.string.download, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//---open the download URL in the browser
					try
					{
						// Any exception while parsing the URL or starting the viewer, such as no
						// app to open it, is caught and printed, and the dialog then stays open.
						Uri uriUrl = Uri.parse(RecParam.getDownloadUrl());
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
						dialog.cancel();
					}
					catch ( Exception e ){ e.printStackTrace(); }
				}
			});
			alert.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.create().show();
		}
	}

	public  boolean hasNewVersion()
	{
		String version = RecParam.getVersion();
		String download = RecParam.getDownloadUrl();
		// True only when both the published version and the download URL are non-empty and the
		// comparator orders the installed version before the published one; an empty version or
		// URL always gives false.
		return version.length() > 0 && download.length() > 0 && VersionComparator.sharedInstance().compare(VizuApp.theApp.getVersion(this), version) < 0 ;
	}

	private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// display the forms of the chosen client
			VizuApp.setClientRecord( listClients.get( position ));
			Intent i = new Intent(ActivitySelectClient.this, ActivitySelectForms.class);
			startActivity(i);
		}
	};


	/**
	 * Rebuilds the list: non-empty text queries searchClients with the current showNoClient flag,
	 * empty text loads all clients. For example, typing "a" and then deleting it ends with getAll.
	 */
	private void setClientList() {
		showNoClient = RecParam.getShowNoClient();
		if (editSearch.getText().toString().length() > 0)
		{
			listClients = RecClient.searchClients(editSearch.getText().toString(), showNoClient);
		}
		else
		{
			listClients = RecClient.getAll();
		}
		clientsAdapter = new ClientsAdapter(this, R.layout.listviewcelltext, listClients);
		lv.setAdapter(clientsAdapter);

	}

	/**
	 * Keeps its own reference to the list it was given; setClientList creates a new adapter rather
	 * than updating this one.
	 */
	private class ClientsAdapter extends ArrayAdapter<CYRecord> {
		private List<CYRecord> clients;

		public ClientsAdapter(Context context, int textViewResourceId, List<CYRecord> objects) {
			super(context, textViewResourceId, objects);
			this.clients = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list supplies one, and inflates a new cell only when
			// none is given.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listviewcelltext, null);
			}
			CYRecord record = clients.get(position);
			if (record != null) {
				TextView textTextView = (TextView) v.findViewById(R.id.listViewCellTextText);
				textTextView.setTextColor(Color.BLACK);
				// With the flag on, a record with noClient 42 and nom Dupont shows "42 - Dupont";
				// otherwise only "Dupont".
				if (showNoClient) {
					textTextView.setText(record.getString("noClient") + " - " + record.getString("nom"));
				}
				else {
					textTextView.setText(record.getString("nom"));
				}
				textTextView.setTextSize(VizuApp.TEXT_SIZE);
				// Long names are cut with an ellipsis on one line, keeping every row at the fixed
				// cell height.
				textTextView.setEllipsize(TextUtils.TruncateAt.END);
				textTextView.setSingleLine(true);
				textTextView.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
			}
			return v;
		}

	}


	// -------------------------------->
	// Broadcast Receiver
	// <--------------------------------
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The three status values are tested separately; a status other than Start, Terminate
			// or CYProcessQueueError changes nothing.
			if (action.equals("CYFinishProcessQueue")) {
				System.out.println("dans CYProcessQueue");
				String status = intent.getStringExtra("ProcessQueueStatus");
				if (status.equals("Start")) {
					System.out.println("dans CYProcessQueueStart");
					// ---> Display a spinning wheel
					System.out.println("dans ProgressDialog");
					// Indeterminate wheel with no title, kept in dialog so Terminate, onResume or
					// a manual sync can dismiss it.
					dialog = ProgressDialog.show(ActivitySelectClient.this, "", getString(R.string.spinningWheel), true);
				}
				if (status.equals("Terminate")) {
					// the process queue has finished: if a spinning wheel is displayed, dismiss it
					VizuApp.forceSynchroAfterActivation= false;
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					// Drops the cached form models kept by ActivitySelectForms after a finished
					// sync.
					ActivitySelectForms.dropHashTableModel();
				}
				if (status.equals("CYProcessQueueError")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySelectClient.this);
					builder.setCancelable(false);
					builder.setTitle(R.string.errorMsgTitle);
					builder.setMessage(R.string.errorMsg);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						// OK only closes the alert; the sync is not retried.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			if (action.equals("CYUnpackedDatabase")) {
				// If it is a database that has an impact on the appearance (Client, Param), set again the activity
				String databaseName = intent.getStringExtra("CYDatabaseName");
				// Only the Client and Param databases change what this screen shows, so only those
				// reset the settings and reload the list, and only while activated.
				if (databaseName.equals("Client") || databaseName.equals("Param")) {
					if (VizuApp.checkForActivation() == true) {
						init();
						setClientList();
					}
				}
			}
		}
	}

}
