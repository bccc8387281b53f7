/*
 * Contract for classes that supply the record structure of a database table.
 */
package com.valnono.CYSync;

public interface CYDatabaseClass {
public CYStructDefRecord recordStructDef();
}
