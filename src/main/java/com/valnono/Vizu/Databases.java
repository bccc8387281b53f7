package com.valnono.Vizu;

import com.valnono.CYSync.CYSqlLiteDatabase;

/**
 * Names the app's SQLite file and the record classes of its tables. Runs before the first
 * sharedDatabase() call and may run again: both registries are maps.
 */
public class Databases {
	public static void setDatabases() {
		CYSqlLiteDatabase.setMainSqlDatabaseFileName("Vizu.db");
		CYSqlLiteDatabase.registerInternalClass(RecFormulaire.class);
		CYSqlLiteDatabase.registerClassforDatabaseNamed(RecClient.class, "Client");
		CYSqlLiteDatabase.registerClassforDatabaseNamed(RecParam.class, "Param");
		CYSqlLiteDatabase.registerClassforDatabaseNamed(RecModele.class, "Questionnaire");
		CYSqlLiteDatabase.registerClassforDatabaseNamed(RecQuestion.class, "Question");
		CYSqlLiteDatabase.registerClassforDatabaseNamed(RecMesure.class, "Mesure");
	}
}
