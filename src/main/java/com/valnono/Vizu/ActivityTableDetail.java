/*
 * Builds a table detail screen entirely in code. It takes the TableInfo handed over by VizuApp and
 * lists the column names from its "structDef" record. It then reads every row from the shared
 * SQLite database and shows each row's HTML in a WebView under the text lines.
 */
package com.valnono.Vizu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDefRecord;

import java.util.List;

/**
 * Detail of the table picked in ActivityOptionsShowTables, passed through VizuApp.getTableObject():
 * its columns, its row count and each row.
 */
public class ActivityTableDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // VizuApp must hold a TableInfo when this screen opens; any other object makes the cast
        // throw.
        ActivityOptionsShowTables.TableInfo info = (ActivityOptionsShowTables.TableInfo) VizuApp.getTableObject();
        setTitle(info.info1);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(10, 10, 10, 10);

        CYStructDefRecord structDef = (CYStructDefRecord) info.rec.get("structDef");
        StringBuilder columns = new StringBuilder();
        // A null structDef gives an empty column line; columns a, b and c give "a, b, c".
        for (int i = 0; structDef != null && i < structDef.numberOfColumns(); i++)
            columns.append(i == 0 ? "" : ", ").append(structDef.getColumnName(i));
        addText(content, info.info2);
        addText(content, columns.toString());

        List<CYRecord> rows = null;
        try {
            CYSqlLiteDatabase db = CYSqlLiteDatabase.sharedDatabase();
            // isLocal chooses between the internal table lookup and the synced table; the where
            // clause "1=1" selects every row.
            CYSqlLiteStatement statement = info.isLocal ? db.statementForInternalTableName(info.info1, "1=1")
                    : db.statementForTableNameWhereSQL(info.info1, "1=1");
            rows = statement.records();
            statement.close();
        } catch (Exception e) {
            System.out.println("ActivityTableDetail " + e);
        }
        addText(content, "Rows: " + (rows == null ? 0 : rows.size()));
        // Each row's HTML is a table of its columns, which only a WebView lays out.
        StringBuilder html = new StringBuilder();
        if (rows != null) {
            for (CYRecord row : rows)
                html.append(row.htmlDescription());
        }
        WebView web = new WebView(this);
        web.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
        // Height 0 with weight 1 gives the WebView the space left under the text lines.
        content.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
    }

    private void addText(LinearLayout content, CharSequence text) {
        TextView view = new TextView(this);
        view.setTextColor(Color.BLACK);
        view.setTextSize(VizuApp.TEXT_SIZE);
        view.setText(text);
        content.addView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the back button.
                onBackPressed();
                return true;
        }
        return false;
    }
}
