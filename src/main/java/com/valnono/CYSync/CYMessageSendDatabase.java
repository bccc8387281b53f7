/*
 * Requests one named database from the server and installs what comes back. The request carries
 * the name and architecture. The reply is an array of records holding a name, an update time and
 * the file bytes, and each one is passed to the shared database's addDatabase.
 */
package com.valnono.CYSync;

import java.sql.Timestamp;
import java.util.ArrayList;

public class CYMessageSendDatabase extends CYMessage {
	
	public static CYMessageSendDatabase messageForDatabase(String dbName) {
		CYMessageSendDatabase res;
		
		res = new CYMessageSendDatabase();
		res.messageParams.put("databaseName", dbName);
		res.messageParams.put("architecture", "Android");
		
		return res;
	}
	
	public CYStructDefRecord entryStructDef() {
		CYStructDefRecord structDef;
		
		structDef = new CYStructDefRecord();
		structDef.addColumn("databaseName", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("tsUpdate", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
		structDef.addColumn("data", new CYStructDefGen(CYStructDef.TYPE_BIG_BLOB));
		
		return structDef;
	}

	public CYStructDefRecord messageStructDef() {
		CYStructDefRecord structDef;
		
		structDef = communStructDef();
		structDef.addColumn("databaseName", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("architecture", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		return structDef;
	}

	public CYStructDefRecord responseStructDef() {
		CYStructDefRecord structDef;
		
		structDef = new CYStructDefRecord();
		structDef.addColumn("databases",
				new CYStructDefArray(entryStructDef()));
		
		return structDef;
		
	}
	
	public String getMessageName() {
		String name;
		
		// No separator is added, so a name of Sales gives Request databaseSales.
		name = "Request database" + this.messageParams.getString("databaseName");
		return name;
	}
	
	@Override
	public boolean processMessageResponse() {
		Timestamp tsFichier;
		byte[] data;
		String dbName;
		
		ArrayList<CYRecord> liste = (ArrayList<CYRecord>)response.get("databases");
		
		// A failure stops the loop and is rethrown. Databases installed before it stay in place,
		// and processQueue treats the exception as a failed send, so this message stays queued for
		// the next run.
		for(CYRecord db : liste) {
			 data = (byte[])db.get("data");
			 dbName = db.getString("databaseName");
			 tsFichier = db.getTimestamp("tsUpdate");
			 try {
			 CYSqlLiteDatabase.sharedDatabase().addDatabase(data, dbName, tsFichier);
			 } catch (Exception e) {
				 throw new CYSyncException(" CYMessageSendDatabase processMessageResponse\n", e);
			 }
		}
		return true;
		
	}

	@Override
	public int getMessagePriority() {
		// Fetched after the list message (100) that queues it, and before the document list (120).
		return 105;
	}

	@Override
	public int getMessageType() {
		return 113;
	}
	
}
