/*
 * Asks the server which databases to download. The request lists each local CYTable entry with its
 * update time, plus details about the device. The reply is a list of names. processMessageResponse
 * replaces any queued database requests with one CYMessageSendDatabase per returned name and
 * records the sync time.
 */
package com.valnono.CYSync;

import android.os.Build;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

public class CYMessageListDatabases extends CYMessage {

	
	public static CYMessageListDatabases message() {
		CYMessageListDatabases res;
		
		res = new CYMessageListDatabases();

		return res;
	}

	public CYRecord prepareParams() {
		CYSqlLiteStatement stmt;
		
		// tsFichierTemp is aliased to tsUpdate so that each row matches the columns of
		// entryStructDef.
		stmt = CYSqlLiteDatabase.sharedDatabase().statementWithSqlRecordStructDef(
				"SELECT nom, tsFichierTemp as tsUpdate FROM CYTable",
				entryStructDef());
		
		messageParams.put("entries", stmt.records());
		messageParams.put("architecture", "Android");

		String model = Build.MODEL;
		String version = Build.VERSION.RELEASE;
				
		HashMap<String,String> other = new HashMap<String,String>();
		other.put("model",model);
		other.put("osVersion", version);
		other.put("applicationVersion", CurrentApplication.getShortApplicationVersion());		
		messageParams.put("otherInfos",other);
		
		return messageParams;
	}

	public static CYStructDefRecord entryStructDef() {
		CYStructDefRecord structDef;

		structDef = new CYStructDefRecord();
		structDef.addColumn("nom", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("tsUpdate", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));

		return structDef;
	}

	public CYStructDefRecord messageStructDef() {
		CYStructDefRecord structDef;

		structDef = communStructDef();
		structDef.addColumn("architecture", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("entries", new CYStructDefArray(entryStructDef()));
		structDef.addColumn("otherInfos", new CYStructDefMap(CYStructDef.TYPE_SMALL_STRING, CYStructDef.TYPE_DYNAMIC));
		return structDef;
	}

	public boolean processMessageResponse() {
		CYMessageSendDatabase msg;
		String dbName;

		// Pending requests are dropped first, so only the names in this reply stay queued.
		CYMessageQueue.queue().removeMessageOfClass(CYMessageSendDatabase.class);
		
		// Each name becomes a queued message of priority 105, which the running queue fetches
		// before any entry with a higher priority value.
		ArrayList<String> list = (ArrayList<String>)response.get("noms");
		for(int i=0; i < list.size(); i++) {
			dbName = list.get(i);
			msg = CYMessageSendDatabase.messageForDatabase(dbName);
			CYMessageQueue.queue().addMessage(msg);
		}
		
		// tag que la derniere sync date de maintenant
		Date d = new Date(System.currentTimeMillis());
		
		Prefs.setPrefs("lastSyncDate",d.toLocaleString());
		
		return true;
	}

	public CYStructDefRecord responseStructDef() {
		CYStructDefRecord structDef;

		structDef = new CYStructDefRecord();
		structDef.addColumn("noms", new CYStructDefArray(new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING)));

		return structDef;
	}

	public String getMessageName() {
		return "List databases";
	}

	public int getMessageType() {
		return 115;
	}

	/**
	 * Lower values are fetched first, so this runs after registration (1) and before the database
	 * requests it queues (105).
	 */
	public int getMessagePriority() {
		return 100;
	}

}
