/*
 * Represents questionnaire models stored in the Questionnaire table, with lookups for all models,
 * one model by id and models outside an id list. Each model can also resolve its list of CYAvis
 * entries and its name in the current language. loadAvis must run before getAvis, which otherwise
 * returns null.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDefRecord;
import com.valnono.cyformulaire.CYAvis;

import java.util.ArrayList;
import java.util.List;

public class RecModele extends CYRecord	{
	
	private static CYSqlLiteStatement stmtAll;
	
	static CYStructDefRecord generateDef(){
		CYStructDefRecord rec=null;
		CYSqlLiteDatabase db=CYSqlLiteDatabase.sharedDatabase();
		if (db!=null){
			rec=db.structDefForDatabaseNamed("Questionnaire");
		}
		return rec;
	}
	/**
	 * Null until loadAvis runs.
	 */
	List<CYAvis> avis;
	public RecModele() { super(generateDef()); }

	public static List<RecModele> getAll()	{
		
		// RecParam.getLangue falls back to "AN", giving the column "nomAN". This column is fixed
		// into stmtAll on the first call, and later calls reuse that order.
		String nomLangue="nom"+RecParam.getLangue();
		
		if (stmtAll==null) {		
			String sql="1=1 ORDER BY "+nomLangue;
			stmtAll=CYSqlLiteDatabase.sharedDatabase().statementForTableNameWhereSQL("Questionnaire",sql);
		}
		return stmtAll.records();
	}
	
	/**
	 * The placeholder "client" becomes the current client's email or fax, and "usager" becomes the
	 * user's email for email entries. Editable entries are inserted at the front, so fixed A,
	 * editable B, editable C end up as C, B, A.
	 */
	public void loadAvis()	{
		avis=new ArrayList<CYAvis>();
		List lst =(List) get("avis");
		for (Object ob:lst){
			String param=((CYRecord) ob).getString("param");
			String type=((CYRecord) ob).getString("type");
			if (type.equals("email")){
				if (param.equals("client")){	
					param=VizuApp.getClientRecord().getString("email");
				}
				if (param.equals("usager")){	
					param=VizuApp.getEmailUsager();
				}
			}
			if (type.equals("fax")){
				if (param.equals("client")){
					param=VizuApp.getClientRecord().getString("fax");
				}
			}
			
			CYAvis av=new CYAvis(type,param,(((CYRecord) ob).getInt("isEditable")!=0));
			if (av.isEditable()) 
				avis.add(0, av);
			else 
				avis.add(av);
		}
	}
	
	public List<CYAvis> getAvis() 		{	return avis;	}
	
	/**
	 * FR selects nomFr. ES selects nomEs only if that column exists and otherwise keeps nomAn,
	 * like every other language.
	 */
	public String getNom(){
		String s="nomAn";
		if (VizuApp.getLangue().equals("FR"))
			s="nomFr";
		else if(VizuApp.getLangue().equals("ES")&&recordStructDef().isColumnNameExist("nomEs"))
				s="nomEs";
		return getString(s);
	}
	
	public static List<RecModele> fetchModeleWithNoDraft(String ids)	{
		// ids is appended as given after NOT IN, so it must already be a parenthesized SQL list
		// such as "(3,7)".
		String sql="SELECT "+generateDef().columnNamesSql()+" FROM "+generateDef().getName()+ " WHERE idFormulaire NOT IN "+ids;
		CYSqlLiteStatement stmt=CYSqlLiteDatabase.sharedDatabase().statementWithSqlRecordStructDef(sql, generateDef());
		return stmt.records();
	}

	public static RecModele fetchModeleWithId(int idModele)	{
		String sql="SELECT "+generateDef().columnNamesSql()+" FROM "+generateDef().getName()+ " WHERE idFormulaire = "+idModele;
		CYSqlLiteStatement stmt=CYSqlLiteDatabase.sharedDatabase().statementWithSqlRecordStructDef(sql, generateDef());
		// A new statement is prepared on each call.
		return (RecModele) stmt.record();
	}
}
