/*
 * Runs one SQL string against the CYSync sqlite cache in two ways. Reads go through
 * executeRawQuery with a String[] of arguments, and each cursor row is turned into a CYRecord by
 * recordStructDef. Writes compile once into a cached SQLiteStatement, bind positional parameters
 * and execute. Before each use, ensureDatabaseIsValid replaces a destroyed database with the
 * shared one and drops the compiled statement, so the next preparedStatement recompiles it.
 * Binding and executing happen under the statement's own lock, so concurrent callers cannot mix
 * their bindings.
 */
package com.valnono.CYSync;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an SQL statement of the CYSync database cache:
 * 1. READ queries run as raw queries and get data out of the sqlite database through a cursor
 * 2. WRITE statements are compiled into an sqlite statement that puts data in the sqlite database
 */
public class CYSqlLiteStatement{
	/**
	 * Not final: ensureDatabaseIsValid may swap it for the shared database once this one is
	 * destroyed.
	 */
	CYSqlLiteDatabase database;
	String sql;
	/**
	 * Null until preparedStatement compiles it; close and releaseDatabase set it back to null.
	 */
	SQLiteStatement stmt;
	boolean isSelect;
	/**
	 * Binds write parameters in executeWithParams; when null, recordsWithParams runs the query
	 * with no arguments.
	 */
	CYStructDefRecord paramStructDef;
	/**
	 * Every read method uses it to build one record per cursor row.
	 */
	CYStructDefRecord recordStructDef;


	CYSqlLiteStatement(CYSqlLiteDatabase db, String sstr, CYStructDefRecord pdef, CYStructDefRecord rdef) {
		database = db;
		sql = sstr;
		paramStructDef = pdef;
		recordStructDef = rdef;
	}

	/**
	 * Leaves both struct defs null, so statements built here suit the int and string execute
	 * methods rather than the record readers or executeWithParams.
	 */
	CYSqlLiteStatement(CYSqlLiteDatabase db, String sstr) {
		database = db;
		sql = sstr;
		paramStructDef = null;
		recordStructDef = null;
	}

	/**
	 * The compiled statement belongs to the old database, so it is closed before switching; the
	 * next preparedStatement then compiles against the shared database.
	 */
	private void ensureDatabaseIsValid() {
		if (database.isDestroyed()) {
			releaseDatabase();
			database = CYSqlLiteDatabase.sharedDatabase();
		}
	}

	public void releaseDatabase() {
		if (stmt != null) {
			stmt.close();
			stmt = null;
		}
	}

	/**
	 * Compiles lazily, once, under this object's lock. Later calls reuse the same SQLiteStatement
	 * until close or releaseDatabase sets it to null.
	 */
	synchronized void preparedStatement() {
		ensureDatabaseIsValid();
		if (stmt == null) {
			stmt = database.compileStatement(sql);
		}
	}

	public void close() {
		if (stmt != null) {
			try {
				// Taking the statement's lock makes close wait for any bind-and-execute that is in
				// progress.
				synchronized (stmt) {
					stmt.close();
				}
				stmt = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public List recordsWithIntParam(int ival) {
		// Raw queries take only text arguments, so 42 is passed as "42".
		String ps[] = new String[] { String.valueOf(ival) };
		return processParams(ps);
	}

	public List recordsWithIntParam(int ival1, int ival2) {
		String ps[] = new String[] { String.valueOf(ival1), String.valueOf(ival2) };
		return processParams(ps);
	}

	public List recordsWithStringParam(String s1) {
		String ps[] = new String[] { s1 };
		return processParams(ps);
	}

	public List recordsWithStringParam(String s1, String s2) {
		String ps[] = new String[] { s1, s2 };
		return processParams(ps);
	}

	public List recordsWithStringParam(String s1, String s2, String s3) {
		String ps[] = new String[] { s1, s2, s3 };
		return processParams(ps);
	}

	public List records() {
		ensureDatabaseIsValid();
		List list = new ArrayList();
		Cursor cursor = database.executeRawQuery(sql, null);
		while (cursor.moveToNext()) {
			CYRecord record = recordStructDef.recordFromStatement(cursor);
			list.add(record);
		}
		cursor.close();
		return list;
	}

	/**
	 * The values of the parameter record are passed to the raw query as text, as the int params
	 * are; a Timestamp as its milliseconds, the way it is stored.
	 */
	public List recordsWithParams(CYRecord params) {
		ensureDatabaseIsValid();
		List list = new ArrayList();
		String ps[] = null;
		if (paramStructDef != null) {
			// The order of params.toArray must match the order of the placeholders in the SQL.
			List values = params.toArray();
			ps = new String[values.size()];
			for (int i = 0; i < ps.length; i++) {
				Object value = values.get(i);
				// A Timestamp 1.5 seconds after the epoch becomes "1500"; any other value goes
				// through String.valueOf, so null becomes "null".
				ps[i] = (value instanceof java.sql.Timestamp) ? String.valueOf(((java.sql.Timestamp) value).getTime()) : String.valueOf(value);
			}
		}
		Cursor cursor = database.executeRawQuery(sql, ps);
		while (cursor.moveToNext()) {
			CYRecord record = recordStructDef.recordFromStatement(cursor);
			list.add(record);
		}
		cursor.close();
		return list;
	}

	public CYRecord recordWithParams(CYRecord params) {
		List list = recordsWithParams(params);
		if (list.size() == 1) {
			return (CYRecord) list.get(0);
		}
		throw new RuntimeException("Fetch returned more than 1 records " + sql);
	}

	public void executeWithParams(CYRecord params) {
		try {
			preparedStatement();
			// Holding the lock from binding through execute stops another thread from rebinding in
			// between.
			synchronized (stmt) {
				paramStructDef.setValuesInStmt(stmt, params);
				executeSql();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void executeWithIntParam(int ival) {
		preparedStatement();
		synchronized (stmt) {
			// SQLite parameter indexes start at 1.
			stmt.bindLong(1, ival);
			executeSql();
		}
	}

	public void executeWithIntParam(int ival1, int ival2) {
		preparedStatement();
		synchronized (stmt) {
			stmt.bindLong(1, ival1);
			stmt.bindLong(2, ival2);
			executeSql();
		}
	}

	public void executeWithStringParam(String s1) {
		preparedStatement();
		synchronized (stmt) {
			stmt.bindString(1, s1);
			executeSql();
		}
	}

	public void executeWithStringParam(String s1, String s2) {
		preparedStatement();
		synchronized (stmt) {
			stmt.bindString(1, s1);
			stmt.bindString(2, s2);
			executeSql();
		}
	}

	void executeSql() {
		ensureDatabaseIsValid();
		try {
			stmt.execute();
		} catch (Exception ex) {
			// Execution failures are printed, not rethrown.
			ex.printStackTrace();
		}
	}

	/**
	 * No rows gives null, one row gives that record, and more than one throws a RuntimeException.
	 */
	public CYRecord record() {
		List list = records();
		if (list.size() == 1) {
			return (CYRecord) list.get(0);
		}

		if (list.size() == 0) {
			return null;
		}

		throw new RuntimeException("Fetch returned more than 1 records " + sql);
	}

	public CYRecord recordWithStringParam(String s1, String s2, String s3) {
		List list = recordsWithStringParam(s1, s2, s3);
		if (list.size() == 1) {
			return (CYRecord) list.get(0);
		}
		if (list.size() == 0) {
			return null;
		}
		throw new RuntimeException("Fetch returned more than 1 records " + sql + " " + s1 + " " + s2);
	}

	public CYRecord recordWithStringParam(String s1, String s2) {
		List list = recordsWithStringParam(s1, s2);
		if (list.size() == 1) {
			return (CYRecord) list.get(0);
		}
		if (list.size() == 0) {
			return null;
		}
		throw new RuntimeException("Fetch returned more than 1 records " + sql + " " + s1 + " " + s2);
	}

	public CYRecord recordWithStringParam(String s1) {
		List list = recordsWithStringParam(s1);
		if (list.size() == 1) {
			return (CYRecord) list.get(0);
		}

		if (list.size() == 0) {
			return null;
		}

		throw new RuntimeException("Fetch returned more than 1 records " + sql + " " + s1);
	}

	public CYRecord recordWithIntParam(int id) {
		List list = recordsWithIntParam(id);
		if (list.size() == 1) {
			return (CYRecord) list.get(0);
		}

		if (list.size() == 0) {
			return null;
		}
		throw new RuntimeException("Fetch returned more than 1 records " + sql + " " + id);
	}

	public CYRecord recordWithIntParam(int id1, int id2) {
		List list = recordsWithIntParam(id1, id2);
		if (list.size() == 1) {
			return (CYRecord) list.get(0);
		}

		if (list.size() == 0) {
			return null;
		}
		throw new RuntimeException("Fetch returned more than 1 records " + sql + " " + id1 + " " + id2);
	}

	/**
	 * This is the common path for every int and string reader; the array length must match the
	 * number of placeholders.
	 */
	List processParams(String[] params) {
		ensureDatabaseIsValid();
		List list = new ArrayList();
		Cursor cursor = database.executeRawQuery(sql, params);
		while (cursor.moveToNext()) {
			CYRecord record = recordStructDef.recordFromStatement(cursor);
			list.add(record);
		}
		cursor.close();
		return list;
	}
}
