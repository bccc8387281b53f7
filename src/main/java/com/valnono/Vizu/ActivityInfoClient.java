/*
 * Shows the details of the client held in VizuApp's current client record as a two-column list of
 * label and value rows. onCreate builds the whole layout in code, a header plus a ListView, then
 * generateInfoClient turns the record's fields into ClientInfo rows and attaches an InfoAdapter.
 * The adapter renders each row and uses the row's type to make addresses open a map and to linkify
 * emails and phone numbers. The record is read through VizuApp, so it must already be set before
 * this activity starts.
 */
package com.valnono.Vizu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityInfoClient extends AppCompatActivity{
	/**
	 * View holder stored as the row view's tag, so a recycled row finds its two TextViews without
	 * calling findViewById again.
	 */
	class LVClientHolder
	{
		TextView textLeft;
		TextView textRight;
	}
	/**
	 * One list row: a label on the left, a value on the right, and a type that getView uses to
	 * choose the row's behaviour.
	 */
	class ClientInfo
	{
		public static final int OTHER = 0;
		public static final int PHONE = 1;
		public static final int EMAIL = 2;
		public static final int ADDRESS = 3;
		
		public String leftString;
		public String rightString;
		/**
		 * One of OTHER, PHONE, EMAIL or ADDRESS; getView treats any other value like OTHER.
		 */
		public int type;
		
		// Flattens the address into a single line usable as a map query
		public String mapAdresse()
		{
			// The replacements run in order and collapse only doubled spaces in one pass, e.g. "5,
			// Main\nTown(QC)H1A" becomes "5  Main Town QC H1A" and then "5 Main Town QC H1A".
			String lfinalString = rightString;
			lfinalString =lfinalString.replace(",", " ");
			lfinalString = lfinalString.replace("\n", " ");
			lfinalString = lfinalString.replace("(", " ");
			lfinalString = lfinalString.replace(")", " ");
			lfinalString = lfinalString.replace("  ", " ");
			return lfinalString;
		}
	}
	ListView listViewInfo;
	ArrayList<ClientInfo> clientInfo = new ArrayList<ClientInfo>();
	InfoAdapter infoAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LinearLayout root = new LinearLayout(this); 
		ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
				
		root.setLayoutParams(rootParams);
		root.setOrientation(LinearLayout.VERTICAL);
		
		// The title is the client name, so the client record must be set before this activity is
		// created.
		this.setTitle(VizuApp.clientRecord.getString("nom"));
		RelativeLayout headerContainer = new RelativeLayout(this);
		headerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerContainer.setBackgroundResource(R.drawable.headerunder);
		
		RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The tab header sits at the right edge of the header strip.
		headerContainer.addView(new TabHeader(this,1), rlLayoutParams);
		root.addView(headerContainer);


	    listViewInfo = new ListView(this);
	    
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
				
				listViewInfo.setLayoutParams(p);
				listViewInfo.setBackgroundColor(Color.WHITE);
		listViewInfo.setCacheColorHint(Color.TRANSPARENT);
		// Must run after listViewInfo is created, because generateInfoClient sets the adapter on
		// it.
		generateInfoClient();
		root.addView(listViewInfo);
		setContentView(root);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the Up arrow is handled, and it acts like Back; any other item returns false.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	    }
	    return false;
	}
	/**
	 * Rebuilds the rows in a fixed order: name, client number, rank, address, email, phone, fax,
	 * note. Optional fields with an empty value are skipped, but the name, number and address rows
	 * are always added.
	 */
	private void generateInfoClient()
	{
		clientInfo.clear();
		ClientInfo lci = new ClientInfo();
		lci.leftString = this.getString(R.string.name);
		lci.rightString = VizuApp.getClientRecord().getString("nom");
		lci.type = ClientInfo.OTHER;
		clientInfo.add(lci);
		
		lci = new ClientInfo();
		lci.leftString = this.getString(R.string.noclient);
		lci.rightString = VizuApp.getClientRecord().getString("noClient");
		lci.type = ClientInfo.OTHER;
		clientInfo.add(lci);
		
		// Optional fields are tested with length(), so each of them must return a string and never
		// null.
		if (VizuApp.getClientRecord().getString("rank").length()>0)
		{
		
			lci = new ClientInfo();
			lci.leftString = this.getString(R.string.rank);
			lci.rightString = VizuApp.getClientRecord().getString("rank");
			lci.type = ClientInfo.OTHER;
			clientInfo.add(lci);
		}
		// Example: bureau "4", noCivique "10", rue "Main", ville "Town", province "QC", codePostal
		// "H1A", with no adresse2 or pays, gives "4-10, Main\nTown(QC)H1A".
		StringBuilder address = new StringBuilder(); 
		if (VizuApp.getClientRecord().getString("bureau").length()>0)
		{
			address.append(VizuApp.getClientRecord().getString("bureau"));
			address.append("-");
		}	
		address.append(VizuApp.getClientRecord().getString("noCivique"));
		address.append(", ");
		address.append(VizuApp.getClientRecord().getString("rue"));
		address.append("\n");

		if (VizuApp.getClientRecord().getString("adresse2").length()>0)
		{
			address.append(VizuApp.getClientRecord().getString("adresse2"));
			address.append("\n");
		}

		address.append(VizuApp.getClientRecord().getString("ville"));
		if (VizuApp.getClientRecord().getString("province").length()>0)
		{
			address.append("(");
			address.append(VizuApp.getClientRecord().getString("province"));
			address.append(")");

		}
		// The postal code follows the province or the city with no separator.
		address.append(VizuApp.getClientRecord().getString("codePostal"));
		if (VizuApp.getClientRecord().getString("pays").length()>0)
		{
			address.append("\n");
			address.append(VizuApp.getClientRecord().getString("pays"));

		}
		lci = new ClientInfo();
		lci.leftString = this.getString(R.string.address);
		lci.rightString = address.toString();
		lci.type = ClientInfo.ADDRESS;
		clientInfo.add(lci);

		if (VizuApp.getClientRecord().getString("email").length()>0)
		{
		
			lci = new ClientInfo();
			lci.leftString = this.getString(R.string.email);
			lci.rightString = VizuApp.getClientRecord().getString("email");
			lci.type = ClientInfo.EMAIL;
			clientInfo.add(lci);
		}
		if (VizuApp.getClientRecord().getString("telephone").length()>0)
		{
		
			lci = new ClientInfo();
			lci.leftString = this.getString(R.string.phone);
			lci.rightString = VizuApp.getClientRecord().getString("telephone");
			lci.type = ClientInfo.PHONE;
			clientInfo.add(lci);
		}

		if (VizuApp.getClientRecord().getString("fax").length()>0)
		{
		
			lci = new ClientInfo();
			lci.leftString = this.getString(R.string.fax);
			lci.rightString = VizuApp.getClientRecord().getString("fax");
			lci.type = ClientInfo.OTHER;
			clientInfo.add(lci);
		}

		if (VizuApp.getClientRecord().getString("note").length()>0)
		{
		
			lci = new ClientInfo();
			lci.leftString = this.getString(R.string.note);
			lci.rightString = VizuApp.getClientRecord().getString("note");
			lci.type = ClientInfo.OTHER;
			clientInfo.add(lci);
		}

		// The adapter shares the clientInfo list, and getView reads rows from that same list by
		// position.
		infoAdapter = new InfoAdapter(this,R.layout.listviewcelltext,clientInfo);
		listViewInfo.setAdapter(infoAdapter);
	}
	private class InfoAdapter extends ArrayAdapter<ClientInfo>
	{
    	// Opens the address in a map application
    	private class MyOnClickListener implements View.OnClickListener{ 
    	    /**
    	     * Holder of the row that was clicked; the text is read at click time, not when the
    	     * listener is built.
    	     */
    	    private LVClientHolder lvHolder; 
    	    
    	    public MyOnClickListener(LVClientHolder lvHolder){ 
    	        this.lvHolder = lvHolder;
    	    } 
    	  
    	    @Override 
    	    public void onClick(View v) { 
    	    	// The query is the flattened, underlined address shown in the cell, URL-encoded,
    	    	// so commas and newlines never reach the geo URI.
    	    	Intent iMap = new Intent(android.content.Intent.ACTION_VIEW, 
    	    		      Uri.parse("geo:0,0?q="+Uri.encode(lvHolder.textRight.getText().toString())));
    	    	ActivityInfoClient.this.startActivity(iMap);

    	    } 
    	} 

		public InfoAdapter(
				Context context, int textViewResourceId,
			
				List<ClientInfo> objects) {
			super(context, textViewResourceId, objects);
		}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	View v = convertView;
        	ClientInfo lci = clientInfo.get(position);
        	LVClientHolder lvClientHolder = null;
            
            if (v == null) {
                lvClientHolder = new LVClientHolder();
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The layout here is fixed and does not use the resource id passed to the
                // constructor.
                v = vi.inflate(R.layout.listview2xcelltexthor, null);
                lvClientHolder.textLeft = (TextView)v.findViewById(R.id.listView2xCellTextHorText1);
                lvClientHolder.textLeft.setTextColor(Color.BLACK);
                lvClientHolder.textLeft.setMinHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                lvClientHolder.textLeft.setTextSize(VizuApp.TEXT_SIZE);
                
                lvClientHolder.textRight = (TextView)v.findViewById(R.id.listView2xCellTextHorText2);
                lvClientHolder.textRight.setTextColor(Color.BLUE);
                lvClientHolder.textRight.setMinHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                lvClientHolder.textRight.setTextSize(VizuApp.TEXT_SIZE);
               
                v.setTag(lvClientHolder);
            }else{
            	lvClientHolder = (LVClientHolder) v.getTag();
            }

            lvClientHolder.textLeft.setText(lci.leftString);
            lvClientHolder.textRight.setText(lci.rightString);
            // Clears any map listener left from an address row, because recycled views can be
            // reused for other row types.
            lvClientHolder.textRight.setOnClickListener(null);
            switch (lci.type)
            {
            	case ClientInfo.OTHER:
            		break;
            	case ClientInfo.ADDRESS:
            		{
            			// Address cells show the one-line mapAdresse form, not the multi-line
            			// address, and they are underlined so they look clickable.
            			SpannableString content = new SpannableString (lci.mapAdresse());
            			content.setSpan(new UnderlineSpan(), 0, content.length(), 0); 
            			lvClientHolder.textRight.setText(content);
            			lvClientHolder.textRight.setOnClickListener(new MyOnClickListener(lvClientHolder));
            		}
            		break;
            	case ClientInfo.EMAIL: 
            		Linkify.addLinks(lvClientHolder.textRight, Linkify.EMAIL_ADDRESSES);
            		break;
            	case ClientInfo.PHONE:
            		Linkify.addLinks(lvClientHolder.textRight, Linkify.PHONE_NUMBERS);
            		break;
            }
            
            return v;

        }
	}
}
