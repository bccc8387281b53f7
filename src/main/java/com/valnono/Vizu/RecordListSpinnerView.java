/*
 * Spinner whose choices are the values of one column taken from a list of records. The constructor
 * copies those values into arrayChoice, wraps them in a ChoiceAdapter and sets the prompt title.
 * The adapter draws each row with black text from a custom layout. The context must be an
 * Activity, because the constructor casts it and the adapter uses its layout inflater.
 */
package com.valnono.Vizu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnono.CYSync.CYRecord;

import java.util.ArrayList;
import java.util.List;

public class RecordListSpinnerView extends Spinner {
	List<CYRecord> records;
	Integer idValue;
	String title;  // Title that shows when we click choice Button
	String colNameToShow;
	String colNameAnswerAsInt;
	ArrayList<String> arrayChoice;
	ChoiceAdapter choiceAdapter;
	Activity activity;
	Context context;
	String defaultValue;
	
	
	public class ChoiceAdapter extends ArrayAdapter<String> {
		public ChoiceAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * Inflates a new row on every call without reusing convertView, and reads the label from
		 * arrayChoice by position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View row = inflater.inflate(R.layout.listviewspinnertext, null);
			TextView letter = (TextView)row.findViewById(R.id.listViewSpinnerText);
			letter.setTextColor(Color.BLACK);
			letter.setText(arrayChoice.get(position));
			return row;
		}
	}
	
	public RecordListSpinnerView(Context context,List<CYRecord> records,String colNameToShow,String title) {
		super(context);
		this.activity=(Activity) context;
		this.context=context;
		this.records=records;
		this.colNameToShow=colNameToShow;
		this.title=title;
		// Must run before the adapter is built, because the adapter is created over arrayChoice.
		this.loadChoice();

		
		choiceAdapter=new ChoiceAdapter(this.context,android.R.layout.simple_spinner_dropdown_item,arrayChoice);
		this.setAdapter(choiceAdapter);
		choiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setPrompt(title);	
	}
	void loadChoice()
	{
		arrayChoice=new ArrayList();
		// Adds one entry per record in list order, so spinner position k corresponds to
		// records.get(k).
		for (CYRecord rec:records) {arrayChoice.add(rec.getString(colNameToShow));}
	}	
	public ChoiceAdapter getAdapter() {	return choiceAdapter;}
	
}
