/*
 * Manages one form being edited at a time: it tracks the form's completion, avis and signature
 * state, and saves or sends it on a background thread. setCurrentEditedForm opens a form and
 * refuses while another is open. close waits for any running save and refuses to clear the form
 * while unsaved changes remain. Each save writes the serialized form to cyForms<id> in the forms
 * directory and inserts a Formulaire table row. A send then sends at once or queues a
 * MessageSendFormulaire and removes the row, plus the file when sent at once. openFormulaire reads
 * files back through a stream that admits only listed classes.
 */
package com.valnono.Vizu.formulaire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import com.valnono.CYSync.CYMessageQueue;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYStructDefRecord;
import com.valnono.CYSync.CYSyncException;
import com.valnono.Vizu.MessageSendFormulaire;
import com.valnono.Vizu.RecFormulaire;
import com.valnono.cyformulaire.CYAvis;
import com.valnono.cyformulaire.CYFormulaire;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormulaireDriver {
    /**
     * toString gives the short code rather than the constant name, e.g. FORMSTATUS_READYTOSEND
     * prints READY.
     */
    public enum FormulaireStatus{
        FORMSTATUS_EMPTY("EMPTY"),
        FORMSTATUS_NOTCOMPLETED("NOTCOMPLETED"),
        FORMSTATUS_COMPLETED("COMPLETED"),
        FORMSTATUS_AVISNEEDED("AVIS"),
        FORMSTATUS_SIGNATURENEEDED("SIGNATURE"),
        FORMSTATUS_READYTOSEND("READY"),
        FORMSTATUS_ALREADYSEND("SEND");

        private final String status;

        FormulaireStatus(final String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return status;
        }
    }
  
    /**
     * Holds each form that has been made current, added once; duplicates are detected with equals
     * through indexOf.
     */
    List<CYFormulaire> editedForms = new ArrayList<>(1);
    List<CYAvis> avis;
    private ThreadSaveForms threadSaveForms;
    /**
     getInstance
     */
    private static FormulaireDriver ourInstance = new FormulaireDriver();

    public static FormulaireDriver getInstance() {
        return ourInstance;
    }

    private CYFormulaire currentEditedForm;
    private Context applicationContext;
    private byte[] signature;



    private FormulaireDriver() {

    }

    /**
     * Clears signature and avis only; the current form and the sent flag are kept.
     */
    public void reset(){
        this.signature = null;
        this.avis = null;
    }
    /**
     * Checked in order: sent flag, then no form, incomplete, missing avis, missing signature. A
     * completed form needing avis and signature, with avis set and signature null, gives
     * SIGNATURENEEDED, and with both set gives READYTOSEND. A completed form needing neither gives
     * COMPLETED.
     */
    public FormulaireStatus currentStatus(){
        if(alreadysend) return FormulaireStatus.FORMSTATUS_ALREADYSEND;
        if(currentEditedForm != null){
            if(!currentEditedForm.isCompleted()) return FormulaireStatus.FORMSTATUS_NOTCOMPLETED;
            if(currentEditedForm.isAvis() || currentEditedForm.getModele().isSignature()) {
                if(currentEditedForm.isAvis() && this.avis == null) return FormulaireStatus.FORMSTATUS_AVISNEEDED;
                if(currentEditedForm.getModele().isSignature() && this.signature == null) return FormulaireStatus.FORMSTATUS_SIGNATURENEEDED;
                else return FormulaireStatus.FORMSTATUS_READYTOSEND;
            }
            return FormulaireStatus.FORMSTATUS_COMPLETED;
        }
        return FormulaireStatus.FORMSTATUS_EMPTY;
    }
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public List<CYAvis> getAvis() {
        return avis;
    }

    public void setAvis(List<CYAvis> avis) {
        this.avis = avis;
    }

    public CYFormulaire getCurrentEditedForm() {
        return currentEditedForm;
    }

    public void setCurrentEditedForm(CYFormulaire currentEditedForm) throws FormulaireDriverException {
        // A second form cannot be opened over the first; close has to run in between.
        if(this.currentEditedForm != null ){
            throw new FormulaireDriverException("the forms must be close before opnig a new one");
        }
        this.currentEditedForm = currentEditedForm;
        if(editedForms.indexOf(currentEditedForm) == -1) editedForms.add(currentEditedForm);
        // Resets the sent flag, avis and signature so nothing from the previous form carries over.
        this.alreadysend = false;
        this.avis = null;
        this.signature = null;

    }
    /**
     * Joins any running save thread first, so its completeSave has run before mustSave is checked.
     * If unsaved changes remain it throws, and the form stays current. An interrupted join throws
     * before the thread reference is dropped.
     */
    public synchronized void close() throws FormulaireDriverException {
        if(threadSaveForms != null && threadSaveForms.isAlive()){
            try {
                threadSaveForms.join();
            } catch (InterruptedException e) {
                throw new FormulaireDriverException("closing file close with error");
            }
        }
        threadSaveForms = null;

        if(currentEditedForm != null ){
            if(mustSave()) throw new FormulaireDriverException("the form has change that had not be save");
        }
        currentEditedForm = null;
        this.avis = null;
        this.signature = null;

    }

    /**
     * Returns false only when no form is open. True means a save-and-send thread was started; the
     * outcome arrives later through the listener.
     */
    public boolean sendNow(FormulaireStateListener listener) {
        if(currentEditedForm == null ){
            return false;
        }
        else{
            saveForm(currentEditedForm, listener, true);
        }
        return true;

    }
    /**
     * Defers to the form's own needToBeSave check and is false when no form is open.
     */
    public boolean mustSave() {
        if(currentEditedForm == null ){
            return false;
        }
        else{
            return currentEditedForm.needToBeSave();
        }

    }
    /**
     * Starts a background save only when the form reports unsaved changes; completion and errors
     * arrive through the listener.
     */
    public boolean saveIfNeeded(FormulaireStateListener listener) {

        if(mustSave()){
            saveForm(currentEditedForm, listener, false);
        }
        return false;
    }

    /**
     * With no save running, one starts at once. While one runs, a plain save goes ahead only if
     * the form's lockSave() is above the value the running thread took from prepareSave. E.g.
     * running at 3 and form at 3 is dropped, while form at 4 waits, then saves.
     */
    private void saveForm(CYFormulaire forms, FormulaireStateListener listener, final boolean sendAfter)  {
        if(threadSaveForms != null && threadSaveForms.isAlive()){
            System.out.println("FORMS SAVE INTERUPTED: "+this.threadSaveForms.lockSave);
            // A send saves again once the running save has ended, as newer changes do; both wait
            // for it, so that two threads never write the same file.
            if(threadSaveForms.lockSave < forms.lockSave() || sendAfter){
               try {
                   // This join blocks the calling thread until the running save has finished.
                   threadSaveForms.join();
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
              threadSaveForms = new ThreadSaveForms(forms, RecFormulaire.formulaireStructDef(), listener,  sendAfter);
                threadSaveForms.start();
            }

        }
        else {
                threadSaveForms = new ThreadSaveForms( forms, RecFormulaire.formulaireStructDef(), listener,  sendAfter);
            threadSaveForms.start();
        }

    }

    /**
     * One save pass. The constructor calls prepareSave on the caller's thread and keeps the
     * returned counter, so the value is fixed before the thread starts, and run passes it to
     * completeSave.
     */
    public static class ThreadSaveForms implements Runnable {
        Thread thread;
        int lockSave=0;
        boolean sendAfter = false;
        CYFormulaire forms;
        CYStructDefRecord structDef;
        FormulaireStateListener listener;

        ThreadSaveForms(CYFormulaire forms, CYStructDefRecord structDef, FormulaireStateListener listener,  final boolean sendAfter) {
            this.forms = forms;
            this.lockSave= forms.prepareSave();
            this.structDef = structDef;
            this.listener = listener;
            this.sendAfter = sendAfter;
        }

        boolean isAlive(){
            return thread != null && thread.isAlive();
        }
        void join() throws InterruptedException {
            if(thread != null) thread.join();
        }

        void start(){
            // The fourth argument is the requested stack size in bytes, which the platform treats
            // as a hint.
            thread = new Thread(null, this, "FormsSerializer", 1002400);
            thread.start();
        }

        @Override
        public void run() {
            // The file is written before the row is inserted, and completeSave gets lockSave only
            // after both succeed. Any exception skips the remaining steps and goes to
            // errorSendingForm, even on a plain save.
            try{
                if(listener!=null) listener.willSaveForm(forms);
                CYRecord formulaireRecord = new CYRecord(this.structDef);
                formulaireRecord.put("tsSave", new Timestamp(System.currentTimeMillis()));
                formulaireRecord.put("fidClient", this.forms.getFidClient());
                formulaireRecord.put("fidModele", this.forms.getModele().getIdModele());
                formulaireRecord.put("idFormulaireLoc", this.forms.getFidFormulaire());
                // The file name comes from the form id, e.g. id 12 gives cyForms12 in the forms
                // directory.
                File formulairePath = FormulaireDriver.getInstance().getFile(""+this.forms.getFidFormulaire());
                formulaireRecord.put("formulairePath", formulairePath.getPath());
                formulaireRecord.put("formulaireTitle", this.forms.getTitle());

                saveFormsToFile(forms, formulairePath);
                formulaireRecord.insertIntoTable();
                this.forms.completeSave(lockSave);
               if(listener!=null) listener.didSaveForm(forms);
               if(sendAfter){
                   // Signature and avis are whatever the driver holds when this line runs, not
                   // values captured when the save began, so a reset before here sends them as
                   // null.
                   MessageSendFormulaire messageSend = MessageSendFormulaire.messageWithFormulaire(forms, FormulaireDriver.getInstance().getSignature(), FormulaireDriver.getInstance().getAvis(), formulairePath.getPath());
                   if(listener!=null) listener.willSendForm(forms);
                   if(messageSend != null){
                       // Sends directly only when a network is active and processNow succeeds.
                       // delete() then removes the row and file of the driver's current form.
                       if(FormulaireDriver.getInstance().checkForNetwork() && messageSend.processNow()){
                           FormulaireDriver.getInstance().alreadysend = true;
                           if(listener!=null) listener.didSendForm(forms);
                           FormulaireDriver.getInstance().delete();
                       }
                       else {
                           // A return of 0 from the queue counts as failure and is reported as an
                           // error. When queued, only the table row is deleted, and the form file
                           // stays on disk for the queued message.
                           if(CYMessageQueue.queue().addMessage(messageSend) == 0){
                               throw new FormulaireDriverException("Unable to insert message in queue");
                           }
                           else{
                               FormulaireDriver.getInstance().alreadysend = true;
                               if(listener!=null) listener.didInsertForm(forms);
                               FormulaireDriver.getInstance().deleteRecord(forms.getFidFormulaire());
                           }
                       }

                   }
               }
            }
            catch(Exception e){
                if(listener!=null) listener.errorSendingForm(forms, e);
            }
        }

        /**
         * The old file is deleted first; if it exists and cannot be deleted, nothing is written.
         * Any failure, including a field that cannot be serialized, is rethrown as CYSyncException
         * so run's catch reports it.
         */
        void saveFormsToFile(CYFormulaire forms, File file) {
            FileOutputStream fos;
            ObjectOutputStream oos;
            try {

                if (!file.exists() || file.delete()) {
                    fos = new FileOutputStream (file);
                    try {
                        oos = new ObjectOutputStream(fos);
                        System.out.println("FORMS STREAM("+this.lockSave+") : " );
                        oos.writeObject(forms);
                        if(file.exists()){
                            System.out.println("FORMS SAVE("+this.lockSave+") : "+file.length());
                        }
                        oos.flush(); oos.close();
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
                else throw new IOException("FORMS NOT DELETED: "+file.getPath());

            } catch (Exception e){
                throw new CYSyncException("FORMS SAVE ERROR", e);
            }
        }
    }
    /**
     * Set by the save thread after a send or queue and read by currentStatus; only
     * setCurrentEditedForm clears it.
     */
    protected boolean alreadysend = false;

    /**
     * Cached forms directory. It stays null until a directory is found or created, so getFormsPath
     * tries again on each call while both locations fail.
     */
    File storageFile = null ;

    public void setApplicationContext(Context context){
        applicationContext = context;
    }
    /**
     * From API level R it starts at Environment.getStorageDirectory(), before that at the external
     * storage root, and adds Formulaire. If that folder cannot be created it uses Formulaire under
     * the app's private files directory, which needs setApplicationContext first. Null means both
     * attempts failed.
     */
    public File getFormsPath(){
        if(storageFile == null){
            File file;
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                file = Environment.getStorageDirectory();
            }
            else {
                file = Environment.getExternalStorageDirectory();
            }
            File directory = new File(file, "Formulaire");
            if (!directory.isDirectory()){
                if (!directory.mkdirs()){
                    // fall back to the application's private storage
                    directory = applicationContext.getFilesDir();
                    directory = new File(directory, "Formulaire");
                    if (!directory.isDirectory()){
                        if (!directory.mkdirs()){
                            directory = null;
                        }
                    }
                }

            }
            if(directory != null){
                storageFile = directory;
            }

        }
        return storageFile;
    }

    public File getFile(String suffixe){

        // With a null forms directory, the File constructor takes the name alone, relative to the
        // working directory.
        return new File(getFormsPath(), "cyForms"+suffixe);
    }
    /**
     * Removes the table row and file of the current form; does nothing when none is open.
     */
    public void delete(){
        if(currentEditedForm != null) {
            synchronized (this) {
                deleteRecord(currentEditedForm.getFidFormulaire());
                deleteFile(currentEditedForm.getFidFormulaire());
            }
        }
    }
    public synchronized void deleteRecord(final int fidFormulaire){
        // The id is an int, so the concatenated text holds only digits and possibly a minus sign.
        String query = "DELETE FROM Formulaire WHERE idFormulaireLoc  = "+fidFormulaire;
        CYSqlLiteDatabase.sharedDatabase().executeSql(query);
    }
    /**
     * A missing or undeletable file only prints a message; no exception reaches the caller.
     */
    public synchronized void deleteFile(final int fidFormulaire){
        File file = getFile(""+fidFormulaire);
        if(file != null) {
            if (!file.delete()) {
                System.out.println("FILE NOT DELETED");

            }
        }
    }

    /**
     * Uses the stored application context rather than an activity, so the save thread can call it;
     * it needs setApplicationContext to have run.
     */
    protected boolean checkForNetwork() {
        boolean isConnected;
        ConnectivityManager connectivity = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        isConnected = connectivity.getActiveNetworkInfo()!=null;

        return isConnected;
    }

    /**
     * Returns null when the file is absent, unreadable or holds anything other than a form; errors
     * are printed, not thrown. A form read back gets freshOpen() before it is returned, but it is
     * not made current; callers still call setCurrentEditedForm.
     */
    public CYFormulaire openFormulaire(final int fidFormulaire){
        CYFormulaire retour = null;
        try{
            File path = getFile(""+fidFormulaire);
            if(path != null && path.exists()){
                FileInputStream fis ;
                ObjectInputStream ois;
                fis = new FileInputStream(path);
                try {
                    ois = new FormsInputStream (fis);
                    FormsDeSerializer deserial= new FormsDeSerializer(ois);
                    deserial.deserializeObject();
                    retour = deserial.getFormulaire();
                    if(retour == null) System.out.println("FORMS MISSING :"+path.getPath());
                    else retour.freshOpen();
                    ois.close();
                } finally {
                    fis.close();
                }
            }
            else{
                System.out.println("FORMS NEW :");
            }
        } catch (Exception e) {
            System.out.println("FORMS ERROR :"+e.getLocalizedMessage() );
        }
        return retour;
    }

    /**
     * Reads a form file, accepting only the classes that a saved form holds: those of the form
     * model (com.valnono.cyformulaire) and the lists, maps, dates and byte arrays of its fields.
     */
    public static class FormsInputStream extends ObjectInputStream {
        static final List<String> FORM_CLASSES = Arrays.asList("java.util.ArrayList", "java.util.HashMap",
                "java.util.Date", "java.sql.Timestamp", "[B");

        public FormsInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Runs for each class descriptor before the class is loaded. A name outside the
            // cyformulaire package and the list, e.g. java.util.LinkedList, ends the read with
            // InvalidClassException.
            if (!desc.getName().startsWith("com.valnono.cyformulaire.") && !FORM_CLASSES.contains(desc.getName()))
                throw new InvalidClassException(desc.getName(), "not a class of a saved form");
            return super.resolveClass(desc);
        }
    }

    /**
     * Reads one object on a separate thread with a requested 102400-byte stack, and blocks the
     * caller until that thread ends. A read error or an object that is not a form leaves
     * formulaire null rather than throwing.
     */
    public static class FormsDeSerializer implements Runnable {
        ObjectInputStream ois ;
        public CYFormulaire formulaire;

        public FormsDeSerializer(ObjectInputStream ois) {
            this.ois = ois;
        }

        public void deserializeObject() throws InterruptedException {
            Thread t = new Thread(null, this, "FormsDeSerializer", 102400);
            t.start();
            t.join();
        }

        @Override
        public void run() {

            try {
                formulaire = (CYFormulaire) ois.readObject();
            } catch (Exception e){
               System.out.println("FORMS ERROR :"+e.getLocalizedMessage());
            }
        }
        public CYFormulaire getFormulaire(){
            return formulaire;
        }
    }

}
