/*
 * Adapts rows of the Question table to the CYQuestionDelegate interface. Each construction looks
 * up column positions by name in the current definition and stores them in static fields shared by
 * every instance. The answer-column positions are filled later, by getReponses, from the first
 * nested answer record. Spanish text falls back to English when the Spanish columns are absent.
 * Sub-questions for an answer come from a shared statement keyed by model id and parent answer id.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYSqlLiteStatement;
import com.valnono.CYSync.CYStructDefRecord;
import com.valnono.cyformulaire.CYQuestionChoixReponse;
import com.valnono.cyformulaire.CYQuestionDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecQuestion extends CYRecord implements CYQuestionDelegate
{
	private static CYStructDefRecord def=null;
	static CYStructDefRecord generateDef()
	{
		// generateDef also stores the definition in the static def field, which the constructor
		// reads next. Resetting def first means a missing database leaves def null, and the
		// indexes are then left as they were.
		def=null;
		CYSqlLiteDatabase db=CYSqlLiteDatabase.sharedDatabase();
		if (db!=null)
		{
			def=db.structDefForDatabaseNamed("Question");
		}
		return def;
	}

	public RecQuestion() 
	{
		super(RecQuestion.generateDef());  
		// The indexes are static, so each construction overwrites them for every existing instance
		// as well.
		if (def!=null)
		{
			index_idQuestion=def.indexOfColumn("idQuestion");
			index_fidModele= def.indexOfColumn("fidFormulaire");
			index_fidReponseParent=def.indexOfColumn("fidReponseParent");
			index_nomFrQ=def.indexOfColumn("nomFrQ");
			index_nomAnQ=def.indexOfColumn("nomAnQ");
			// Optional columns keep index -1 when absent, and texteEs and display test for that
			// value.
			if (def.isColumnNameExist("nomEsQ")){
				index_nomEsQ=def.indexOfColumn("nomEsQ");
			}
			
			index_type=def.indexOfColumn("type");
			index_min=def.indexOfColumn("min");
			index_max=def.indexOfColumn("max");
			index_reponses=def.indexOfColumn("reponses");
			index_isObligatoire=def.indexOfColumn("isObligatoire");
			index_isRepeat=def.indexOfColumn("isRepeat");
			if (def.isColumnNameExist("display"))
				index_display=def.indexOfColumn("display");
		}
	}



	@Override
	public String getCode() {
		return "";
	}

	/**
	 * -1 marks a column that has not been resolved or does not exist.
	 */
	private static int index_fidModele=-1;
	private static int index_idQuestion=-1;
	private static int index_fidReponseParent=-1;

	private static int index_nomFrQ=-1;
	private static int index_nomAnQ=-1;
	private static int index_nomEsQ=-1;

	/**
	 * These four answer-column indexes are set only by getReponses, from the first answer record
	 * it sees.
	 */
	private static int index_nomFrR=-1;
	private static int index_nomAnR=-1;
	private static int index_nomEsR=-1;

	private static int index_min=-1;
	private static int index_max=-1;
	private static int index_type=-1;
	private static int index_isObligatoire=-1;
	private static int index_isRepeat=-1;
	private static int index_reponses=-1;
	private static int index_idReponse=-1;
	private static int index_display=-1;

	public int idQuestion()		{	return getInt(index_idQuestion); }
	public int fidModele()		{	return getInt(index_fidModele); }
	public int min()			{	return getInt(index_min); }
	public int max()			{	return getInt(index_max); }
	public String typeAsString(){	return this.getString(index_type); }
	public boolean isObligatoire(){	return this.getInt(index_isObligatoire)==1; }
	public boolean isRepetable(){	return this.getInt(index_isRepeat)==1; }
	public String texteFr()		{	return this.getString(index_nomFrQ); }
	public String texteAn()		{	return this.getString(index_nomAnQ); }
	/**
	 * With no nomEsQ column the index stays -1 and the English text is returned instead.
	 */
	public String texteEs()		{	return index_nomEsQ>-1?this.getString(index_nomEsQ):this.texteAn(); }
	public HashMap<Object, Object> params()		{	return null; }
	public String nomMesure()	{	return ""; }
	public String unite()		{	return ""; }
	public boolean isLectureSeule() { return false; }
    /**
     * Returns "" when the display column is absent.
     */
    public String display()     {   return index_display>0?getString(index_display):"";    }

	/**
	 * Calls getReponses first so the answer-column indexes are resolved before they are read. Each
	 * nested record yields its id and three texts.
	 */
	public ArrayList<CYQuestionChoixReponse> choixReponses()	
	{
		ArrayList<CYQuestionChoixReponse> result=new ArrayList<CYQuestionChoixReponse>();
		List reponses=getReponses();
		for (int k=0;k<reponses.size();k++)
		{
			String texFr=((CYRecord) reponses.get(k)).getString(index_nomFrR);
			String texAn=((CYRecord) reponses.get(k)).getString(index_nomAnR);
			String texEs=index_nomEsR>-1?((CYRecord) reponses.get(k)).getString(index_nomEsR):texAn;
			
			int idRep=((CYRecord) reponses.get(k)).getInt(index_idReponse);
			result.add(new CYQuestionChoixReponse(idRep, texFr, texAn, texEs));
		}
		return result;
	}
	
	public List getReponses()
	{
		List lst=(List) get(index_reponses);
		// Resolved once, from the first non-empty list. An empty list leaves the indexes at -1
		// until a later call finds answers.
		if (index_nomFrR==-1&&lst.size()>0)
		{
			CYStructDefRecord def=((CYRecord) lst.get(0)).recordStructDef();
			index_nomFrR=def.indexOfColumn("nomFrR");
			index_nomAnR=def.indexOfColumn("nomAnR");
			if (def.isColumnNameExist("nomEsR"))
				index_nomEsR=def.indexOfColumn("nomEsR");
			index_idReponse=def.indexOfColumn("idReponse");
		}
		return lst;
	}
	
	public List<CYQuestionDelegate> getRecordsforIdReponse(int idReponse)
	{
		return RecQuestion.getRecordsforIdReponse(this.fidModele(),idReponse);
	}
	private static CYSqlLiteStatement stmt;
	/**
	 * Cached statement that binds the model id and then the parent answer id, returning
	 * sub-questions ordered by ordreQ.
	 */
	public static List<CYQuestionDelegate> getRecordsforIdReponse(int idModele, int idReponse)
	{
		if (stmt==null)
		{
			String sql=" fidFormulaire = ? AND fidReponseParent = ? order by ordreQ ";
			stmt=CYSqlLiteDatabase.sharedDatabase().statementForTableNameWhereSQL("Question",sql);
		}
		return stmt.recordsWithIntParam(idModele, idReponse);
	}

}
