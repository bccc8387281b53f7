/*
 * Shows the form currently held by FormulaireDriver as a scrolling list of its visible question
 * nodes, and lets the user open a question, delete a local form or send it. The list is built
 * once, on the first onResume that finds a form, and is refreshed afterwards whenever a cell
 * reports a change or the activity comes back to the front. Sending is chosen from the driver's
 * status: the screen opens ActivitySignature or ActivityAvis, warns that the form is incomplete,
 * or opens a confirmation dialog that is then reused to show save and send progress. Exits through
 * finish close the driver, and leaving by back or pause saves the form first.
 */
package com.valnono.Vizu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnono.CYFormulaireViewer.CellListViewQuestion;
import com.valnono.Vizu.formulaire.FormulaireDriver;
import com.valnono.Vizu.formulaire.FormulaireDriverException;
import com.valnono.Vizu.formulaire.FormulaireStateListener;
import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYNoeudVisible;

import java.sql.Timestamp;

/**
 * Acts as delegate for each question cell, so any value edited in a row comes back through
 * didChangeValue and redraws the list.
 */
public class ActivityFormulaireView extends AppCompatActivity implements CellListViewQuestion.CellListViewQuestionDelegate {
    /**
     * Set by the adapter's constructor; getView inflates its rows through it.
     */
    Activity mContext;
    /**
     * The form being shown; it is read again from FormulaireDriver in onResume, onRestart and
     * loadView rather than kept across sessions.
     */
    CYFormulaire formulaire;
    LinearLayout layMaster;
    ListView lv;
    FormulaireAdapter adapter;

    /**
     * Menu item ids; they must stay distinct from each other and from android.R.id.home, which
     * onOptionsItemSelected also handles.
     */
    private final int MENU_SEND_FORMS = 1;
    private final int MENU_DELETE = 2;
    /**
     * The send confirmation dialog while it is open; it is reset to null on dismissal so
     * sendFormulaire() can tell whether one is already showing.
     */
    SweetAlertDialog dialogSend = null;

    /**
     * True once loadView has run, so onResume builds the list only the first time and merely
     * refreshes it afterwards.
     */
    boolean loaded = false;

    @Override
    public void didChangeValue() {
        // Makes the list read getCount and each row's node from the form again after an answer
        // changes.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root layout stays empty here; the list is added in loadView once onResume has
        // confirmed that a form exists.
        layMaster = new LinearLayout(ActivityFormulaireView.this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layMaster.setLayoutParams(params);
        layMaster.setOrientation(LinearLayout.VERTICAL);
        layMaster.setBackgroundColor(Color.WHITE);
        setContentView(layMaster);

        // Shows the up arrow; its android.R.id.home press is routed to onBackPressed, so it saves
        // and closes like the back key.
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loaded = false;
    }

    private void loadView() {
        // Set before the null check, so even an early return counts as loaded and is not retried
        // on the next onResume.
        loaded = true;

        if (formulaire == null)
            return;

        lv = new ListView(ActivityFormulaireView.this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lv.setLayoutParams(params);
        lv.setBackgroundColor(Color.WHITE);
        lv.setOnItemClickListener(listViewFormsListener);

        // Read again from the driver, so the title, the action bar and the adapter all use the
        // form it holds now.
        formulaire = FormulaireDriver.getInstance().getCurrentEditedForm();

        // Picks the model name for the app language: FR and ES have their own names, and any other
        // code falls back to getNomAn().
        switch (VizuApp.getLangue()) {
            case "FR":
                setTitle(formulaire.getModele().getNomFr());
                break;
            case "ES":
                setTitle(formulaire.getModele().getNomEs());
                break;
            default:
                setTitle(formulaire.getModele().getNomAn());
                break;
        }

        // Set on the CYFormulaire class itself rather than on this form instance.
        CYFormulaire.setLangue(VizuApp.getLangue());

        // When the app does not use standard action items, the action bar shows a custom view
        // carrying the title and a send button, plus a delete button for local forms; otherwise
        // the same actions come from onCreateOptionsMenu.
        if (!VizuApp.isShowAction()) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater mInflater = LayoutInflater.from(this);

            View mCustomView = mInflater.inflate(R.layout.action_bar_layoutsingle, null);
            // A negative fid marks a local form; only those get the two-button layout with delete,
            // the same rule the delete menu item follows.
            if (formulaire.getFidFormulaire() < 0) { // if local form
                mCustomView = mInflater.inflate(R.layout.action_bar_layout, null);

                ImageButton deleteButton = ((ImageButton)mCustomView.findViewById(R.id.imageButtonR2));
                deleteButton.setImageResource(R.drawable.ic_action_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      deleteFormulaire();
                    }
                });
            }
            // Both layouts must contain title_text and imageButtonR; for local forms the single
            // layout is replaced, not merged, by the second inflate.
            TextView mTitle = (TextView) mCustomView.findViewById(R.id.title_text);
            mTitle.setText(getTitle());

            ImageButton sendButton = (ImageButton)mCustomView.findViewById(R.id.imageButtonR);
            sendButton.setImageResource(R.drawable.ic_file_file_upload);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prepareFormulaireToSend();
                }
            });

            actionBar.setCustomView(mCustomView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        layMaster.addView(lv);

        // The adapter is created after the list is attached; its getCount reads the form, which is
        // non-null at this point.
        adapter = new FormulaireAdapter(ActivityFormulaireView.this);
        lv.setAdapter(adapter);

        // A form the driver already marks ready to send opens the send dialog straight away, and
        // one already sent closes the screen.
        checkForFormulaire();

        lv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                lv.removeOnLayoutChangeListener(this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a current form there is nothing to show, so the activity closes, which also
        // closes the driver.
        formulaire = FormulaireDriver.getInstance().getCurrentEditedForm();
        if (formulaire == null) {
            this.finish();
            return;
        }

        // The first resume builds the list; later ones only refresh it, because another screen may
        // have changed answers.
        if (!loaded)
            loadView();
        else {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onPause() {
        // Saves whenever the screen leaves the foreground, including when it opens a question,
        // signature or ActivityAvis screen.
        super.onPause();

        /* sauvegarde des informations de retour */
        saveFormulaire();
    }

    @Override
    public void onBackPressed() {
        // The save goes through the driver, so it must run before the driver is closed below.
        saveFormulaire();

        try {
            // A failure to close is only logged, so back navigation still proceeds.
            FormulaireDriver.getInstance().close();
        } catch (FormulaireDriverException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    void saveFormulaire() {
        // Passes no listener; the driver decides from its own state whether a write is needed.
        FormulaireDriver.getInstance().saveIfNeeded(null);
    }

    @Override
    public void finish() {
        try {
            // Delete, the OK buttons of the send result dialogs, and a missing form all leave
            // through here, so each of those paths closes the driver.
            FormulaireDriver.getInstance().close();
        } catch (FormulaireDriverException e) {
            e.printStackTrace();
        }

        super.finish();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from another screen, the form, adapter or list may be missing, for instance
        // if loadView returned early; any missing piece closes the screen.
        formulaire = FormulaireDriver.getInstance().getCurrentEditedForm();
        if ((formulaire == null) || (adapter == null) || (lv == null)) {
            this.finish();
            return;
        }
        adapter.notifyDataSetChanged();
        // Scrolls back to the question last opened: the stored question index is mapped to its
        // visible node, and the list selects that node's row number.
        CYNoeudVisible nv = formulaire.getNoeudRacine().questionVisibleAtIndex(
                formulaire.getCurrentQuestionIndex());
        // If no visible question matches the stored index, the index falls back to 0 and the
        // lookup is repeated.
        if (nv == null) {
            formulaire.setCurrentQuestionIndex(0);
            nv = formulaire.getNoeudRacine().questionVisibleAtIndex(
                    formulaire.getCurrentQuestionIndex());
        }
        lv.setSelection(nv.noNoeud());
        // The status may have changed while away, so the ready-to-send and already-sent checks run
        // again.
        checkForFormulaire();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before a form is loaded no menu is shown; returning false keeps it hidden.
        if (formulaire == null)
            return false;
        MenuItem item;
        // Same negative-fid rule as the custom action bar: only local forms offer deletion.
        if (formulaire.getFidFormulaire() < 0) {
            item = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
            item.setIcon(R.drawable.ic_action_delete);
            VizuApp.setShowAsAction(item);
        }
        item = menu.add(Menu.NONE, MENU_SEND_FORMS, Menu.NONE, R.string.send);
        item.setIcon(R.drawable.ic_file_file_upload);
        VizuApp.setShowAsAction(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items and custom action bar buttons end in the same deleteFormulaire and
        // prepareFormulaireToSend calls.
        switch (item.getItemId()) {
            case MENU_DELETE:
                deleteFormulaire();
                return true;
            case MENU_SEND_FORMS:
                prepareFormulaireToSend();
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        // Ids not handled here are left to other handlers by returning false.
        return false;
    }

    void deleteFormulaire() {
        // Nothing is shown when the driver has no current form.
        CYFormulaire current = FormulaireDriver.getInstance().getCurrentEditedForm();
        if (current != null) {
            SweetAlertDialog sDialog = new SweetAlertDialog(ActivityFormulaireView.this, SweetAlertDialog.WARNING_TYPE);

            sDialog.setTitleText(getResources().getString(R.string.deleteFormTitle))
                    .setContentText(getResources().getString(R.string.deleteForms))
                    .setConfirmText(getResources().getString(R.string.erase))
                    .setCancelText(getResources().getString(R.string.cancel))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        // Deletion happens only on confirmation, and the screen then closes, which
                        // also closes the driver; cancelling just dismisses the dialog.
                        public void onClick(SweetAlertDialog sDialog) {
                            FormulaireDriver.getInstance().delete();
                            finish();
                        }
                    })
                    .show();
        }
    }

    void prepareFormulaireToSend() {

        // READYTOSEND and ALREADYSEND do nothing here because checkForFormulaire handles them when
        // the screen loads or restarts; COMPLETED asks for confirmation; SIGNATURENEEDED and
        // AVISNEEDED open their screens; NOTCOMPLETED only shows a toast.
        switch (FormulaireDriver.getInstance().currentStatus()) {
            case FORMSTATUS_READYTOSEND:
                break;
            case FORMSTATUS_COMPLETED:
                sendFormulaire();
                break;
            case FORMSTATUS_SIGNATURENEEDED:
                startActivity(new Intent(ActivityFormulaireView.this, ActivitySignature.class));
                break;
            case FORMSTATUS_AVISNEEDED:
                startActivity(new Intent(ActivityFormulaireView.this, ActivityAvis.class));
                break;
            case FORMSTATUS_NOTCOMPLETED:
                Toast.makeText(ActivityFormulaireView.this, R.string.errorForms, Toast.LENGTH_SHORT).show();
                break;
            case FORMSTATUS_ALREADYSEND:
                break;
        }
    }

    /**
     * Runs when the user confirms in the send dialog and reuses that same dialog to report
     * progress and the result. The form gets the current time as its save timestamp before the
     * driver starts.
     */
    private void sendFormulaire(final SweetAlertDialog alertDialog) {
        formulaire.setTsSave(new Timestamp(System.currentTimeMillis()));

        final String title = getString(R.string.sendFormulaireSuccessProgress);

        // Every callback posts its dialog change through runOnUiThread, so the dialog is only
        // touched on the UI thread whatever thread the driver reports from.
        FormulaireDriver.getInstance().sendNow(new FormulaireStateListener() {

            // Keeps a fixed progress title, puts the step message in the body and hides the cancel
            // button while steps run.
            private void notifyProgress(final String msg) {

                runOnUiThread(new Runnable() {
                                  public void run() {
                                      alertDialog.setTitleText(title)
                                              .showCancelButton(false)
                                              .setContentText(msg);
                                      alertDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                                  }
                              }
                );
            }

            // Shadows the activity's getString inside the listener, resolving the text through the
            // activity's resources.
            private String getString(int resId) {
                return getResources().getString(resId);
            }

            // The will-save, did-save and will-send callbacks each swap in their own progress
            // message.
            public void willSaveForm(CYFormulaire form) {
                notifyProgress(getString(R.string.sendFormulaireWillSave));
            }

            public void didSaveForm(CYFormulaire form) {
                notifyProgress(getString(R.string.sendFormulaireDidSave));
            }

            public void willSendForm(CYFormulaire form) {
                notifyProgress(getString(R.string.sendFormulaireSuccessProgress));
            }

            // On success the dialog turns into a success box whose OK button closes the screen.
            public void didSendForm(CYFormulaire form) {
                runOnUiThread(new Runnable() {
                                  public void run() {
                                      alertDialog.setTitleText(getString(R.string.sendFormulaireTitleSuccess))
                                              .setContentText(getString(R.string.sendFormulaireSuccess))
                                              .setConfirmText(getString(R.string.dialog_ok))
                                              .setCancelText(null)
                                              .showCancelButton(false)
                                              .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                  public void onClick(SweetAlertDialog sDialog) {
                                                      sDialog.dismiss();
                                                      finish();
                                                  }
                                              })
                                      ;
                                      alertDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                  }
                              }
                );
            }

            // Reported apart from didSendForm, with its own sync texts and a warning icon; OK also
            // closes the screen.
            public void didInsertForm(CYFormulaire form) {
                runOnUiThread(new Runnable() {
                                  public void run() {
                                      alertDialog.setTitleText(getString(R.string.sendFormulaireTitleSuccessSync))
                                              .setContentText(getString(R.string.sendFormulaireSuccessSync))
                                              .setConfirmText(getString(R.string.dialog_ok))
                                              .setCancelText(null)
                                              .showCancelButton(false)
                                              .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                  public void onClick(SweetAlertDialog sDialog) {
                                                      sDialog.dismiss();
                                                      finish();
                                                  }
                                              })
                                      ;
                                      alertDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                  }
                              }
                );
            }

            public void errorSendingForm(CYFormulaire form, Exception e) {
                // Read before posting so the runnable captures a final string; the body is the
                // exception text, a CRLF line break, then the generic send error text.
                final String exceptionMessage = e.getLocalizedMessage();
                runOnUiThread(new Runnable() {
                                  public void run() {
                                      alertDialog.setTitleText(getString(R.string.sendFormulaireSendErrorTitle))
                                              .setContentText(exceptionMessage + "\r\n"
                                                      + getString(R.string.sendFormulaireSendError))
                                              .setConfirmText(getString(R.string.dialog_ok))
                                              .setCancelText(null)
                                              .showCancelButton(false)
                                              .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                  // Even after an error, OK closes the screen rather
                                                  // than returning to the form.
                                                  public void onClick(SweetAlertDialog sDialog) {
                                                      sDialog.dismiss();
                                                      finish();
                                                  }
                                              })
                                      ;
                                      alertDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                  }
                              }
                );
            }
        });
    }

    private void sendFormulaire() {
        // A second tap while the dialog is up is ignored, so only one send dialog exists at a
        // time.
        if (dialogSend != null && dialogSend.isShowing())
            return;

        dialogSend = new SweetAlertDialog(ActivityFormulaireView.this, SweetAlertDialog.NORMAL_TYPE);

        dialogSend.setTitleText(getResources().getString(R.string.sendFormulaireTitle))
                .setContentText(getResources().getString(R.string.sendFormulaire))
                .setConfirmText(getResources().getString(R.string.send))
                .setCancelText(getResources().getString(R.string.cancel))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sDialog) {
                        sendFormulaire(sDialog);
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sDialog) {
                        // Cancelling resets the driver before dismissing.
                        FormulaireDriver.getInstance().reset();
                        sDialog.dismissWithAnimation();
                    }
                })
        ;

        // Not cancelable: back or a touch outside cannot close it, only its buttons can.
        dialogSend.setCancelable(false);
        // Clearing the field on dismissal reopens the guard at the top, however the dialog was
        // closed.
        dialogSend.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogSend = null;
            }
        });

        dialogSend.show();
    }

    void checkForFormulaire() {
        // The status is read from the driver twice: ready-to-send opens the confirmation dialog,
        // already-sent closes the screen.
        if (FormulaireDriver.getInstance().currentStatus() == FormulaireDriver.FormulaireStatus.FORMSTATUS_READYTOSEND)
            sendFormulaire();
        if (FormulaireDriver.getInstance().currentStatus() == FormulaireDriver.FormulaireStatus.FORMSTATUS_ALREADYSEND)
            finish();
    }

    /**
     * Feeds the list one row per visible node of the form's root node; it reads the outer
     * formulaire field on each call, so notifyDataSetChanged is enough to pick up changes.
     */
    class FormulaireAdapter extends BaseAdapter {
        LayoutInflater inflater = null;

        public FormulaireAdapter(Activity ctx) {
            // Stores the context in the activity's mContext field, which getView later uses to
            // inflate rows.
            mContext = ctx;
            inflater = mContext.getLayoutInflater();
        }

        /**
         * One view type, so every recycled row holds a question cell and can take any position.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Row count is the number of visible nodes, so it follows the visible set as it changes.
         */
        public int getCount() {
            return formulaire.getNoeudRacine().getNbNoeudVisible();
        }

        /**
         * Returns a label only; rows are bound in getView from the form itself, not from this
         * value.
         */
        public Object getItem(int position) {
            return "Line " + position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder;
            // General ListView optimization code.
            if (convertView == null) {
                // A new row wraps a fresh CellListViewQuestion in the listviewsimple layout; the
                // holder stored as the tag lets recycled rows reuse that cell.
                LinearLayout itemLayout = (LinearLayout) mContext.getLayoutInflater().inflate(
                        R.layout.listviewsimple, parent, false);
                viewHolder = new ViewHolderItem();

                viewHolder.cvq = new CellListViewQuestion(parent.getContext());
                // With the activity as delegate, edits in the cell trigger didChangeValue.
                viewHolder.cvq.setDelegate(ActivityFormulaireView.this);

                itemLayout.addView(viewHolder.cvq);
                convertView = itemLayout;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem) convertView.getTag();
            }
            // Rebinds the cell every time, since a recycled row may have shown another node.
            viewHolder.cvq.setNoeud(formulaire.getNoeudRacine().noeudVisibleAtIndex(position));

            return convertView;
        }
    }

    /**
     * Per-row holder that keeps the question cell so it need not be created or looked up again.
     */
    static class ViewHolderItem {
        CellListViewQuestion cvq;
    }

    private AdapterView.OnItemClickListener listViewFormsListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {

            // The row position counts visible nodes, while the stored index is the node's question
            // number; onRestart maps it back to a row through questionVisibleAtIndex and noNoeud.
            formulaire.setCurrentQuestionIndex(formulaire.getNoeudRacine().noeudVisibleAtIndex(position).noQuestion());
            startActivity(new Intent(ActivityFormulaireView.this, ActivityQuestionView.class));

            // Logs the form's memory use to standard output after each tap.
            System.out.println("Form size " + formulaire.getMemoryUse());
        }
    };

}
