/*
 * Stores and reads application settings as strings or ints in one private SharedPreferences file
 * named by PREFS, reached through the Application held by CurrentApplication. The constants are
 * the keys; each setter opens the file, changes one key and commits, and each getter falls back to
 * a default when the key is absent. Every call needs CurrentApplication.onCreate to have run
 * first.
 */
package com.valnono.CYSync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Gestion des preferences de l'application
 *         <p>
 * 
 */
public class Prefs {
	// fichier de preference
	public final static String PREFS = "PREFS";
	    
    public final static String SYNC_SERVER = "server";
    public final static String SYNC_GATEWAY = "serverGateway";
    public final static String SYNC_PORT = "serverPort";

    public final static String LAST_SYNC_UPDATE = "lastSyncDate";
    public final static String FIRST_SYNC_GOOD = "firstSyncGood";
    public static final String PDA_ID = "pdaId";

    public static final String PREF_LANGUE = "Langue";
    public static final String PREF_CHECKGPSMSG = "CheckGpsMsg";
    public static final String PREF_UPDATEDAYS = "AutoUpdateDays";
    public static final String PREF_UPDATETIME1 = "AutoUpdateTime1";
    public static final String PREF_UPDATETIME2 = "AutoUpdateTime2";
    public static final String PREF_AUTOPUSHINTERVAL = "AutoPushInterval";
    public static final String PREF_CHECKFORNEWFORMFREQUENCY = "CheckForNewFormFrequency";
    public static final String PREF_CHECKFFORNEWFORMSCHEDULE = "CheckForNewFormSchedule"; 
    public static final String PREF_NEWFORMSNAGFREQUENCY = "NewFormsNagFrequency";    
    public static final String PREF_TASKSSCHEDULE = "TasksSchedule";
    public static final String PREF_EULAREAD = "EulaRead";
    public static final String PREF_CHECKGPSPOLLING = "CheckGpsPolling";
    
    public static void setPrefs(String fieldName, String fieldValue) {

    	SharedPreferences myPrefs = CurrentApplication.getApp().getSharedPreferences
				(PREFS,
		        		Context.MODE_PRIVATE);
		
		SharedPreferences.Editor  editor = myPrefs.edit();
		editor.putString(fieldName, fieldValue);
		// commit writes synchronously, so the value is stored by the time this method returns.
		editor.commit();
    }

    public static void setPrefs(String fieldName, int fieldValue) {

    	SharedPreferences myPrefs = CurrentApplication.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor  editor = myPrefs.edit();
		editor.putInt(fieldName, fieldValue);
		editor.commit();
    }
    
    public static String getPrefAsStringValue(String fieldName) { 	
    	SharedPreferences myPrefs = CurrentApplication.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A missing key reads as an empty string; a key stored through the int setter makes
		// getString throw ClassCastException.
		return myPrefs.getString(fieldName, "");
    }
    
    public static int getPrefAsIntvalue(String fieldName) {	
    	SharedPreferences myPrefs = CurrentApplication.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A missing key reads as 0, so an unset value cannot be told apart from a stored zero.
		return myPrefs.getInt(fieldName, 0);
    }
}
