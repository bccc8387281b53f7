/*
 * Screen listing the queued messages of the CYMessage table, ordered by priority then id, each
 * with a checkbox that starts ticked. loadMessage rebuilds two parallel lists (the raw records and
 * Message wrappers holding the tick) and a new adapter; it runs on creation, on return to the
 * screen and after each menu action. Send processes ticked messages on a background thread and
 * removes each one that processSingleMessage accepts; Delete removes ticked ones at once. Tapping
 * a row hands its record to VizuApp and opens the detail screen.
 */
package com.valnono.Vizu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityOptionsShowMessages extends AppCompatActivity {

    /**
     * Kept index for index with listMsg by loadMessage, so one list position picks the same
     * message in both; no header view shifts positions here.
     */
    private List<CYRecord> listMessage = new ArrayList<>();
    private List<Message> listMsg = new ArrayList<>();
    public static Context appContext;
    ListView lv;
    Button buttonSendMsg;
    Button buttonSync;
    private MsgAdapter msgAdapter;
    /**
     * Menu item ids matched in onOptionsItemSelected: 0 sends, 1 deletes.
     */
    final int MENU_PROCESS = 0;
    final int MENU_DELETE = 1;


    /**
     * Column order matters: idMessage comes first, so record.get(0) is the message id that send
     * and delete pass to removeMessageID. Rows with equal priority fall back to ascending id.
     */
    public static List<CYRecord> getAll() {
        CYSqlLiteDatabase db = CYSqlLiteDatabase.sharedDatabase();
        return db.statementWithSqlRecordStructDef("SELECT idMessage,priority,name,className,tsInsert, params FROM CYMessage ORDER BY priority, idMessage",
                CYMessageQueue.messageStructDef()).records();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        createView();
    }

    void createView() {

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout mainForm = new LinearLayout(this);
        mainForm.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainForm.setBackgroundColor(Color.WHITE);
        mainForm.setOrientation(LinearLayout.VERTICAL);
        mainForm.setGravity(Gravity.CENTER_HORIZONTAL);

        setTitle(getString(R.string.messages));

        mainLayout.addView(mainForm);

        lv = new ListView(this);

        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // As for the tables, the record goes through VizuApp before the detail starts.
                VizuApp.setMsgRecord(listMessage.get(position));
                startActivity(new Intent(ActivityOptionsShowMessages.this, ActivityMessageDetail.class));
            }
        });
        mainForm.addView(lv);

        // Called only after lv exists, because loadMessage sets the adapter on it.
        loadMessage();

        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.requestFocus();
        setContentView(mainLayout);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A message deleted from its detail screen leaves the list.
        loadMessage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add(Menu.NONE, MENU_PROCESS, Menu.NONE, R.string.send);

        mi.setIcon(R.drawable.ic_file_file_upload);
        VizuApp.setShowAsAction(mi);

        mi = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);

        mi.setIcon(R.drawable.ic_action_delete);
        VizuApp.setShowAsAction(mi);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PROCESS:
                // The loop walks the list captured here, even if loadMessage replaces listMsg
                // while sending runs.
                final List<Message> messages = listMsg;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Message message : messages) {
                            if (message.getIsSelected() == true) {
                                CYMessageQueue queue = CYMessageQueue.queue();
                                // A message is removed only when processSingleMessage returns
                                // true; a false result leaves it in the table and in the reloaded
                                // list.
                                if (queue.processSingleMessage(message.getRec())) {
                                    queue.removeMessageID((Integer) message.getRec().get(0));
                                }
                            }
                        }

                        // The reload touches the list view, so it is posted to the UI thread after
                        // all ticked messages have been tried.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                loadMessage();

                            }
                        });
                    }
                }).start();
                break;

            case MENU_DELETE:
                // Runs on the UI thread; since every message starts ticked, Delete without
                // unticking removes every listed message.
                for (Message message : listMsg) {
                    if (message.getIsSelected() == true) {
                        CYMessageQueue.queue().removeMessageID((Integer) message.getRec().get(0));
                    }
                }
                loadMessage();

                break;
            case android.R.id.home:
                onBackPressed();

                return true;

        }
        // Every item id is reported as handled, including unknown ones.
        return true;
    }

    void loadMessage() {
        listMessage = getAll();
        // Fresh wrappers start selected, so unticks made before a reload are lost.
        listMsg = new ArrayList<Message>(listMessage.size());
        for (CYRecord record : listMessage) {
            Message message = new Message(record);
            listMsg.add(message);
        }
        // A new adapter is built each time because the list instance is replaced rather than
        // edited.
        msgAdapter = new MsgAdapter(ActivityOptionsShowMessages.this, R.layout.listview2celltextvercheck, listMsg);
        lv.setAdapter(msgAdapter);
    }

    /**
     * Pairs a queued record with its tick; a new wrapper starts ticked.
     */
    class Message {
        boolean isSelected;
        CYRecord rec;

        Message(CYRecord rec) {
            this.rec = rec;
            this.isSelected = true;
        }

        public boolean getIsSelected() {
            return isSelected;
        }

        public void setIsSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public CYRecord getRec() {
            return this.rec;
        }
    }

    private class MsgAdapter extends ArrayAdapter<Message> {
        private List<Message> msgs;

        public MsgAdapter(Context context, int textViewResourceId, List<Message> items) {
            super(context, textViewResourceId, items);
            this.msgs = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            TextView p1;
            TextView p2;
            CheckBox c;
            Message msg = msgs.get(position);
            if (msg != null) {
                LayoutInflater vi = (LayoutInflater) ActivityOptionsShowMessages.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A fresh row is inflated on every call without reusing convertView, so a checkbox
                // never carries the listener or tag of another position.
                v = vi.inflate(R.layout.listview2celltextvercheck, null);

                p1 = (TextView) v.findViewById(R.id.listView2cellTextVerCheckText1);
                p1.setTextColor(Color.BLACK);
                p1.setText(msg.getRec().getString("name"));

                p2 = (TextView) v.findViewById(R.id.listView2cellTextVerCheckText2);
                p2.setTextColor(Color.BLACK);
                p2.setTextSize(VizuApp.TEXT_SIZE);
                p2.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);

                // tsInsert is shown in the default locale's date and time format.
                Timestamp ts = msg.getRec().getTimestamp("tsInsert");
                p2.setText(DateFormat.getDateTimeInstance().format(ts));

                c = (CheckBox) v.findViewById(R.id.listView2cellTextVerCheckCheck);
                // The tick is set before the listener is attached, so restoring the state does not
                // write back; the tag stores the row index for the listener.
                c.setChecked(msg.getIsSelected());
                c.setTag(position);
                c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes into listMsg, which loadMessage makes the same list this adapter
                        // holds as msgs, so the tick reaches the send and delete loops.
                        Integer position = (Integer) buttonView.getTag();
                        if (isChecked == true) {
                            listMsg.get(position).setIsSelected(true);
                        } else {
                            listMsg.get(position).setIsSelected(false);
                        }
                    }

                });
            }
            return v;
        }
    }

}
