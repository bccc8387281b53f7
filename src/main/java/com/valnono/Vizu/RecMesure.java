/*
 * Wraps rows of the Mesure table, whose definition is read from the shared database. It looks up a
 * single row by its idFormulaire column.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDefRecord;

public class RecMesure extends CYRecord
{	
	private static CYSqlLiteStatement stmt;
	static CYStructDefRecord generateDef()
	{
		CYStructDefRecord rec=null;
		CYSqlLiteDatabase db=CYSqlLiteDatabase.sharedDatabase();
		if (db!=null)
		{
			rec=db.structDefForDatabaseNamed("Mesure");
		}
		return rec;
	}

	public RecMesure() { super(generateDef());   }

	public static RecMesure fetchByID(int id)
	{
		RecMesure mesure=null;
		// The statement is shared by all calls, and only the bound id changes.
		if (stmt==null)
		{
			String sql=" idFormulaire = ?";
			stmt=CYSqlLiteDatabase.sharedDatabase().statementForTableNameWhereSQL("Mesure",sql);
		}
		mesure=(RecMesure) stmt.recordWithIntParam(id);
		
		return mesure;
	}
}
