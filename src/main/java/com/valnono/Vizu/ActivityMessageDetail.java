/*
 * Shows the current message record as a screen titled with its name and holding a single delete
 * button. Pressing the button deletes the rows whose idMessage matches the record from the message
 * queue table and then closes the screen. If anything fails, the error is printed, the statement
 * is closed, and the screen stays open.
 */
package com.valnono.Vizu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;

public class ActivityMessageDetail extends AppCompatActivity {
	
	
    private View.OnClickListener mDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	CYSqlLiteStatement deleteMsgRecord = null;
        	try
        	{
        		// The table name comes from the message queue's struct definition, and the id is
        		// bound as a parameter rather than joined into the SQL text.
        		String sql = "DELETE FROM " + CYMessageQueue.smallStructDef().getName()+ " WHERE idMessage = ?";
        		deleteMsgRecord = CYSqlLiteDatabase.sharedDatabase().statementWithSql(sql);
        		deleteMsgRecord.executeWithIntParam(VizuApp.getMsgRecord().getInt("idMessage"));
        		deleteMsgRecord.close();
        		// Setting the statement to null after closing it stops the catch block from
        		// closing it a second time.
        		deleteMsgRecord = null;
        		finish();
        	}
        	catch (Exception e)
        	{
        		System.out.println(e.getLocalizedMessage());
        		e.printStackTrace();
        		// Finish is not called on failure, so the user stays on this screen.
        		if (deleteMsgRecord != null)
        			deleteMsgRecord.close();
        	}
            
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this); 
		ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
				
		root.setLayoutParams(rootParams);
		root.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout content = new LinearLayout(this); 
		ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
				
		content.setLayoutParams(contentParams);
		content.setBackgroundColor(Color.WHITE);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		this.setTitle(VizuApp.getMsgRecord().getString("name"));
		Button b = new Button(this);
		b.setText(R.string.delete);
		b.setOnClickListener(mDelete);
		content.addView(b);


		root.addView(content);
		setContentView(root);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up behaves like Back; any other menu item is left unhandled.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;
	    }
	    return false;
	}
}
