/*
 * Options screen built in code: a list under a header (splash image, version, web link) whose rows
 * are Options entries keyed by a string resource id, or -100, that picks the cell layout in
 * OptionsAdapter.getView. It starts with the activation row only; the menu item rebuilds it with
 * tables, messages, an encryption checkbox and either server checkboxes (not activated) or a
 * read-only marker of a non-production server (activated). Tapping rows 1 to 3 sets hasOpenModal
 * before opening a child screen so onPause keeps this screen; onRestart clears it. Checkbox clicks
 * write the "serverGateway" and "server" preferences at once.
 */
package com.valnono.Vizu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valnono.CYSync.Prefs;

import java.util.ArrayList;

public class ActivityOptions extends AppCompatActivity {
    /**
     * Item id of the single menu entry added in onCreateOptionsMenu; onOptionsItemSelected matches
     * it to rebuild the full option list.
     */
    private final int MENU_OPTIONS = 1;

    /**
     * Device id read from preferences in onCreate; onResume compares it with the stored value and
     * closes the screen once they differ, that is when a different id was stored while this screen
     * was in the background.
     */
    String pdaId = null;
    /**
     * True while a child screen opened from here is in front; onPause finishes this activity
     * whenever it is false, so each startActivity call here sets it first, and onRestart resets it
     * on return.
     */
    boolean hasOpenModal = false;
    private OptionsAdapter adapter;
    /**
     * The adapter holds this same list instance, so rows are changed by editing it in place and
     * then calling notifyDataSetChanged.
     */
    private ArrayList<Options> options = null;
    /**
     * These three fields point at the checkboxes of the most recently built rows: getView
     * reassigns them on each inflate, and the click listeners read them rather than the clicked
     * view.
     */
    CheckBox checkCrypter;
    CheckBox checkServerTest;
    CheckBox checkServerDev;
    TextView text;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outer vertical container; its only child is the white, horizontally centred form holding
        // the list.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout mainForm = new LinearLayout(this);
        mainForm.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainForm.setBackgroundColor(Color.WHITE);
        mainForm.setOrientation(LinearLayout.VERTICAL);
        mainForm.setGravity(Gravity.CENTER_HORIZONTAL);

        setTitle(getString(R.string.activityOptions));

        mainLayout.addView(mainForm);

        ListView listView = new ListView(this);

        // The header is a list header view, so it scrolls together with the option rows.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.splash);

        header.addView(img);
        TextView versionText = new TextView(this);
        versionText.setText(getVersionName());
        versionText.setTextColor(Color.BLACK);
        versionText.setGravity(Gravity.CENTER_HORIZONTAL);
        header.addView(versionText);

        TextView webSiteText = new TextView(this);
        webSiteText.setText(R.string.appWebSite);
        Linkify.addLinks(webSiteText, Linkify.WEB_URLS);
        webSiteText.setGravity(Gravity.CENTER_HORIZONTAL);
        header.addView(webSiteText);

        listView.setBackgroundColor(Color.WHITE);
        listView.setOnItemClickListener(listViewListener);
        // Added as not selectable, the header takes list position 0, so the first option row is
        // position 1 in listViewListener.
        listView.addHeaderView(header, null, false);

        listView.setCacheColorHint(Color.TRANSPARENT);
        mainForm.addView(listView);

        // Only the activation row is listed until the menu item is chosen.
        options = new ArrayList<>();

        adapter = new OptionsAdapter(this, R.layout.listviewcelltextimage, options);
        listView.setAdapter(adapter);

        Options option = new Options();
        option.setName(getString(R.string.activationHeader));
        option.setID(R.string.activationHeader);
        options.add(option);

        adapter.notifyDataSetChanged();

        // Captured before any activation screen can store a new id, so onResume can detect the
        // change.
        pdaId = Prefs.getPrefAsStringValue("pdaId");
        // Without activation the activation screen opens at once, flagged as a child so onPause
        // does not finish this screen; the up arrow is enabled only when already activated.
        if (VizuApp.checkForActivation() == false) {
            hasOpenModal = true;
            startActivity(new Intent(this, ActivityActivation.class));
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(mainLayout);

    }

    /**
     * Positions count the header as 0: 1 is the activation row, 2 tables, 3 messages. Positions 4
     * and above (the encryption and server rows) do nothing here, since their checkboxes have
     * their own listeners. Before the menu item is chosen only position 1 exists.
     */
    AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            switch (i) {
                case 1:
                    hasOpenModal = true;
                    startActivity(new Intent(ActivityOptions.this, ActivityActivation.class));
                    break;
                case 2:
                    hasOpenModal = true;
                    startActivity(new Intent(ActivityOptions.this, ActivityOptionsShowTables.class));
                    break;
                case 3:
                    hasOpenModal = true;
                    startActivity(new Intent(ActivityOptions.this, ActivityOptionsShowMessages.class));
                    break;
            }

        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.activityOptions);
        mi.setIcon(R.drawable.ic_navigation_more_vert);
        VizuApp.setShowAsAction(mi);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_OPTIONS:
                // Clearing and refilling the same list keeps repeated taps from duplicating rows;
                // the first four rows are fixed, so positions 1 to 3 match the cases in
                // listViewListener.
                options.clear();
                Options option = new Options();
                option.setName(getString(R.string.activationHeader));
                option.setID(R.string.activationHeader);
                options.add(option);

                Options option1 = new Options();
                option1.setName(getString(R.string.optionsTables));
                option1.setID(R.string.optionsTables);
                options.add(option1);

                Options option2 = new Options();
                option2.setName(getString(R.string.optionsMessages));
                option2.setID(R.string.optionsMessages);
                options.add(option2);

                Options option3 = new Options();
                option3.setName(getString(R.string.optionsCrypter));
                option3.setID(R.string.optionsCrypter);
                options.add(option3);

                // Activated: the server can no longer be chosen here; one marker row appears only
                // when the stored server is the test or dev server, and none for any other value
                // such as production.
                if (VizuApp.checkForActivation() == true) {
                    Options optionTest = null;
                    if (Prefs.getPrefAsStringValue("server").equals(VizuApp.SYNC_SERVER_TEST)) {
                        optionTest = new Options();
                        optionTest.setName(getString(R.string.optionsTestServer));
                    }

                    if (Prefs.getPrefAsStringValue("server").equals(VizuApp.SYNC_SERVER_DEV)) {
                        optionTest = new Options();
                        optionTest.setName(getString(R.string.optionsDevServer));
                    }
                    if (optionTest != null) {
                        // -100 marks a read-only row showing the active non-production server
                        optionTest.setID(-100);
                        options.add(optionTest);
                    }
                } else {
                    // Not activated: both server checkboxes are listed; their ticks come from the
                    // stored "server" value in getView.
                    Options optionTest = new Options();
                    optionTest.setName(getString(R.string.optionsTestServer));
                    optionTest.setID(R.string.optionsTestServer);
                    options.add(optionTest);

                    optionTest = new Options();
                    optionTest.setName(getString(R.string.optionsDevServer));
                    optionTest.setID(R.string.optionsDevServer);
                    options.add(optionTest);
                }

                // Rows added above appear only after this notification.
                adapter.notifyDataSetChanged();
                return true;
            // The up arrow, enabled in onCreate only when activated, goes back like the back key.
            case android.R.id.home:
                onBackPressed();

                return true;
        }

        // Returns false for other ids so the framework can handle them.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read in case the value captured in onCreate was null.
        if (pdaId == null) {
            pdaId = Prefs.getPrefAsStringValue("pdaId");
        }

        // A mismatch means the stored device id changed while this screen was away, so the screen
        // closes instead of showing options for the old id.
        if (pdaId.equals(Prefs.getPrefAsStringValue("pdaId")) == false) {
            this.finish();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a child screen: clearing the flag makes leaving by any other way, such as the
        // home key, finish this screen in onPause.
        hasOpenModal = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause not caused by a child screen opened here ends the activity, so next time it is
        // rebuilt with only the activation row.
        if (!hasOpenModal) {
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Builds each row by inflating a fresh cell for the option id instead of reusing convertView;
     * the id picks either a text cell or a text-and-checkbox cell.
     */
    private class OptionsAdapter extends ArrayAdapter<Options> {

        private ArrayList<Options> items;

        public OptionsAdapter(Context context, int textViewResourceId, ArrayList<Options> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Options option = items.get(position);
            if (option != null) {
                switch (option.getID()) {
                    // Marker row for the active non-production server: red text and no checkbox,
                    // so it cannot be changed from here.
                    case -100:
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.listviewcelltextimage, parent, false);
                        TextView p = (TextView) convertView.findViewById(R.id.listViewCellTextImageText);
                        p.setTextColor(Color.RED);
                        p.setText(option.getName());
                        p.setTextSize(VizuApp.TEXT_SIZE);
                        p.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);

                        break;
                    // Ticked only when the stored gateway equals the secure gateway; any other
                    // value shows unticked. Keeping the box in checkCrypter lets
                    // mCheckCrypterListner read its new state.
                    case R.string.optionsCrypter:
                        vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.listviewcelltextcheck, parent, false);

                        p = (TextView) convertView.findViewById(R.id.listViewCellTextCheckText);
                        checkCrypter = (CheckBox) convertView.findViewById(R.id.listViewCellTextCheckCheck);

                        p.setTextColor(Color.BLACK);
                        p.setText(option.getName());
                        checkCrypter.setText("");
                        checkCrypter.setChecked(false);

                        p.setTextSize(VizuApp.TEXT_SIZE);
                        p.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                        if (Prefs.getPrefAsStringValue("serverGateway").equals(VizuApp.SYNC_GATEWAY_SECURE)) {
                            checkCrypter.setChecked(true);
                        }
                        checkCrypter.setOnClickListener(mCheckCrypterListner);
                        break;

                    // Ticked when the stored server is the test server; it shares
                    // mCheckServerListner with the dev box, which tells them apart by comparing
                    // the clicked view with these fields.
                    case R.string.optionsTestServer:
                        vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.listviewcelltextcheck, parent, false);

                        p = (TextView) convertView.findViewById(R.id.listViewCellTextCheckText);
                        checkServerTest = (CheckBox) convertView.findViewById(R.id.listViewCellTextCheckCheck);

                        p.setTextColor(Color.BLACK);
                        p.setText(option.getName());
                        p.setTextSize(VizuApp.TEXT_SIZE);
                        p.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                        checkServerTest.setText("");
                        checkServerTest.setChecked(false);

                        if (Prefs.getPrefAsStringValue("server").equals(VizuApp.SYNC_SERVER_TEST)) {
                            checkServerTest.setChecked(true);
                        }
                        checkServerTest.setOnClickListener(mCheckServerListner);
                        break;

                    // Same as the test row, but ticked when the stored server is the dev server.
                    case R.string.optionsDevServer:
                        vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.listviewcelltextcheck, parent, false);

                        p = (TextView) convertView.findViewById(R.id.listViewCellTextCheckText);
                        checkServerDev = (CheckBox) convertView.findViewById(R.id.listViewCellTextCheckCheck);

                        p.setTextColor(Color.BLACK);
                        p.setText(option.getName());
                        p.setTextSize(VizuApp.TEXT_SIZE);
                        p.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                        checkServerDev.setText("");
                        checkServerDev.setChecked(false);

                        if (Prefs.getPrefAsStringValue("server").equals(VizuApp.SYNC_SERVER_DEV)) {
                            checkServerDev.setChecked(true);
                        }

                        checkServerDev.setOnClickListener(mCheckServerListner);
                        break;


                    // Plain navigation rows; taps on them are handled by position in
                    // listViewListener, not here.
                    case R.string.activationHeader:
                        vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.listviewcelltextimage, parent, false);
                        p = (TextView) convertView.findViewById(R.id.listViewCellTextImageText);
                        p.setTextColor(Color.BLACK);
                        p.setText(option.getName());
                        p.setTextSize(VizuApp.TEXT_SIZE);
                        p.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                        break;
                    case R.string.optionsTables:
                        vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.listviewcelltextimage, parent, false);
                        p = (TextView) convertView.findViewById(R.id.listViewCellTextImageText);
                        p.setTextColor(Color.BLACK);
                        p.setText(option.getName());
                        p.setTextSize(VizuApp.TEXT_SIZE);
                        p.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                        break;
                    case R.string.optionsMessages:
                        vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = vi.inflate(R.layout.listviewcelltextimage, parent, false);
                        p = (TextView) convertView.findViewById(R.id.listViewCellTextImageText);
                        p.setTextColor(Color.BLACK);
                        p.setText(option.getName());
                        p.setTextSize(VizuApp.TEXT_SIZE);
                        p.setHeight(VizuApp.CELL_HEIGT_IN_PIXEL);
                        break;

                }

            }
            return convertView;
        }
    }

    /**
     * Runs after the checkbox toggles, so isChecked is the new state: ticked stores the secure
     * gateway, unticked the plain one. A failing preference write is only printed, and the box
     * keeps its new tick.
     */
    private View.OnClickListener mCheckCrypterListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (checkCrypter.isChecked() == true) {
                    Prefs.setPrefs("serverGateway", VizuApp.SYNC_GATEWAY_SECURE);
                } else {
                    Prefs.setPrefs("serverGateway", VizuApp.SYNC_GATEWAY);
                }
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    };


    /**
     * Checking one server box unchecks the other and stores that server. Any click that leaves the
     * clicked box unchecked stores the production server.
     */
    private View.OnClickListener mCheckServerListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Example: ticking dev stores the dev server and unticks test; unticking dev then
                // falls through to the last branch and stores production, leaving both boxes
                // unticked.
                if (v == checkServerDev && checkServerDev.isChecked() == true) {
                    Prefs.setPrefs("server", VizuApp.SYNC_SERVER_DEV);
                    checkServerTest.setChecked(false);
                } else if (v == checkServerTest && checkServerTest.isChecked() == true) {
                    Prefs.setPrefs("server", VizuApp.SYNC_SERVER_TEST);
                    checkServerDev.setChecked(false);
                } else {
                    Prefs.setPrefs("server", VizuApp.SYNC_SERVER_PROD);
                }

            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds "Version: (" plus the package version name plus ")", for example "Version: (2.3)" for
     * version name 2.3, or returns an empty string when the package lookup fails; the component
     * built from this class supplies this app's package name.
     */
    public String getVersionName() {
        StringBuilder retval = new StringBuilder("Version: (");
        try {
            ComponentName comp = new ComponentName(this, this.getClass());
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            retval.append(pinfo.versionName).append(")");
            return retval.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * One list row: the text shown and the id that selects its cell layout in getView; rows other
     * than the marker row use the resource id of their own text.
     */
    class Options {
        private String name;
        private int id;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getID() {
            return id;
        }

        public void setID(int id) {
            this.id = id;
        }
    }

}
