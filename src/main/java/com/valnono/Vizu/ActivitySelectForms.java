/*
 * Lists the current client's saved drafts and the available form models in a two-group expandable
 * list, and opens the chosen entry for editing. fetchFormulaires fills formsLocal and formsModel,
 * and the adapter reads both lists by group position, so any rebuild of these lists needs a new or
 * notified adapter. Tapping a draft reloads it through the FormulaireDriver singleton, falling
 * back to rebuilding it from its model; tapping a model builds a fresh CYFormulaire. Either way
 * the form becomes the driver's current edited form before ActivityFormulaireView starts, and
 * onResume refetches so the lists are rebuilt each time this screen returns to the foreground.
 */
package com.valnono.Vizu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.Vizu.formulaire.FormulaireDriverException;
import com.valnono.cyformulaire.CYAvis;
import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYModele;
import com.valnono.cyformulaire.CYQuestion;
import com.valnono.cyformulaire.CYQuestionBloc;
import com.valnono.cyformulaire.CYQuestionDelegate;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class ActivitySelectForms extends AppCompatActivity {

	/**
	 * Both constants double as group positions in the list: group 0 holds the local drafts and
	 * group 1 the models, and the click listener, the adapter and the expandGroup calls all rely
	 * on these exact values.
	 */
	private final int FORMS_LOCAL = 0;
	private final int FORMS_MODEL = 1;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Asks for both storage permissions whenever write access is missing. onCreate calls this, so
	 * the request comes once each time the screen opens, not again when its dialog resumes it.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

	ExpandableListView lv;		
	ExpandableListAdapter mAdapter;
	ArrayList<FormsObject> formsLocal = new ArrayList<FormsObject>();
	ArrayList<FormsObject> formsModel = new ArrayList<FormsObject>();		
	List<RecModele> listForms = new  ArrayList<RecModele>();
	private static Hashtable hashModele = new Hashtable();
	CYModele modele = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		main.setOrientation(LinearLayout.VERTICAL);

		// The client's name becomes the title; the custom action bar block below copies this title
		// into its text view, so this line must stay before that block.
		this.setTitle(VizuApp.clientRecord.getString("nom"));
		
		RelativeLayout header = new RelativeLayout(this);
		header.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		header.setBackgroundResource(R.drawable.headerunder);	
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		header.addView(new TabHeader(this, 2), lp);
		main.addView(header);

		// lv is still null here, so this call only fills the two lists; the adapter built below is
		// attached now, and onResume, which runs after onCreate, calls fetchFormulaires again to
		// attach a fresh adapter and expand the non-empty groups.
		fetchFormulaires();
		
		lv = new ExpandableListView(this);
		lv.setGroupIndicator(null);
		lv.setHeaderDividersEnabled(false);
		lv.setBackgroundColor(Color.WHITE);
		lv.setCacheColorHint(Color.TRANSPARENT);

		// Consuming group clicks stops the user from collapsing or expanding a group, so groups
		// stay as fetchFormulaires left them.
		lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		// The group position picks the list and the child position indexes into it; this matches
		// the rows shown because each refetch installs a new adapter over the same lists.
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {				
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (groupPosition == FORMS_LOCAL)
					openFormulaire(formsLocal.get(childPosition));
				else if (groupPosition == FORMS_MODEL)
					createNewFormulaire(formsModel.get(childPosition));								
				return true;
			}
		});
		main.addView(lv);

		mAdapter = new FormsExpandableListAdapter();

		lv.setAdapter(mAdapter);
		
		lv.requestFocus();
		setContentView(main);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// When VizuApp.isShowAction() is false, the home icon and built-in title are hidden and a
		// custom layout shows the same title with its right-hand image button hidden.
		if (!VizuApp.isShowAction()) {

			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater mInflater = LayoutInflater.from(this);			

			View mCustomView = mInflater.inflate(R.layout.action_bar_layoutsingle, null);
			TextView view=(TextView) mCustomView.findViewById(R.id.title_text);
			view.setText(this.getTitle());
			ImageButton imgButton=(ImageButton)mCustomView.findViewById(R.id.imageButtonR);
			imgButton.setVisibility(View.INVISIBLE);
			actionBar.setCustomView(mCustomView);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		verifyStoragePermissions(this);
	}

	/**
	 * Opens the action bar's options menu; the View parameter lets it serve as a click handler.
	 */
	public void FakeMenu(View v) {
		this.getSupportActionBar().openOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button acts like back, skipped while the activity is already finishing so it
			// is not pressed twice; other items return false so they are not consumed here.
			if (!this.isFinishing())
				this.onBackPressed();
			return true;
		}
		return false;
	}


	/**
	 * Raw comparator that casts both sides to RecFormulaire and orders them by getTitle()
	 * ascending; any other element type throws ClassCastException.
	 */
	public static class FormsComparator implements Comparator {
		public int compare(Object lhs, Object rhs) {
			return  ((RecFormulaire)lhs).getTitle().compareTo(((RecFormulaire)rhs).getTitle());
		}
	}

	/**
	 * Builds a CYModele from a model record and wraps it in a new CYFormulaire with the given id,
	 * the client id and the RecParam limits, then installs it as the driver's current form and
	 * opens the editor. The caller must have called loadAvis on rec first, because getAvis is read
	 * here.
	 */
	void createFromModelAndShow(RecModele rec,int idFormulaire) {

		int idModele=rec.getInt("idFormulaire");
		String nomAn=rec.getString("nomAn");
		String nomFr=rec.getString("nomFr");
		String nomEs="";
		// Records without a nomEs column fall back to the English name, so a Spanish-language
		// title then shows nomAn.
		if (rec.recordStructDef().isColumnNameExist("nomEs"))
			nomEs=rec.getString("nomEs");
		else
			nomEs=nomAn;
		// Only the stored value 1 enables the signature; 0, 2 or any other value disables it.
		boolean isSignature =  rec.getInt("isSignature")==1;

		List<CYAvis> avis=rec.getAvis();

		List<CYQuestionDelegate> list = RecQuestion.getRecordsforIdReponse(idModele, 0);
		List<CYQuestion> questions=CYQuestion.fetchQuestionForArrayRecords(list);		
		CYQuestionBloc questionBloc = new CYQuestionBloc(questions);		
		CYModele modele = new CYModele(idModele,nomFr,nomAn,nomEs,isSignature,questionBloc,avis);
		CYFormulaire currentEditedForm = CYFormulaire.initWithModele(modele,idFormulaire,VizuApp.getClientRecord().getInt("idClient"),RecParam.getMaxQuestions(),RecParam.getMaxMemory());
		
		// The English title is the default; FR or ES then overwrite it, so any other language code
		// keeps the English name followed by the local timestamp text.
		currentEditedForm.setTitle(nomAn+" "+new Timestamp(System.currentTimeMillis()).toLocaleString());
		if (VizuApp.getLangue().equals("FR"))
			currentEditedForm.setTitle(nomFr+" "+new Timestamp(System.currentTimeMillis()).toLocaleString());
		if (VizuApp.getLangue().equals("ES"))
			currentEditedForm.setTitle(nomEs+" "+new Timestamp(System.currentTimeMillis()).toLocaleString());
		
		// A failure to set the form is only logged; showFormulaire still runs and the editor opens
		// with whatever the driver holds.
		try {
			FormulaireDriver.getInstance().setCurrentEditedForm(currentEditedForm);
		} catch (FormulaireDriverException e) {
			e.printStackTrace();
		}
		showFormulaire();
		
	}
	
	/**
	 * Closes any open form first; if close throws, the rest of the try block is skipped, so no
	 * form is created or shown.
	 */
	void createNewFormulaire(FormsObject forms) {

		try {
			FormulaireDriver.getInstance().close();
			
			RecModele rec = (RecModele) forms.getRecord();
			// Must precede createFromModelAndShow, which reads the avis list from this record.
			rec.loadAvis();
			
			// The new form gets a fresh id from RecFormulaire.generateUID rather than reusing the
			// model id.
			int idFormulaireLoc=RecFormulaire.generateUID();
			createFromModelAndShow(rec,idFormulaireLoc);
		} catch (FormulaireDriverException e) {
			e.printStackTrace();
		}
		
	}
	
	void openFormulaire(FormsObject forms) {		
		FormulaireDriver driver = FormulaireDriver.getInstance();
		// Unlike createNewFormulaire, a failing close is only logged and the draft is still
		// opened.
		try {			
			driver.close();
		} catch (FormulaireDriverException e) {
			e.printStackTrace();
		}		
		RecFormulaire rec = (RecFormulaire) forms.getRecord();
		CYFormulaire currentEditedForm=null;
		// Drafts are looked up by their idFormulaireLoc, which fetchFormulaires requires to be
		// negative for a listed draft.
		currentEditedForm = driver.openFormulaire(rec.getInt("idFormulaireLoc"));
		
		try {
			FormulaireDriver.getInstance().setCurrentEditedForm(currentEditedForm);
		} catch (FormulaireDriverException e) {
			e.printStackTrace();
		}		
		// If the driver still has no current form after the attempt, the draft is rebuilt from its
		// model under its stored form id; when the model cannot be fetched nothing happens and the
		// screen stays as it is.
		if (FormulaireDriver.getInstance().getCurrentEditedForm() != null){
			showFormulaire();
		}else {
			rec = (RecFormulaire) forms.getRecord();
			RecModele rModele = RecModele.fetchModeleWithId(rec.FidModele());
			if (rModele != null) {				
				rModele.loadAvis();
				createFromModelAndShow(rModele,rec.FidFormulaire());
			}
		}
		
	}	

	void showFormulaire() {
		// The language is set on CYFormulaire before the editor starts; the intent carries no
		// extras, since the form is handed over through FormulaireDriver.
		CYFormulaire.setLangue(VizuApp.getLangue());
		Intent intent = new Intent(this,ActivityFormulaireView.class);
		startActivity(intent);
	}


	void fetchFormulaires() {
		formsLocal.clear();
		// List of the model ids that already have a local draft
		StringBuffer whereClause = new StringBuffer();
		// The list opens with a 0 so it is never empty and each later id can be appended with a
		// leading comma: drafts for models 4 and 7 give "(0,4,7)", and no drafts give "(0)".
		whereClause.append("(0");

		List<RecFormulaire> list = RecFormulaire.fetchFormulaire(VizuApp.getClientRecord().getInt("idClient"));
		// Sorting happens before filtering, so the local group keeps title order.
		Collections.sort(list,new FormsComparator());
		for (RecFormulaire rec : list) {
			FormsObject obj = new FormsObject(FORMS_LOCAL);
			obj.setRecord(rec);
			obj.setText(rec.getString("formulaireTitle"));

			// Only records with a negative idFormulaireLoc count as local drafts; others are
			// neither listed nor added to the id list.
			if (rec.getInt("idFormulaireLoc")<0) {
				formsLocal.add(obj);
				whereClause.append(",").append(rec.getInt("fidModele"));
			}
		}
		whereClause.append(")");

		formsModel.clear();

		List<RecModele> models;
		// With the unique-model setting, the id list is passed to fetchModeleWithNoDraft;
		// otherwise every model is offered, including those that already have a draft.
		if(RecParam.getIsUniqueModel())
			models = RecModele.fetchModeleWithNoDraft(whereClause.toString());
		else
			models = RecModele.getAll();

		for (RecModele rec : models) {
			FormsObject obj = new FormsObject(rec,FORMS_MODEL,Color.BLACK ,rec.getNom());
			formsModel.add(obj);
		}

		// A new adapter is built on every fetch; during the first call from onCreate lv does not
		// exist yet, so nothing is attached, and empty groups are never expanded.
		mAdapter = new FormsExpandableListAdapter();
		if (lv != null) {
			lv.setAdapter(mAdapter);
			if (formsLocal.size() > 0)
				lv.expandGroup(FORMS_LOCAL);
			if (formsModel.size() > 0)
				lv.expandGroup(FORMS_MODEL);
		}
	}

	@Override
	protected void onResume() {		
		super.onResume();
		fetchFormulaires();
	}

	/**
	 * Clears the static table shared by every instance of this activity, if it exists.
	 */
	public static void dropHashTableModel() {
		if(hashModele!=null)hashModele.clear();
	}
	
	/**
	 * Reads formsLocal and formsModel directly by group position and keeps no copy, so it shows
	 * those lists as they are whenever the list view asks.
	 */
	public class FormsExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// Always two groups, local drafts and models, even when one of them is empty.
			return 2;
		}

		@Override
		public int getChildrenCount(int grpId) {
			switch (grpId) {
			case FORMS_LOCAL:
				return formsLocal.size();
			case FORMS_MODEL:
				return formsModel.size();
			default:
				return 0;
			}
		}

		@Override
		public Object getGroup(int grpId) {
			return grpId;			
		}

		@Override
		public Object getChild(int grpId, int position) {
			Toast.makeText(ActivitySelectForms.this, "group "+grpId+" child "+position, Toast.LENGTH_LONG).show();
			return null;
		}

		@Override
		public long getGroupId(int grpId) {
			return grpId;
		}

		@Override
		public long getChildId(int grpId, int position) {
			return position;		
		}

		@Override
		public boolean hasStableIds() {
			return true;		
		}

		/**
		 * Shared by group and child views; it only holds the text view of the row being bound at
		 * that moment.
		 */
		TextView tv;					
		@Override
		public View getGroupView(int position, boolean isExpanded, View rowView, ViewGroup parent) {
			// Only a freshly inflated header row gets the grey row background; a recycled row
			// already has it.
			if(rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.listviewcelltext, null);	
				rowView.setBackgroundColor(Color.LTGRAY);				
			}		

			tv = (TextView)rowView.findViewById(R.id.listViewCellTextText);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setBackgroundColor(Color.LTGRAY);
			tv.setTextSize(VizuApp.TEXT_SIZE);
			tv.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
			// The header label comes from resources and depends only on the group position.
			switch (position) {
			case FORMS_LOCAL:
				tv.setText(R.string.titleLocal);				
			break;
			case FORMS_MODEL:
				tv.setText(R.string.titleModel);
			break;
			}

			return rowView;
		}

		@Override
		public View getChildView(int grpId, int position, boolean isLast, View row, ViewGroup parent) {

			View rowView = row;
			if(rowView == null) {
				rowView =  getLayoutInflater().inflate(R.layout.listviewcelltext, null);
			}		
			tv = (TextView)rowView.findViewById(R.id.listViewCellTextText);			
			tv.setTextSize(VizuApp.TEXT_SIZE);
			tv.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			FormsObject forms;
			// Each row takes its text and colour from its FormsObject; model rows were built with
			// black text in fetchFormulaires.
			switch (grpId) {
			case FORMS_LOCAL:				
				forms = formsLocal.get(position);
				tv.setTextColor(forms.getTextColor());
				tv.setText(forms.getText());
			break;
			case FORMS_MODEL:
				forms = formsModel.get(position);
				tv.setTextColor(forms.getTextColor());
				tv.setText(forms.getText());

			break;
			}

			return rowView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
