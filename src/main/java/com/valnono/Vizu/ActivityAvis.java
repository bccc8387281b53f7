/*
 * Shows the notifications of the form currently being edited and lets the user choose which ones
 * to send. onCreate splits the form model's avis into editable ones and non-editable ones with a
 * non-empty parameter, wrapping each in an AvisDisplayInfo. The inner adapter shows them as two
 * always-expanded groups, and its rows write checkbox and text changes straight back into those
 * wrappers. OK turns the selected wrappers into new CYAvis objects, hands them to FormulaireDriver
 * and opens the signature screen when the model asks for one; Cancel resets FormulaireDriver. The
 * back key and Up button do nothing, so only these two buttons leave the screen.
 */
package com.valnono.Vizu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.cyformulaire.CYAvis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityAvis extends  AppCompatActivity {

    /**
     * Group 0 rows: each row's checkbox and text field edit these entries in place, and
     * generateAvisToSend reads them afterwards.
     */
    List<AvisDisplayInfo> listEditable;
    /**
     * Group 1 rows, shown read-only.
     */
    List<AvisDisplayInfo> listNonEditable;


    /**
     * Sizes captured after the lists are filled and used only to decide which groups to expand.
     */
    int nbEditable = 0;
    int nbNonEditable = 0;

    //--------------------------------------------------------------------------------
    @Override
    public void 	onCreate (Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.activiteavislayout);

        Button buttonOK = findViewById(R.id.activityAvisButtonOK);
        buttonOK.setOnClickListener(mButtonOKListener);
        buttonOK.setTextColor(Color.BLACK);
        buttonOK.setBackgroundResource(R.drawable.buttongreyround);
        buttonOK.setText(R.string.dialog_ok);

        Button buttonCancel = findViewById(R.id.activityAvisButtonCancel);
        buttonCancel.setOnClickListener(mButtonCancelListener);
        buttonCancel.setTextColor(Color.BLACK);
        buttonCancel.setBackgroundResource(R.drawable.buttongreyround);
        buttonCancel.setText(R.string.cancel);


        LinearLayout layout = findViewById(R.id.activiteAvisLayout);

        ExpandableListView avisView = new ExpandableListView(this);
        AvisExpandableListAdapter avisListAdapter = new AvisExpandableListAdapter();
        avisView.setBackgroundColor(Color.WHITE);

        layout.addView(avisView);

        // A form must already be in edit when this screen opens, since this chain is followed with
        // no null checks.
        List<CYAvis> availableAvis = FormulaireDriver.getInstance().getCurrentEditedForm().getModele().getAvis();

        listEditable = new ArrayList<AvisDisplayInfo>();

        // Two separate passes over the same list keep the model's order within each group.
        Iterator<CYAvis> iterator = availableAvis.iterator();
        while(iterator.hasNext())
        {
            CYAvis target = iterator.next();


            if(target.isEditable())
            {
                listEditable.add(new AvisDisplayInfo(target));
            }
        }

        listNonEditable = new ArrayList<AvisDisplayInfo>();

        iterator = availableAvis.iterator();
        while(iterator.hasNext())
        {
            CYAvis target = iterator.next();


            // Non-editable entries with an empty parameter are not shown at all, whereas editable
            // ones are kept even when empty so the user can fill them in.
            if(!target.isEditable() && target.getParam().length() > 0)
            {
                listNonEditable.add(new AvisDisplayInfo(target));
            }
        }


        nbEditable = listEditable.size();
        nbNonEditable = listNonEditable.size();

        avisView.setAdapter(avisListAdapter);
        // An empty group stays collapsed, but its header is still drawn because getGroupCount
        // always returns 2.
        if(nbEditable > 0)
            avisView.expandGroup(0);
        if(nbNonEditable > 0)
            avisView.expandGroup(1);
        avisView.setGroupIndicator(null);
        avisView.setHeaderDividersEnabled(false );
        // groups stay expanded: clicks on a group header are consumed
        avisView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {


                // Returning true marks the click as handled, so the list never collapses or
                // expands the group itself.
                return true;
            }
        });

    }

    /**
     * Maps group 0 to listEditable and group 1 to listNonEditable; any other group index yields no
     * children.
     */
    public class AvisExpandableListAdapter extends BaseExpandableListAdapter{
        public Object getChild(int groupPosition,int childPosition) {

            AvisDisplayInfo child = null;

            // Returns null for a group index other than 0 or 1.
            if(groupPosition == 0)
                child = listEditable.get(childPosition);

            if(groupPosition == 1)
                child = listNonEditable.get(childPosition);

            return child;
        }

        public long getChildId(int groupPosition,int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition,int childPosition,boolean
                isLastChild, View convertView, final ViewGroup parent) {


            // A new row is inflated on every call instead of reusing convertView, so each row view
            // carries exactly one checkbox listener and one text watcher.
            if(groupPosition == 0)
            {
                convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.listviewchecktextedit, null);


                CheckBox check = convertView.findViewById(R.id.check);
                // The position is kept in the tag so the listener can look up which entry the box
                // belongs to.
                check.setTag(childPosition);
                check.setChecked(listEditable.get(childPosition).isSelected());

                // event handler pour que le model soit flaggge que la case est a true false
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Integer index = (Integer)buttonView.getTag();

                        if(isChecked)
                        {
                            listEditable.get(index).setSelected(true);
                        }
                        else
                        {
                            listEditable.get(index).setSelected(false);
                        }

                    }
                });
                TextView label = convertView.findViewById(R.id.label);

                label.setText(listEditable.get(childPosition).type);

                EditText edit = convertView.findViewById(R.id.edit);

                // The text is set before the watcher is attached, so filling the row does not
                // write back into the entry.
                edit.setText(listEditable.get(childPosition).getParam());

                edit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit copies the whole current text into the entry, so the wrapper
                        // always holds what the field shows.
                        listEditable.get(childPosition).setParam(s.toString());

                    }
                });

                // Case-insensitive match: a fax entry gets the phone keypad and a 40-character
                // limit, while any other type gets a 100-character limit.
                if(listEditable.get(childPosition).type.equalsIgnoreCase("fax")) {
                    edit.setInputType(InputType.TYPE_CLASS_PHONE);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(40);
                    edit.setFilters(filterArray);
                }
                else {
                    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                }


            }

            if(groupPosition == 1)
            {
                convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.listviewchecktextedit, null);


                CheckBox check = convertView.findViewById(R.id.check);
                // INVISIBLE still reserves the checkbox's space in the row; no listener is set, so
                // these entries' selected flag cannot change on this screen.
                check.setVisibility(View.INVISIBLE);

                TextView label = convertView.findViewById(R.id.label);

                label.setText(listNonEditable.get(childPosition).type);

                EditText edit = convertView.findViewById(R.id.edit);

                edit.setText(listNonEditable.get(childPosition).getParam());

                // Not focusable, so the text cannot be edited, and no watcher is attached.
                edit.setFocusable(false);

            }
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            int nbElement = 0;

            if(groupPosition == 0)
                nbElement = listEditable.size();

            if(groupPosition == 1)
                nbElement = listNonEditable.size();

            return nbElement;
        }

        public Object getGroup(int groupPosition) {

            return groupPosition;
        }

        public int getGroupCount() {

            // Always two groups, even when one of the lists is empty.
            return 2;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition,boolean
                isExpanded,View convertView,ViewGroup parent) {

            TextView textView = new TextView(ActivityAvis.this);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(VizuApp.TEXT_SIZE);
            textView.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(Color.LTGRAY);
            if(groupPosition == 0)
                textView.setText(R.string.modifynotifications);
            if(groupPosition == 1)
                textView.setText(R.string.othernotifications);

            return textView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition,int
                childPosition) {
            return true;
        }
    }

    private View.OnClickListener mButtonCancelListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // clear saved forms
            FormulaireDriver.getInstance().reset();
            finish();

        }
    };

    private View.OnClickListener mButtonOKListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // store the selected notifications on the edited form

            generateAvisToSend();

            // finish() does not end this method: the signature check below still runs and can
            // start ActivitySignature.
            finish();

            // Reads the same current form as onCreate, so it must still be set after
            // generateAvisToSend.
            if(FormulaireDriver.getInstance().getCurrentEditedForm().getModele().isSignature() == true)
            {
                // go to signature dialog
                startActivity(new Intent(ActivityAvis.this, ActivitySignature.class));
            }



        }
    };


    // ne rien faire en cas de back
    @Override
    public void onBackPressed() {}


    @Override protected void onPause()
    {

        super.onPause();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return false;
    }


    /**
     * Builds fresh CYAvis objects instead of passing on the model's own, then replaces the
     * driver's notification list with them; an empty list is still passed when nothing qualifies.
     */
    void generateAvisToSend()
    {
        // collecte information

        List<CYAvis> avisToSend = new ArrayList<CYAvis>();

        Iterator<AvisDisplayInfo> iterator = listEditable.iterator();
        while(iterator.hasNext())
        {
            AvisDisplayInfo target = iterator.next();


            // An entry is sent only if it is checked and its parameter is non-empty; for example,
            // a checked Courriel row with an empty field is dropped.
            if(target.param.length() > 0 && target.isSelected())
            {
                CYAvis avis = new CYAvis(target.type, target.param, target.isEditable);

                // The type mapping is case-sensitive: "Courriel" becomes "email" and "Fax" becomes
                // "fax", while any other spelling is sent unchanged.
                if(avis.getType().equals("Courriel"))
                {
                    avis.setType("email");
                }

                if(avis.getType().equals("Fax"))
                {
                    avis.setType("fax");
                }

                avisToSend.add(avis);

            }
        }

        // Same rules for the read-only group; since its rows have no checkbox listener, these
        // entries are sent only if their selected flag was already true.
        iterator = listNonEditable.iterator();
        while(iterator.hasNext())
        {
            AvisDisplayInfo target = iterator.next();


            if(target.param.length() > 0 && target.isSelected())
            {
                CYAvis avis = new CYAvis(target.type, target.param, target.isEditable);

                if(avis.getType().equals("Courriel"))
                {
                    avis.setType("email");
                }

                if(avis.getType().equals("Fax"))
                {
                    avis.setType("fax");
                }

                avisToSend.add(avis);

            }
        }





        // Called before finish in the OK handler, so the driver already holds the list when the
        // signature screen starts.
        FormulaireDriver.getInstance().setAvis(avisToSend);

    }

}
