/*
 * Reads table definitions from the shared SQLite database and shows them as a two-line list built
 * entirely in code. getAll queries the regular table-definition table and then the internal one,
 * wrapping each record in a TableInfo, and createView hands the resulting list to TableAdapter,
 * which renders the name and a second line per row. Tapping a row stores that TableInfo in VizuApp
 * and opens ActivityTableDetail. The list is read only when the activity is created; coming back
 * to the screen just redraws it.
 */
package com.valnono.Vizu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYStructDefRecord;

import java.util.ArrayList;
import java.util.List;

public class ActivityOptionsShowTables extends AppCompatActivity {


    ListView lv ;
    /**
     * Replaced by getAll before the adapter is built; the adapter, getView and the click listener
     * must all see the same list object, because positions index straight into it.
     */
    private ArrayList<TableInfo> listTables = new ArrayList<TableInfo>();

    private TableAdapter tableAdapter;

    private AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parentView, View v, int position,
                                long id) {


            // The clicked position indexes listTables directly; regular tables come first and
            // internal ones after them, each group in query order.
            VizuApp.setTableObject(listTables.get(position));
            Intent intent = new Intent(ActivityOptionsShowTables.this, ActivityTableDetail.class);
            startActivity(intent);



        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        createView();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    void createView() {

        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout content = new LinearLayout(this);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.setBackgroundColor(Color.WHITE);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        setTitle(getString(R.string.tables));
        root.addView(content);

        // Must run before the adapter is created: getAll assigns a new list to listTables, so an
        // adapter built earlier would keep the discarded empty list while getView read the new
        // one.
        getAll();
        lv = new ListView(this);
        lv.setBackgroundColor(Color.WHITE);
        lv.setOnItemClickListener(listViewListener);
        lv.setCacheColorHint(Color.TRANSPARENT);
        content.addView(lv);

        tableAdapter = new TableAdapter(this, R.layout.listview2xcelltextver, listTables);
        lv.setAdapter(tableAdapter);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.requestFocus();

        setContentView(root);

    }

    /**
     * Rebuilds listTables from two queries that each select every column of a definition table.
     * Regular tables get the tsFichierTemp value as their second line and isLocal false; internal
     * tables get "Version" joined to their version number with no space, so version 3 shows as
     * Version3, and isLocal true.
     */
    void getAll() {
        listTables = new ArrayList<TableInfo>();

        {
            // tables
            CYStructDefRecord structDefTable = CYSqlLiteDatabase.cyTableStructDef();
            String request = "SELECT " + structDefTable.columnNamesSql() + " FROM " + structDefTable.getName();

            List<CYRecord> aTabDef = CYSqlLiteDatabase.sharedDatabase().statementWithSqlRecordStructDef(request, structDefTable).records();

            for (CYRecord aRecTabDef : aTabDef) {

                TableInfo tableInfo = new TableInfo(aRecTabDef.getString("nom"),
                        aRecTabDef.get("tsFichierTemp").toString(), aRecTabDef, false);

                listTables.add(tableInfo);

            }
        }


        {
            // internal tables
            CYStructDefRecord structDefTable = CYSqlLiteDatabase.cyInternalTableStructDef();
            String request = "SELECT " + structDefTable.columnNamesSql() + " FROM " + structDefTable.getName();

            List<CYRecord> aTabDef = CYSqlLiteDatabase.sharedDatabase().statementWithSqlRecordStructDef(request, structDefTable).records();

            for (CYRecord aRecTabDef : aTabDef) {

                TableInfo tableInfo = new TableInfo(aRecTabDef.getString("nom"),
                        "Version" + aRecTabDef.getInt("version"), aRecTabDef, true);

                listTables.add(tableInfo);

            }
        }

    }




    @Override
    protected void onRestart() {
        super.onRestart();
        // Only redraws: getAll is not called again, so tables added or removed in the database
        // while away do not appear until the activity is created anew.
        tableAdapter.notifyDataSetChanged();
    }


    /**
     * Row model: info1 is the displayed name, info2 the second line, rec the full definition
     * record passed on to the detail screen through VizuApp, and isLocal marks rows taken from the
     * internal definition table.
     */
    public static class TableInfo {
        TableInfo(String info1, String info2, CYRecord rec, boolean isLocal) {
            this.info1 = info1 ;
            this.info2 = info2 ;
            this.rec = rec;
            this.isLocal = isLocal;
        }

        public String info1;
        public String info2;
        public CYRecord rec;
        public boolean isLocal ;
    }

    private class TableAdapter extends ArrayAdapter<TableInfo> {
        public TableAdapter(Context context, int resource, List<TableInfo> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View rowView = v;
            // Reads from the outer listTables rather than through getItem; both are the same list
            // once createView has run. A fresh row is inflated on every call instead of reusing v,
            // and a null entry returns v as passed in.
            TableInfo infos = listTables.get(position);

            if (null != infos) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.listview2xcelltextver, null);
                TextView text1 = (TextView) rowView.findViewById(R.id.listView2xCellTextVerText1);
                text1.setTextColor(Color.BLACK);
                text1.setText((infos.info1));
                text1.setTextSize(VizuApp.TEXT_SIZE);
                TextView text2 = (TextView) rowView.findViewById(R.id.listView2xCellTextVerText2);
                text2.setTextColor(Color.BLACK);
                text2.setText((infos.info2));
                text2.setTextSize(VizuApp.TEXT_SIZE);
            }
            return rowView;
        }
    }
}
