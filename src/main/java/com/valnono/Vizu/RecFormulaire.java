/*
 * Declares the Formulaire table in code rather than reading its definition from the database, and
 * migrates it to version 2 through updateDatabase. Forms are listed per client through a statement
 * cached on first use. generateUID negates the next key reported for Formulaire.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYInternalTableClassVersionning;
import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDef;
import com.valnono.CYSync.CYStructDefGen;
import com.valnono.CYSync.CYStructDefRecord;

import java.util.List;

public class RecFormulaire extends CYRecord implements CYInternalTableClassVersionning
{
	public static int generateUID()
	{
		// A next key of 5 gives the identifier -5.
		return -CYSqlLiteDatabase.sharedDatabase().nexPKForTableNamed("Formulaire", Integer.MAX_VALUE);
	}
	private static CYSqlLiteStatement stmtList;
	static List fetchFormulaire(int fid)
	{
		if (stmtList==null)
		{
			// Cached after the first call; only the bound fidClient changes between calls, and
			// results are sorted by formulaireTitle.
			stmtList=CYSqlLiteDatabase.sharedDatabase().statementForInternalTableName("Formulaire", " fidClient = ? " + "ORDER BY formulaireTitle");

		}
		return stmtList.recordsWithIntParam(fid);
	}
	
	/**
	 * Version 2 layout, which adds formulairePath and formulaireTitle to the columns in
	 * setDatabaseRecordStructDefV2.
	 */
	public static CYStructDefRecord formulaireStructDef()
	{
		CYStructDefRecord rec=new CYStructDefRecord();
		rec.setName("Formulaire");
		rec.setRecordClass(RecFormulaire.class);
		rec.addColumn("fidClient", new CYStructDefGen(CYStructDef.TYPE_INT));
		rec.addColumn("fidModele", new CYStructDefGen(CYStructDef.TYPE_INT));
		rec.addColumn("tsSave", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
		rec.addColumn("formulaire", new CYStructDefGen(CYStructDef.TYPE_BIG_BLOB));
		rec.addColumn("idFormulaireLoc", new CYStructDefGen(CYStructDef.TYPE_INT));
		rec.addColumn("formulairePath", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		rec.addColumn("formulaireTitle", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		return rec;
	}

	public RecFormulaire() {super();}
    
	public int version() {	return 2;	}
	
	/**
	 * The two branches test different values, so at most one runs per call. Any fromV other than 0
	 * or 1 does nothing.
	 */
	public void updateDatabase(CYSqlLiteDatabase db, int fromV)
	{
		CYStructDefRecord def;
		if (fromV==1)	
		{
			setDatabaseRecordStructDefV2();
			// All existing rows are deleted before the schema change, so upgrading from version 1
			// discards every stored form.
			db.executeSql("DELETE FROM Formulaire");
			def=recordStructDef();
			def.addColumn("formulairePath", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
			def.addColumn("formulaireTitle", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
			db.executeSql(def.createTableSQL());
			// The unique index stops two rows from sharing an idFormulaireLoc. IF NOT EXISTS lets
			// the statement run again without failing.
			db.executeSql("CREATE UNIQUE INDEX IF NOT EXISTS FormulaireID ON Formulaire(idFormulaireLoc)");
			// These ALTER statements add the two text columns to the existing table, matching the
			// columns just added to def.
			db.executeSql("ALTER TABLE Formulaire ADD COLUMN formulairePath TEXT");
			db.executeSql("ALTER TABLE Formulaire ADD COLUMN formulaireTitle TEXT");
			// Leaves this record using the extended definition after the upgrade.
			this.setStructDef(def);
		}
		
		if (fromV==0)
		{
			def=recordStructDef();
			db.executeSql(def.createTableSQL());
			db.executeSql("CREATE UNIQUE INDEX IF NOT EXISTS FormulaireID ON Formulaire(idFormulaireLoc)");
		}
		
		
		
	}
	
	public int FidFormulaire()	{	return this.getInt("idFormulaireLoc");	}
	public int FidModele()	{	return this.getInt("fidModele");	}
	public String getTitle() {return this.getString("formulaireTitle");}
	
	
	/**
	 * Version 2 layout without the path and title columns. The version 1 upgrade starts from it
	 * before adding those two columns.
	 */
	public void setDatabaseRecordStructDefV2()
	{
		CYStructDefRecord def=new CYStructDefRecord();
		def.setName("Formulaire");
		def.setRecordClass(RecFormulaire.class);
		def.addColumn("fidClient", new CYStructDefGen(CYStructDef.TYPE_INT));
		def.addColumn("fidModele", new CYStructDefGen(CYStructDef.TYPE_INT));
		def.addColumn("idFormulaireLoc", new CYStructDefGen(CYStructDef.TYPE_INT));
		def.addColumn("tsSave", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
		def.addColumn("formulaire", new CYStructDefGen(CYStructDef.TYPE_BIG_BLOB));
		setStructDef(def);
	}
	
	public void setDatabaseRecordStructDef()	{ setStructDef(formulaireStructDef());	}
}
