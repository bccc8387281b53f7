/*
 * Reads application settings from the Param table, where the nom column holds the key and param
 * holds the value. fetchInt and fetchNom run a fresh query per call. When the row is missing or
 * the query throws, they return 0 or the empty string, so the typed getters never pass those
 * errors on. The user list is stored as a nested list under the Usager row. The current user is
 * the entry whose idUsager matches the idUsager setting.
 */
package com.valnono.Vizu;

import com.valnono.CYSync.CYRecord;
import com.valnono.CYSync.CYSqlLiteDatabase;
import com.valnono.CYSync.CYStructDefRecord;

import java.util.ArrayList;
import java.util.List;

public class RecParam extends CYRecord
{
	static CYStructDefRecord generateDef()
	{
		CYStructDefRecord rec=null;
		CYSqlLiteDatabase db=CYSqlLiteDatabase.sharedDatabase();
		if (db!=null)
		{
			rec=db.structDefForDatabaseNamed("Param");
		}
		return rec;
	}

	/**
	 * Exceptions are printed and then ignored. A missing row or a failed query both yield 0.
	 */
	static int fetchInt(String nom)
	{
		CYRecord rec=null;
		String where="nom = '"+nom+"'";
		try{
			rec = CYSqlLiteDatabase.sharedDatabase().statementForTableNameWhereSQL("Param", where).record();
		}catch(Exception ex){System.out.println(ex.getLocalizedMessage());}
		return (rec!=null? rec.getInt("param"):0);
	}

	/**
	 * String counterpart of fetchInt, returning "" when the row is missing or the query fails.
	 */
	static String fetchNom(String nom)
	{
		CYRecord rec=null;
		String where="nom = '"+nom+"'";
		try{
			rec = CYSqlLiteDatabase.sharedDatabase().statementForTableNameWhereSQL("Param", where).record();
		}catch(Exception ex){System.out.println(ex.getLocalizedMessage());}
		return rec!=null?rec.getString("param"):"";
	}


	/**
	 * Flags like this are true only for the exact string "1". A missing row gives "" and therefore
	 * false.
	 */
	static boolean getShowNoClient()			{   return fetchNom("showNoClient").equals("1");}
	static int getMaxQuestions()				{	return fetchInt("formulaireMaxNBQuestions"); }
	static int getPhotosMax()    			{   return fetchInt("photosMax"); }
	static int getMaxMemory()    			{   return fetchInt("formulaireMaxMemQuestions"); }
	
	public static String getLangue()
	{
		String lang=fetchNom("Langue");
		// A missing or empty Langue setting gives "AN".
		return lang.length()==0?"AN":lang;
	}
	/**
	 * Returns null when no user in the list matches the stored idUsager.
	 */
	static String getEmailUsager() {
		CYRecord rec=getUsager();
		if (rec!=null){
			return rec.getString("email");
		}
		return null;
	}

	static CYRecord getUsager() {
		// A missing idUsager row reads as 0, so the search then looks for a user with id 0.
		return getUsagerForIdUsager(getIdUsager());  
	}

	static int getIdUsager() {
		return fetchInt("idUsager");  
	}
	
	static boolean getIsUniqueModel()	{	return fetchNom("uniqueModel").equals("1");	}

	/**
	 * Linear scan that returns the first record whose idUsager equals the argument, or null if
	 * none matches.
	 */
	static CYRecord getUsagerForIdUsager(int idUsager)	{
		List lst=getUsagers();
		for (Object ob : lst){
			if (((CYRecord) ob).getInt("idUsager")== idUsager)
				return (CYRecord) ob;
		}
		return null;
	}

	/**
	 * Returns an empty list when the Usager row is missing or the query throws, as before the
	 * first sync.
	 */
	static List getUsagers() {
		CYRecord rec=null;
		try{
			rec=CYSqlLiteDatabase.sharedDatabase().statementForTableNameWhereSQL("Param","nom = 'Usager'").record();
		}catch(Exception ex){System.out.println(ex.getLocalizedMessage());}
		// The param field of the Usager row holds a list of user records rather than a scalar.
		return rec!=null?(List) rec.get("param"):new ArrayList();
	}

	static String getVersion()  {   return fetchNom("androidVersion"); }
	static String getDownloadUrl()  {   return fetchNom("androidUrl"); }
	static boolean getOneClientForm() {return fetchNom("clientAutomatique").equals("1");}
	static int getSyncDelay() {return fetchInt("syncdelay");}
	static int getUpdateDays() {return fetchInt("updateDays");}
	static String getUpdateTime1() {return fetchNom("updateTime1");}
	static String getUpdateTime2() {return fetchNom("updateTime2");}

	public RecParam() { super(generateDef());   }

}
