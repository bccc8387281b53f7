/*
 * Holds one row of values laid out by a CYStructDefRecord. _values has one slot per column in
 * column order, and each name-based accessor maps the name to a position through the struct def.
 * Records are created directly or reflectively as the struct def's record class, filled from
 * streams, lists or maps, and serialized back through the struct def. A record can also be
 * inserted into an SQLite table through a statement bound to its struct def.
 */
package com.valnono.CYSync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CYRecord extends CYPackedDBRecord {

    private CYStructDefRecord _structDef;
    /**
     * Values in column order; when built from a struct def alone, its size equals the struct def's
     * column count.
     */
    private List _values;

    /**
     * Needed by record classes created reflectively through recordWithStructDef.
     */
    protected CYRecord() {
        super();
    }

    /**
     * Starts with every column set to null, because List.set only works on slots that already
     * exist.
     */
    public CYRecord(CYStructDefRecord structDef) {
        super();
        _structDef = structDef;
        _values = new ArrayList(Collections.nCopies(_structDef.numberOfColumns(), null));
    }

    /**
     * Uses the given list as it is, without copying, so later changes to either side are seen by
     * both.
     */
    public CYRecord(CYStructDefRecord structDef, List values) {
        super();
        _structDef = structDef;
        _values = values;
    }

    protected void setStructDef(CYStructDefRecord structDef) {
        _structDef = structDef;
        _values = new ArrayList(Collections.nCopies(_structDef.numberOfColumns(), null));
    }

    /**
     * Instantiates the struct def's record class through its no-argument constructor and gives it
     * null-filled values. If reflection fails, the stack trace is printed and null is returned, so
     * callers must check for null.
     */
    public static CYRecord recordWithStructDef(CYStructDefRecord structDef) {
        CYRecord record = null;
        try {
            record = (CYRecord) structDef.getRecordClass().newInstance();
            record._values = new ArrayList(Collections.nCopies(structDef.numberOfColumns(), null));
            record._structDef = structDef;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Same as the method above, but the given list is used directly and reflection failures are
     * thrown to the caller.
     */
    public static CYRecord recordWithStructDef(CYStructDefRecord structDef, List values) throws IllegalAccessException, InstantiationException {
        CYRecord record = (CYRecord) structDef.getRecordClass().newInstance();
        record._values = values;
        record._structDef = structDef;
        return record;
    }

    public CYStructDefRecord recordStructDef () {
        return _structDef;
    }

    public Object get(int index) {
        return _values.get(index);
    }

    public int getInt(int index) {
        // Unboxes the stored Integer; a null value throws NullPointerException and a value of
        // another type throws ClassCastException.
        return (Integer) _values.get(index);
    }

    public String getString(int index) {
        return (String) _values.get(index);
    }

    public Timestamp getTimestamp(int index) {
        return (Timestamp) _values.get(index);
    }

    public Date getDate(int index) {
        return (Date) _values.get(index);
    }

    public Object get(String columnName) {
        // Looks up the column's position in the struct def and reads that slot.
        return this.get(_structDef.indexOfColumn(columnName));
    }

    public int getInt(String columnName) {
        return (Integer) this.get(columnName);
    }

    public String getString(String columnName) {
        return (String) this.get(columnName);
    }

    public Timestamp getTimestamp(String columnName) {
        return (Timestamp) this.get(columnName);
    }

    public Date getDate(String columnName) {
        return (Date) this.get(columnName);
    }

    /**
     * Parses the column's string form, so "12.50" yields 12.50 with scale 2; a null value throws
     * NullPointerException.
     */
    public BigDecimal getBigDecimal(String columnName) {
        return new BigDecimal(this.getString(columnName));
    }

    /**
     * Replaces an existing slot; an index outside 0 to columns-1 throws IndexOutOfBoundsException.
     */
    public void put(int index, Object value) {
        _values.set(index, value);
    }

    public void put(int index, int value) {
        _values.set(index, new Integer(value));
    }

    public void put(String columnName, Object value) {
        this.put(_structDef.indexOfColumn(columnName), value);
    }

    public void put(String columnName, int value) {
        this.put(columnName, new Integer(value));
    }

    /**
     * Appends to the list stored in the column, first creating and storing an empty ArrayList when
     * the slot is null.
     */
    public void addItem(int index, Object value) {
        List array = (List) this.get(index);
        if (array == null) {
            array = new ArrayList();
            _values.set(index, array);
        }
        array.add(value);
    }

    public void addItem(String columnName, Object value) {
        this.addItem(_structDef.indexOfColumn(columnName), value);
    }

    @Override
    public void writeToStream(OutputStream stream) throws IOException {
        _structDef.writeValueToStream(this, stream);
    }

    /**
     * Same serialization as writeToStream: the struct def writes each column of this record.
     */
    public void writeValueToStream(OutputStream stream) throws IOException {
        _structDef.writeValueToStream(this, stream);
    }

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValueToStream(stream);
        return stream.toByteArray();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List toArray() {
        return _values;
    }

    /**
     * Requires exactly one entry per column and copies the list, so later changes to the argument
     * do not reach this record.
     */
    public void fillWithList(List list) {
        if (list.size() != _values.size())
            throw new IllegalArgumentException("CYRecord with " + _values.size()
                    + " columns cannot fillWithList with a " + list.size()
                    + " entries list.");
        _values = new ArrayList(list);
    }

    public Map toMap() {
        Map map = new HashMap();
        for (int i = 0, j = _structDef.numberOfColumns(); i < j; ++i) {
            String columnName = _structDef.nameOfColumn(i);
            Object value = _values.get(i);
            map.put(columnName, value);
        }
        return map;
    }

    /**
     * The map must have one entry per column; each key is then stored through its column name, so
     * every key must be a String.
     */
    public void fillWithMap(Map map) {
        if (map.size() != _values.size())
            throw new IllegalArgumentException("CYRecord with " + _values.size()
                    + " columns cannot fillWithMap with a " + map.size()
                    + " entries map.");
        for (Iterator keys = map.keySet().iterator(); keys.hasNext();) {
            String key = (String) keys.next();
            put(key, map.get(key));
        }
    }

    @Override
    public String toString() {
        StringBuffer stream = new StringBuffer();
        stream.append("CYRecord {");
        for (int i = 0, j = _structDef.numberOfColumns(); i < j; ++i) {
            stream.append(_structDef.nameOfColumn(i) + "=>" + _values.get(i) + " ");
        }
        stream.append("}");
        return stream.toString();
    }
    
    @Override
    public boolean equals (Object object) {
        if (! (object instanceof CYRecord)) return false;
        CYRecord other = (CYRecord) object;
        return _structDef.equals(other._structDef) && _values.equals(other._values);
    }

    /**
     * Only values are hashed; equal records also have equal values, so this stays consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return _values.hashCode();
    }
    
    /**
     * Reads each column in struct def order, letting each column type take its own bytes from the
     * stream; the order must match the one used when writing.
     */
    public void readValueFromStream(InputStream stream) throws IOException {
        for (int i = 0, j = _structDef.numberOfColumns(); i < j; ++i) {
            CYStructDef def = _structDef.typeForColumn(i);
            put(i, def.readValueFromStream(stream));
        }
    }
    
    /**
     * Inserts into the table named after the struct def.
     */
    public synchronized void insertIntoTable() {
        insertIntoTableNamed(_structDef.name);
    }

    /**
     * Builds the insert SQL for the struct def, prints it, and binds this record's values through
     * paramStructDef before executing.
     */
    public void insertIntoTableWithDatabase(String tableName, CYSqlLiteDatabase db) {
        String sql = _structDef.insertSqlWithTableName(tableName);
        System.out.println(sql);
        CYSqlLiteStatement stmt = db.statementWithSql(sql);
        stmt.paramStructDef = _structDef;
        stmt.executeWithParams(this);
        stmt.close();
    }
  
    /**
     * Same steps as insertIntoTableWithDatabase, run on the shared database.
     */
    void insertIntoTableNamed(String tableName) {
        String sql = _structDef.insertSqlWithTableName(tableName);
        System.out.println(sql);
        CYSqlLiteDatabase db = CYSqlLiteDatabase.sharedDatabase();
        CYSqlLiteStatement stmt = db.statementWithSql(sql);
        stmt.paramStructDef = _structDef;
        stmt.executeWithParams(this);
        stmt.close();
    }
    
    /**
     * Delegates HTML rendering of this record to the struct def.
     */
    public String htmlDescription() {
        return _structDef.htmlForValue(this);
    }
}
