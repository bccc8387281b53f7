/*
 * Keeps one shared Android SQLite connection that stores synchronised databases as tables and
 * tracks them in two catalog tables: CYTable for databases received from the server and
 * CYInternalTable for versioned local tables. addDatabase saves a received file and stamps
 * tsFichierTemp. unpackDatabases then picks each CYTable row whose tsFichierTemp is later than
 * tsFichier, where a null tsFichier counts as 0. For each row, processDatabaseName loads the file
 * into a table of the same name and copies the stamp into tsFichier, and the name is then
 * broadcast. The file name and the record classes are set in static fields before the first
 * sharedDatabase call, because the constructor opens that file and migrates the registered
 * internal classes at once.
 */
package com.valnono.CYSync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CYSqlLiteDatabase {
    /**
     * Maps a server database name to the record class that structDefForDatabaseNamed attaches to
     * its struct def; a second registration for the same name replaces the first.
     */
    static Map<String, Class> customRecordClasses = new HashMap<String, Class>();
    /**
     * Maps an internal table's struct-def name to its CYInternalTableClassVersionning class; the
     * constructor's ensureInternalDatabaseFormat migrates every class present here at that moment.
     */
    static Map<String, Class> internalRecordClasses = new HashMap<String, Class>();
    private static final String REMDB = "RemoveDatabase";
    private static final String UNPACKDB = "Unpacking Database";
    public static final String CYUnpackedDatabase = "CYUnpackedDatabase";
    public static final String CYDatabaseName = "CYDatabaseName";
    /**
     * Rows of CYTable selected by the latest unpackDatabases call; null until that call, so the
     * progress methods depend on it.
     */
    List<CYRecord> databasesToUnpack;
    CYRecord currentUnpackedDatabase;
    private SQLiteDatabase db;
    /**
     * Must be set before the first sharedDatabase call, since the constructor opens this file.
     */
    private static String mainSqlDatabaseFileName;
    private static CYSqlLiteDatabase sharedSQLLiteInstance;

    /**
     * Marks this instance destroyed and drops the singleton so the next sharedDatabase call builds
     * a fresh one; the guarded methods below throw on this instance from now on, while the reopen
     * at the end gives it a connection again.
     */
    public void destroyDatabase() {
        isDestroyed = true;
        sharedSQLLiteInstance = null ;
        db.close() ;
        openAndCreateDatabaseIfNeeded() ;
    }

    private boolean isDestroyed = false;
    public boolean isDestroyed() { synchronized (CYSqlLiteDatabase.class) { return isDestroyed; } }

    /**
     * Opens first so that the catalog tables exist before ensureInternalDatabaseFormat reads
     * CYInternalTable.
     */
    protected CYSqlLiteDatabase () {
        openAndCreateDatabaseIfNeeded();
        ensureInternalDatabaseFormat();
    }

    public static void registerClassforDatabaseNamed (Class myClass, String dbName)
    {
        customRecordClasses.put(dbName, myClass) ;
    }

    public static String getMainSqlDatabaseFileName() {
        return mainSqlDatabaseFileName;
    }

    public static void setMainSqlDatabaseFileName(String mainSqlDatabaseFileName) {
        CYSqlLiteDatabase.mainSqlDatabaseFileName = mainSqlDatabaseFileName;
    }

    public static synchronized CYSqlLiteDatabase sharedDatabase(){
        if (sharedSQLLiteInstance == null) {
            sharedSQLLiteInstance = new CYSqlLiteDatabase();
        } return sharedSQLLiteInstance ;
    }

    /**
     * Instantiates the class through its no-argument constructor to learn its struct-def name,
     * which becomes the map key; a missing constructor, a failed cast or any other error is
     * rethrown as CYSyncException. A class registered after the singleton exists is not migrated
     * until a new instance is built.
     */
    public static void registerInternalClass (Class myClass) {
        try {
            CYInternalTableClassVersionning instance = (CYInternalTableClassVersionning) myClass.newInstance();
            instance.setDatabaseRecordStructDef();
            String name = instance.recordStructDef().getName();
            internalRecordClasses.put(name, instance.getClass());
        } catch (Exception e) {
            throw new CYSyncException("", e);
        }
    }

    /**
     * Drops every table listed in CYInternalTable and deletes its catalog row, one name at a time;
     * DROP TABLE IF EXISTS lets a row whose table is already gone still be cleared.
     */
    public void removeLocalDatabase() {
        CYStructDefRecord mystructDef = cyInternalTableStructDef();
        CYSqlLiteStatement clst = statementWithSqlRecordStructDef("SELECT " + mystructDef.columnNamesSql() + " FROM " + mystructDef.getName(), mystructDef);
        List<CYRecord> zeRecords = clst.records() ;

        for (CYRecord rec : zeRecords) {
            String dbName = rec.getString("nom");
            Log.v(REMDB, dbName);
            String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(dbName);
            db.execSQL(sql);
            String sql2 = "DELETE FROM "+mystructDef.name+" WHERE nom = ?" ;
            db.execSQL(sql2, new Object[]{dbName});
        }
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so the name a"b becomes "a""b"
     * and names with spaces or keywords still work as identifiers.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Same as removeLocalDatabase but over CYTable, so every table unpacked from the server is
     * dropped and unlisted.
     */
    public void removeServerDatabase() {
        CYStructDefRecord mystructDef = cyTableStructDef();
        CYSqlLiteStatement clst = statementWithSqlRecordStructDef("SELECT " + mystructDef.columnNamesSql() + " FROM " + mystructDef.getName(), mystructDef);
        List<CYRecord> zeRecords = clst.records() ;

        for (CYRecord rec : zeRecords) {
            String dbName = rec.getString("nom");
            Log.v(REMDB, dbName);
            String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(dbName);
            db.execSQL(sql);
            String sql2 = "DELETE FROM "+mystructDef.getName()+" WHERE nom = ?" ;
            db.execSQL(sql2, new Object[]{dbName});
        }
    }

    void closeDatabase() {
        db.close() ;
    }

    /**
     * Opens the private database file, creating it when absent, then runs the catalog table
     * creation and the unique indexes on nom; that unique index is what lets addDatabase's INSERT
     * OR IGNORE skip a name already listed.
     */
    public void openAndCreateDatabaseIfNeeded() {
        SQLiteDatabase.CursorFactory factory = null; int mode = Context.MODE_PRIVATE;
        db = CurrentApplication.getApp().openOrCreateDatabase(mainSqlDatabaseFileName, mode, factory);
        if (db != null) {
            String sql ;
            sql = cyTableStructDef().createTableSQL();
            db.execSQL(sql);
            sql = "CREATE UNIQUE INDEX IF NOT EXISTS CYTableNom ON CYTable (nom)";
            db.execSQL(sql);
            sql = cyInternalTableStructDef().createTableSQL();
            db.execSQL(sql);
            sql = "CREATE UNIQUE INDEX IF NOT EXISTS CYInternalTableNom ON CYInternalTable (nom)";
            db.execSQL(sql);
        } else {
            db.close();
        }
    }

    /**
     * Inserts one CYInternalTable row holding the name, the struct def and the schema version; the
     * catalog struct def itself serves as the parameter layout.
     */
    void saveInternalDatabaseStructDef (CYStructDefRecord structDef, String dbName, int version) {
        CYRecord rec = CYRecord.recordWithStructDef(cyInternalTableStructDef()) ;
        rec.put("nom",dbName) ;
        rec.put("structDef", structDef) ;
        rec.put("version", version);
        CYStructDefRecord internalStructDef = rec.recordStructDef() ;
        String insertSql = internalStructDef.insertSql() ;

        CYSqlLiteStatement clst = this.statementWithSqlParamsStructDef(insertSql, internalStructDef);
        clst.executeWithParams(rec);
        clst.close();
    }

    /**
     * Reads the struct def stored in CYTable for this name, decoding the structDef column through
     * a one-column struct def of type TYPE_STRUCT_DEF and taking the value at index 0. The name is
     * quoted with sqlEscapeString, and the registered custom class, if any, is attached as
     * recordClass.
     */
    public CYStructDefRecord structDefForDatabaseNamed (String dbName) {
        CYStructDefRecord psd = new CYStructDefRecord(new CYStructDefGen(CYStructDef.TYPE_STRUCT_DEF));
        CYSqlLiteStatement clst = statementWithSqlRecordStructDef("SELECT structDef FROM CYTable WHERE nom = " + DatabaseUtils.sqlEscapeString(dbName), psd);
        CYStructDefRecord res = (CYStructDefRecord) (clst.record().get(0));
        res.setName(dbName);
        Class customClass = CYSqlLiteDatabase.customRecordClasses.get(dbName);
        if (customClass != null) {
            res.recordClass = customClass;
        }
        return res;
    }

    /**
     * Same lookup against CYInternalTable, attaching the class registered through
     * registerInternalClass.
     */
    CYStructDefRecord structDefForInternalDatabaseNamed (String dbName) {
        CYStructDefRecord psd = new CYStructDefRecord(new CYStructDefGen(CYStructDef.TYPE_STRUCT_DEF));
        CYSqlLiteStatement clst = statementWithSqlRecordStructDef("SELECT structDef FROM CYInternalTable WHERE nom = " + DatabaseUtils.sqlEscapeString(dbName), psd);
        CYStructDefRecord res = (CYStructDefRecord) (clst.record().get(0));
        res.setName(dbName);
        Class customClass = CYSqlLiteDatabase.internalRecordClasses.get(dbName);
        if (customClass != null) {
            res.recordClass = customClass;
        }
        return res;
    }

    private static CYStructDefRecord cyInternalTableStructDefInstance;
    /**
     * Built lazily once and cached in a static field; describes CYInternalTable, whose nom column
     * gets a unique index in openAndCreateDatabaseIfNeeded.
     */
    public static CYStructDefRecord cyInternalTableStructDef() {
        if (cyInternalTableStructDefInstance == null) {
            cyInternalTableStructDefInstance = new CYStructDefRecord();
            cyInternalTableStructDefInstance.addColumn("nom", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
            cyInternalTableStructDefInstance.addColumn("structDef", new CYStructDefGen(CYStructDef.TYPE_STRUCT_DEF));
            cyInternalTableStructDefInstance.addColumn("version", new CYStructDefGen(CYStructDef.TYPE_INT));
            cyInternalTableStructDefInstance.setName("CYInternalTable");
        }
        return cyInternalTableStructDefInstance;
    }

    private static CYStructDefRecord cyTableStructDefInstance;
    /**
     * Cached description of CYTable: nom is the database and file name, tsFichierTemp is written
     * by addDatabase in epoch milliseconds and tsFichier receives a copy of it in
     * processDatabaseName.
     */
    public static CYStructDefRecord cyTableStructDef() {
        if (cyTableStructDefInstance == null) {
            cyTableStructDefInstance = new CYStructDefRecord();
            cyTableStructDefInstance.addColumn("nom", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
            cyTableStructDefInstance.addColumn("nomFichierTemp", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
            cyTableStructDefInstance.addColumn("tsFichierTemp", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
            cyTableStructDefInstance.addColumn("tsFichier", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
            cyTableStructDefInstance.addColumn("structDef", new CYStructDefGen(CYStructDef.TYPE_STRUCT_DEF));
            cyTableStructDefInstance.setName("CYTable");
        }
        return cyTableStructDefInstance;
    }

    /**
     * Passes neither a parameter layout nor a row layout to the statement.
     */
    public CYSqlLiteStatement statementWithSql(String sql) {
        CYSqlLiteStatement myStatement = new CYSqlLiteStatement(this, sql, null, null);
        return myStatement;
    }

    /**
     * Looks up the table's stored struct def first, so the name must already be listed in CYTable.
     */
    public CYSqlLiteStatement statementWithSqlTableName (String sql, String tableName)
            throws IOException
    { CYStructDefRecord structDef = this.structDefForDatabaseNamed(tableName) ;
        return new CYSqlLiteStatement(this, sql, null, structDef);}

    public CYSqlLiteStatement statementWithSqlParamsStructDef (String sql, CYStructDefRecord paramsDef) {
        return new CYSqlLiteStatement(this, sql, paramsDef, null);}

    public CYSqlLiteStatement statementWithSqlRecordStructDef (String sql, CYStructDefRecord recordDef) {
        return new CYSqlLiteStatement(this, sql, null, recordDef);
    }

    /**
     * Each guarded method below throws once destroyDatabase has marked this instance, before
     * touching the connection.
     */
    public void executeSql(String sql) {
        if (isDestroyed()) { throw new RuntimeException("Database isDestroyed"); }
        db.execSQL(sql);
    }
    public void executeSql(String sql, Object[] bindArgs) {
        if (isDestroyed()) { throw new RuntimeException("Database isDestroyed"); }
        db.execSQL(sql, bindArgs);
    }

    public void beginTransaction() {
        if (isDestroyed()) { throw new RuntimeException("Database isDestroyed"); }
        db.beginTransaction();
    }
    public void endTransaction() {
        if (isDestroyed()) { throw new RuntimeException("Database isDestroyed"); }
        db.endTransaction();
    }
    public void setTransactionSuccessful() {
        if (isDestroyed()) { throw new RuntimeException("Database isDestroyed"); }
        db.setTransactionSuccessful();
    }

    public Cursor executeRawQuery(String query, String[] selectionArgs) {
        if (isDestroyed()) { throw new RuntimeException("Database isDestroyed"); }
        return db.rawQuery(query, selectionArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        if (isDestroyed()) { throw new RuntimeException("Database isDestroyed"); }
        return db.compileStatement(sql);
    }

    /**
     * Returns column 0 of the first row; a COUNT query always yields one row, while a query with
     * no rows throws.
     */
    public int intValueWithSql(String sql)
    {
        Cursor c = db.rawQuery(sql, null);
        if (c == null) {
            return 0;
        }
        if (!c.moveToFirst()) {
            throw new RuntimeException("No value returned for sql: " + sql);
        }
        int result = c.getInt(0);
        c.close();
        return result;
    }

    /**
     * COUNT(tsFichier) skips nulls, so a database that was only added and never unpacked counts as
     * absent. Example: a row with tsFichierTemp set and tsFichier null gives 0 and so false.
     */
    public boolean databaseExists (String dbName) {
        int count = intValueWithSql("SELECT COUNT(tsFichier) FROM CYTable WHERE nom = " + DatabaseUtils.sqlEscapeString(dbName));
        return (count != 0);
    }

    /**
     * Replaces any queued list-databases message with a fresh one and runs the queue now;
     * postSynchro does the same without running it.
     */
    public void synchroniseWithServer() {
        CYMessageQueue mq = CYMessageQueue.queue();
        CYMessage zeMessage = CYMessageListDatabases.message();
        mq.removeMessageOfClass(CYMessageListDatabases.class);
        mq.addMessage(zeMessage);
        mq.processQueue();
    }

    public void postSynchro() {
        CYMessageQueue currentQueue = CYMessageQueue.queue();
        CYMessageListDatabases message = CYMessageListDatabases.message();
        currentQueue.removeMessageOfClass(CYMessageListDatabases.class);
        currentQueue.addMessage(message);
    }

    /**
     * Only databases already unpacked at least once, as databaseExists defines it, are queued and
     * sent.
     */
    public void sendMsgDatabase (String name) {
        if (databaseExists(name) ){
            CYMessageQueue queue = CYMessageQueue.queue() ;
            CYMessage msgdb = CYMessageSendDatabase.messageForDatabase(name) ;
            queue.addMessage(msgdb);
            queue.processQueue();
        }
    }

    /**
     * Holds the class lock, the same one used by isDestroyed and sharedDatabase, for the whole
     * unpack, so concurrent callers of this method run one after another.
     */
    public void unpackDatabases() {
        synchronized (CYSqlLiteDatabase.class) {
            CYStructDefRecord tableStructDef = CYSqlLiteDatabase.cyTableStructDef();
            String sqlString ;
            // COALESCE treats a never-unpacked row as tsFichier 0, so any positive tsFichierTemp
            // selects it. A re-added file selects the row again only if its stamp is later than
            // the one last unpacked. Example: tsFichier 1000 with tsFichierTemp 2000 qualifies;
            // 2000 with 2000 does not.
            sqlString = "SELECT "+tableStructDef.columnNamesSql() + " FROM "+tableStructDef.getName()
                    + " WHERE tsFichierTemp > COALESCE(tsFichier, 0)" ;

            System.out.println("unpackdatabases "+ tableStructDef.getName()+" sql "+sqlString);
            CYSyncArray zeArray = null;
            CYSqlLiteStatement sqlStatement = this.statementWithSqlRecordStructDef(sqlString, CYSqlLiteDatabase.cyTableStructDef());
            databasesToUnpack = sqlStatement.recordsWithParams(zeArray);
            // Each name is unpacked and then broadcast with the action CYUnpackedDatabase and the
            // name in extra CYDatabaseName; an exception from processDatabaseName ends the loop,
            // leaving later rows for the next call.
            for (CYRecord rec : databasesToUnpack) {
                String dbName = rec.getString("nom");
                Log.v(UNPACKDB, dbName);
                processDatabaseName(dbName);
                android.app.Application currentApp = CurrentApplication.getApp();
                Intent intent = new Intent(CYUnpackedDatabase);
                intent.putExtra(CYDatabaseName, dbName);
                currentApp.sendBroadcast(intent);
            }
        }
    }

    /**
     * Valid only after unpackDatabases has run.
     */
    int numberOfDatabasesToUnpack() {
        return databasesToUnpack.size() ;
    }

    int currentUnpackedDatabaseIndex() {
        return databasesToUnpack.indexOf(currentUnpackedDatabase);
    }

    /**
     * Ratio of the current record's list position to the list size, so index 2 of 4 gives 0.5;
     * indexOf gives -1 when currentUnpackedDatabase is not in the list, which makes the value
     * negative.
     */
    float unpackQueueProgress(){
        float percent = ((float)currentUnpackedDatabaseIndex() / (float)numberOfDatabasesToUnpack()) ;
        return percent ;
    }

    /**
     * Binds the struct def as the single parameter of the UPDATE through a one-column parameter
     * layout; a name with no CYTable row updates nothing.
     */
    public void saveStructDefForDataBaseNamed (CYStructDefRecord structDef, String dbName) {
        CYStructDefRecord paramStructDef = new CYStructDefRecord(new CYStructDefGen(CYStructDef.TYPE_STRUCT_DEF));
        CYSqlLiteStatement sqlUpdate = this.statementWithSqlParamsStructDef("UPDATE CYTable SET structDef =? WHERE nom = "+DatabaseUtils.sqlEscapeString(dbName), paramStructDef);
        CYRecord record = CYRecord.recordWithStructDef(paramStructDef);
        record.put(0, structDef);
        sqlUpdate.executeWithParams(record);
        sqlUpdate.close();
    }

    /**
     * whereClause is appended as raw SQL and tableName unquoted, so callers must pass a complete
     * condition and a plain table name; the SQL is printed to standard output.
     */
    public CYSqlLiteStatement statementForTableNameWhereSQL(String tableName, String whereClause) {
        CYStructDefRecord recordDef = this.structDefForDatabaseNamed(tableName);
        String sqlColumns = recordDef.columnNamesSql();
        String sqlString = "SELECT " + sqlColumns + " FROM " + tableName + " WHERE " + whereClause;
        System.out.println(sqlString);
        CYSqlLiteStatement statement = this.statementWithSqlRecordStructDef(sqlString, recordDef);
        return statement;
    }

    /**
     * Same shape for internal tables, using the struct def saved in CYInternalTable.
     */
    public CYSqlLiteStatement statementForInternalTableName(String tableName, String whereClause) {
        CYStructDefRecord recordDef = this.structDefForInternalDatabaseNamed(tableName);
        String sqlColumns = recordDef.columnNamesSql();
        String sqlString = "SELECT " + sqlColumns + " FROM " + tableName + " WHERE " + whereClause;
        CYSqlLiteStatement statement = this.statementWithSqlRecordStructDef(sqlString, recordDef);
        return statement;
    }

    /**
     * Builds an INSERT for the internal table whose parameters are laid out by its saved struct
     * def.
     */
    public CYSqlLiteStatement insertStatementForInternalTableName(String tableName) {
        CYStructDefRecord recordDef = this.structDefForInternalDatabaseNamed(tableName);
        String sql = recordDef.insertSqlWithTableName(tableName);
        CYSqlLiteStatement st = this.statementWithSqlParamsStructDef(sql, recordDef);
        return st;
    }

    public CYRecord createRecordForInternalDatabaseNamed(String dbName) {
        CYStructDefRecord sd = this.structDefForInternalDatabaseNamed(dbName);
        CYRecord rec = CYRecord.recordWithStructDef(sd);
        return rec;
    }

    public CYRecord createRecordForDatabaseNamed(String dbName) {
        CYStructDefRecord sd = this.structDefForDatabaseNamed(dbName);
        CYRecord rec = CYRecord.recordWithStructDef(sd);
        return rec;
    }

    /**
     * Targets whatever table the record's struct def names and binds the record as parameters; the
     * statement is closed after its single execution.
     */
    public void insertRecord(CYRecord rec) {
        CYStructDefRecord sd = rec.recordStructDef();
        CYSqlLiteStatement clst = this.statementWithSqlParamsStructDef(sd.insertSql(), sd);
        clst.executeWithParams(rec);
        clst.close();
    }

    public void processDatabaseName(String dbName) {
        try {
            // Opening and closing once fails with an exception if the file is missing, before
            // parsing starts; the catch below wraps it.
            CurrentApplication.getApp().openFileInput(dbName).close();
            InputStream stream = CurrentApplication.getApp().openFileInput(dbName);
            CYDatabase dbase = CYDatabase.databaseFromPdb(stream);
            stream.close();
            // When parsing yields null nothing is dumped, yet the row is still marked unpacked
            // below, so it is not selected again until a newer file arrives.
            if (dbase != null) {
                CYPackedDatabase packedDatabase = new CYPackedDatabase(dbase);
                // The cursor is reset to the first record before the content is dumped, then the
                // struct def used is saved in CYTable so later lookups can decode the table.
                packedDatabase.setCurrentIndex(0);
                packedDatabase.dumpToTableNamed(dbName);
                CYStructDefRecord structDef = packedDatabase.recordStructDef;
                this.saveStructDefForDataBaseNamed(structDef, dbName);
            }
            Date zedate = new Date();
            // Copying tsFichierTemp into tsFichier takes the row out of unpackDatabases'
            // selection.
            String update = "UPDATE CYTable SET tsFichier = tsFichierTemp WHERE nom = ?" ;
            System.out.println("processDatabaseName "+ dbName+" date "+zedate.toLocaleString()+" sql "+update);
            db.execSQL(update, new Object[]{dbName}) ;
        } catch (Exception ex) {
            throw new CYSyncException(" CYSqlLiteDatabase processDatabaseName\n", ex);
        }

    }

    /**
     * Reads the counter for tableName from the Sequence table, starting from 10000 when no row is
     * stored; a failed query creates that table and keeps 10000. The method is synchronized on the
     * instance.
     */
    public synchronized int nexPKForTableNamed(String tableName, int serverNum) {
        int nextPK = 10000 ;
        try {
            String sql = "SELECT valeur FROM Sequence WHERE nom = ?" ;
            Cursor res = db.rawQuery(sql, new String[]{tableName});
            if (res != null) {
                if (res.moveToFirst()){
                nextPK = res.getInt(0);
                }
                res.close();
            } else
            {
                throw new RuntimeException("Cursor error in nexPKForTableNamed method");
            }
        } catch (Exception e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Sequence (nom TEXT PRIMARY KEY, valeur INTEGER)");
        }
        nextPK += 1; // on retourne le nouveau pk et on l'enregistre en base
        // The returned key is nextPK AND serverNum bit by bit, and a zero result becomes 1 with
        // nextPK bumped once more. Example: with no row and serverNum 3, 10001 & 3 is 1, so 1 is
        // returned and 10001 stored; with 10002 stored and serverNum 4, 10003 & 4 is 0, so 1 is
        // returned and 10004 stored.
        int current = nextPK & serverNum ;
        if (current == 0) {
            current += 1 ;
            nextPK +=1 ;
        }
        // INSERT OR REPLACE relies on nom being the primary key, so each table keeps one counter
        // row.
        String sql2 = "INSERT OR REPLACE INTO Sequence (nom, valeur) VALUES (?, "+nextPK+")" ;
        db.execSQL(sql2, new Object[]{tableName});
        return current;
    }

    /**
     * Writes the bytes to a private app file named aUrl, replacing earlier content, then makes
     * sure a CYTable row exists and stamps tsFichierTemp with updDate in epoch milliseconds, the
     * value unpackDatabases compares. Any failure, including a null updDate, is rethrown as
     * CYSyncException.
     */
    public void addDatabase(byte[] aPdb, String aUrl, Timestamp updDate) {
        OutputStream outputStream;
        try {
            outputStream = CurrentApplication.getApp().openFileOutput(aUrl, Context.MODE_PRIVATE);
            outputStream.write(aPdb);
            outputStream.close();
            String sql = "INSERT OR IGNORE INTO CYTable (nom) VALUES (?)" ;
                    db.execSQL(sql, new Object[]{aUrl});
            String update = "UPDATE CYTable SET tsFichierTemp = "+updDate.getTime()+" WHERE nom = ?" ;
                db.execSQL(update, new Object[]{aUrl});
            System.out.println("adddatabase "+ aUrl+" date "+updDate.toLocaleString()+ " sql "+update);
        } catch (Exception ex) {
            throw new CYSyncException(" CYSqlLiteDatabase addDatabase\n", ex );
        }
    }

      /**
       * Compares the version saved in CYInternalTable for each registered internal class with the
       * class's own version. A class with no row is built from version 0, one with a lower saved
       * version is migrated from that version, and in both cases the new struct def and version
       * are saved; equal or higher saved versions are left alone.
       */
      public void ensureInternalDatabaseFormat() {
        try {
            CYStructDefRecord structDef = CYSqlLiteDatabase.cyInternalTableStructDef();
            CYSqlLiteStatement sql = this.statementWithSqlRecordStructDef("SELECT "+structDef.columnNamesSql()+" FROM "+structDef.getName(), structDef);
            List<CYRecord> recs = sql.records();
            Map<String, Integer> versions = new HashMap<String, Integer>();
            // Keyed by name, so a duplicate nom keeps the last row read.
            for (CYRecord rec: recs) {
                versions.put(rec.getString("nom"), rec.getInt("version"));
            }
            for (Class recordClass : CYSqlLiteDatabase.internalRecordClasses.values() ) {
                CYInternalTableClassVersionning crecord = (CYInternalTableClassVersionning)recordClass.newInstance();
                crecord.setDatabaseRecordStructDef();
                CYStructDefRecord myStructDef = crecord.recordStructDef();
                Integer version = versions.get(myStructDef.getName());
                if (version == null){
                    crecord.updateDatabase(this, 0);
                    CYStructDefRecord tsd = crecord.recordStructDef();
                    saveInternalDatabaseStructDef(tsd, myStructDef.getName(), crecord.version() );
                }
                else
                if (version < crecord.version()) {
                    crecord.updateDatabase(this, version);
                    CYStructDefRecord tsd = crecord.recordStructDef();
                    saveInternalDatabaseStructDef(tsd, myStructDef.getName(), crecord.version() );
                }
            }
        } catch (Exception e) {
            throw new CYSyncException(" ensureInternalDatabaseFormat ", e);
        }
    }

}
