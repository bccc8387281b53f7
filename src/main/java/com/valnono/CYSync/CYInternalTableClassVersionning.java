/*
 * Contract for table classes that expose a record structure and a version, and that update a
 * database given a schema version.
 */
package com.valnono.CYSync;

public interface CYInternalTableClassVersionning {
public CYStructDefRecord recordStructDef();

public int version();

public void updateDatabase(CYSqlLiteDatabase database, int schemaVersion);

public void setDatabaseRecordStructDef();
}
