/*
 * Wraps rows of the Client table as records whose column layout is read from the shared database,
 * and offers two queries over that table: a full listing ordered by idClient and a text search
 * ordered by Nom. Both queries first check that the table exists and return an empty list if it
 * does not.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDefRecord;

import java.util.ArrayList;
import java.util.List;

public class RecClient extends CYRecord
{
	/**
	 * Prepared on the first getAll call and reused on every later call.
	 */
	private static CYSqlLiteStatement stmtAll;
	static CYStructDefRecord generateDef()
	{
		CYStructDefRecord rec=null;
		// When there is no shared database the result stays null and that null definition goes to
		// the superclass.
		CYSqlLiteDatabase db=CYSqlLiteDatabase.sharedDatabase();
		if (db!=null)
		{
			rec=db.structDefForDatabaseNamed("Client");
		}
		return rec;
	}

	public RecClient() { super(generateDef());   }

	
	/**
	 * Returns an empty list when the Client table does not exist, as before the first sync.
	 */
	public static List getAll()
	{
		if (!CYSqlLiteDatabase.sharedDatabase().databaseExists("Client"))
			return new ArrayList();
		if (stmtAll==null)
		{
			stmtAll=CYSqlLiteDatabase.sharedDatabase().statementForTableNameWhereSQL("Client", "1=1 ORDER BY idClient");
		}
		return stmtAll.records();
	}
	
	public static List searchClients(String qString, boolean consultation)
	{
		List result=new ArrayList();
		if (CYSqlLiteDatabase.sharedDatabase().databaseExists("Client"))
		{
			String sql="SELECT "+generateDef().columnNamesSql()+" FROM "+generateDef().getName()+ " WHERE nom like ? OR note like ? OR noClient like ?"+" ORDER BY Nom";
			// The same pattern is bound to all three placeholders, so a search for "dup" matches
			// any row whose nom, note or noClient contains "dup".
			String query="%"+qString+"%";
			CYSqlLiteStatement stmt=CYSqlLiteDatabase.sharedDatabase().statementWithSqlRecordStructDef(sql, generateDef());
			result=stmt.recordsWithStringParam(query,query,query);
		}
		return result;
	}
}
