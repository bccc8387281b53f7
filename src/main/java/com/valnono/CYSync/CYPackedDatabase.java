/*
 * Unpacks a packed database. An app block stored in a CYDatabase gives the compression type, a
 * record struct def, a list of index records and a user-info map, and each stored record is a
 * compressed data row. The constructor reads the app block first, because its flags decide how
 * readDataBlocks inflates each row. setCurrentIndex then gathers one index's rows into a flat
 * table of 3-byte entries, and recordNumber decodes one entry into a CYRecord read from a data
 * row. dumpToTableNamed uses index 0 to copy every entry's record into an SQLite table inside one
 * transaction.
 */
package com.valnono.CYSync;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CYPackedDatabase {
    
    /**
     * Index records read from the app block, each shaped by indexStructDef; the empty list built
     * in the constructor is replaced by readAppBlock.
     */
    ArrayList indexes;
    /**
     * Uncompressed data rows, one per record of the source database and in the same order; index
     * records and index entries address them by position.
     */
    ArrayList dataRows;
    CYStructDefRecord recordStructDef;
    CYStructDefRecord appBlockStructDef;
    CYStructDefRecord indexStructDef;
    /**
     * Concatenated rows of the index chosen by setCurrentIndex; entry n occupies bytes 3n to 3n+2.
     * It stays null until setCurrentIndex runs, so recordNumber needs that call first.
     */
    byte[] currentIndex;

    int dataBlockIndex;
    int _compressionType;
    int dataBlockLength;
    /**
     * Set when userInfo's recordInBlob value is nonzero; recordNumber then skips two extra bytes
     * before each record.
     */
    boolean recordInBlob;

    HashMap<String, Object> userInfo = new HashMap<>();
    int numberOfIndexEntries;
    /**
     * Loop counter of dumpToTableNamed, kept as a field.
     */
    int currentRecordIndex;
    
    public CYPackedDatabase(CYDatabase database) throws IOException {
        super();
        indexes = new ArrayList();
        // indexStructDef must be built before appBlockStructDef, which embeds it as the element
        // type of the indexes column; in the other order that column would get null.
        indexStructDef = indexStructDef();
        appBlockStructDef = appBlockStructDef();
        // The app block must be read before the data blocks, since it sets _compressionType, which
        // uncompressData uses.
        readAppBlock(database.getAppBlock());
        readDataBlocks(database);
    }
    
    /**
     * Decodes one entry of currentIndex. The first byte picks a data row, so only rows 0 to 255
     * are reachable, and the next two bytes form a big-endian offset up to 65535. For index 2 with
     * bytes 0x01 0x02 0x10 at positions 6 to 8, the record is read from row 1 at offset 0x0210 =
     * 528, or at 530 when recordInBlob is set.
     */
    CYRecord recordNumber(int index) throws IOException {
        // read in the index record: 1 byte data row, 2 bytes offset in that row
        int offset = index * 3;
        // Masking with 0xff turns Java's signed bytes into 0 to 255; without it 0x90 would read as
        // -112.
        int dataRowIndex = currentIndex[offset + 0] & 0xff;
        int dataRowOffset = (currentIndex[offset + 1] & 0xff) << 8;
        dataRowOffset = dataRowOffset | (currentIndex[offset + 2] & 0xff);
        if(recordInBlob) {
            dataRowOffset += 2;
        }
        byte[] dataRow = (byte[])dataRows.get(dataRowIndex);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(dataRow);
        inputStream.skip(dataRowOffset);
        CYRecord record = new CYRecord(recordStructDef);
        record.readValueFromStream(inputStream);
        return record;
    }
    
    /**
     * Picks an index record and builds currentIndex from its dataBlockLength consecutive rows,
     * starting at dataBlockIndex. With one row, the row array itself is used; otherwise rows are
     * appended in order, so index 4 and length 3 join rows 4, 5 and 6. A length of 0 leaves an
     * empty table with no entries, and bytes left over beyond a multiple of three are not counted
     * as entries.
     */
    public void setCurrentIndex(int index){
        // Builds currentIndex as a byte[3 * number of entries] that has the indexes
        CYRecord indexRecord = (CYRecord) indexes.get(index);
        int _dataBlockIndex = indexRecord.getInt("dataBlockIndex");
        int _dataBlockLength = indexRecord.getInt("dataBlockLength");
        if (_dataBlockLength == 1) {
            // No copy is made here, so currentIndex shares its array with dataRows.
            currentIndex = (byte[]) dataRows.get(_dataBlockIndex);
        } else {
            byte[] allRows = new byte[0];
            while (_dataBlockLength > 0) {
                _dataBlockLength --;
                allRows = byteCopy(allRows, (byte[]) dataRows.get(_dataBlockIndex));
                _dataBlockIndex ++;
            }
            currentIndex = allRows;
        }
        numberOfIndexEntries = currentIndex.length / 3;
    }

    public int getNumberOfIndexEntries() {
        return numberOfIndexEntries;
    }

    /**
     * Returns a new array holding b1 followed by b2 and leaves both inputs unchanged; each call
     * copies everything gathered so far.
     */
    byte[] byteCopy(byte[] b1, byte[] b2) {
        int totalLength = b2.length + b1.length;
        byte[] b3 = new byte[totalLength];
        int b1Length = b1.length;
        int b2Length = b2.length;
        System.arraycopy(b1, 0, b3, 0, b1Length);
        System.arraycopy(b2, 0, b3, b1Length, b2Length);
        return b3;
    }

    /**
     * Reads the app block columns in the order set by appBlockStructDef and stores them in fields.
     * The flags column becomes the compression type. userInfo must hold an Integer under
     * recordInBlob, since that value is unboxed and compared to 0.
     */
    void readAppBlock (byte[] inBytes) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(inBytes);
        CYRecord record = (CYRecord) appBlockStructDef.readValueFromStream(inputStream);
        _compressionType = record.getInt("flags");
        dataBlockIndex = record.getInt("dataBlockIndex");
        dataBlockLength = record.getInt("dataBlockLength");
        recordStructDef = (CYStructDefRecord) record.get("recordStructDef");
        indexes = (ArrayList) record.get("indexes");
        userInfo = (HashMap<String, Object>) (record.get("userInfo"));
        recordInBlob = (Integer) userInfo.get("recordInBlob") != 0;
    }
    
    void readDataBlocks(CYDatabase database) throws IOException {
        dataRows = new ArrayList();
        int numberOfRecords = database.numberOfRecords();
        for (int i = 0; i < numberOfRecords; i++) {
            dataRows.add(uncompressData(database.recordWithIndex(i)));
        }
    }
    
    /**
     * Inflates one data row according to _compressionType. COMP_NONE returns the same array, GZIP
     * and DEFLATE read the whole stream into a new array, and any other value throws
     * IllegalArgumentException.
     */
    byte[] uncompressData(byte[] zipData) throws IOException {
        byte[] uncompressed = zipData;
        switch (_compressionType) {
            case CYStructDefCompressed.COMP_NONE:
                break;
            case CYStructDefCompressed.COMP_GZIP: {
                InputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(zipData));
                uncompressed = CYUtil.readBytesFromStream(gzipStream);
                break;
            }
            case CYStructDefCompressed.COMP_DEFLATE: {
                InputStream inflaterStream = new InflaterInputStream(new ByteArrayInputStream(zipData));
                uncompressed = CYUtil.readBytesFromStream(inflaterStream);
                break;
            }
            default:
                throw new IllegalArgumentException("CYStructDefCompressed compressData for an unknow type " + _compressionType + ".");
        }
        return uncompressed;
    }
    
    /**
     * Reverses uncompressData for the same compression type.
     */
    byte[] compressData(byte[] originalData) throws IOException {
        byte[] compressed = originalData;
        switch (_compressionType) {
            case CYStructDefCompressed.COMP_NONE:
                break;
            case CYStructDefCompressed.COMP_GZIP: {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(baos);
                gos.write(originalData);
                // close finishes the compressed stream and writes its trailing bytes, so it must
                // come before toByteArray or the output would be cut short.
                gos.close();
                compressed = baos.toByteArray();
                break;
            }
            case CYStructDefCompressed.COMP_DEFLATE: {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DeflaterOutputStream gos = new DeflaterOutputStream(baos);
                gos.write(originalData);
                gos.close();
                compressed = baos.toByteArray();
                break;
            }
            default:
                throw new IllegalArgumentException("CYPackedDB compressData for an unknow type " + _compressionType + ".");
        }
        return compressed;
    }

    public CYStructDefRecord getRecordStructDef() {
        return recordStructDef;
    }

    public void setRecordStructDef(CYStructDefRecord recordStructDef) {
        this.recordStructDef = recordStructDef;
    }


    CYStructDefRecord indexStructDef () {
        // struct { columns[], dataBlockIndex, dataBlockLength }
        CYStructDefRecord def = new CYStructDefRecord();
        def.addColumn("columns", new CYStructDefArray(new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING)));
        def.addColumn("dataBlockIndex", new CYStructDefGen(CYStructDef.TYPE_UINT8));
        def.addColumn("dataBlockLength", new CYStructDefGen(CYStructDef.TYPE_UINT8));
        return def;
    }

    /**
     * The column order here is the byte order of the app block; readAppBlock reads the columns in
     * this order, so reordering them changes the format.
     */
    CYStructDefRecord appBlockStructDef () {
        CYStructDefRecord def = new CYStructDefRecord();
        def.addColumn("flags", new CYStructDefGen(CYStructDef.TYPE_UINT8));
        def.addColumn("dataBlockIndex", new CYStructDefGen(CYStructDef.TYPE_UINT8));
        def.addColumn("dataBlockLength", new CYStructDefGen(CYStructDef.TYPE_UINT8));
        def.addColumn("recordStructDef", new CYStructDefGen(CYStructDef.TYPE_STRUCT_DEF));
        def.addColumn("indexes", new CYStructDefArray(indexStructDef));
        def.addColumn("userInfo", new CYStructDefMap());
        return def;
    }
    
    /**
     * Replaces tableName with a fresh table built from the record struct def and inserts every
     * entry of index 0, reusing one prepared statement for all rows. setTransactionSuccessful is
     * reached only when every insert returns normally; the finally block closes the statement and
     * ends the transaction either way.
     */
    public void dumpToTableNamed(String tableName) throws IOException {
        CYSqlLiteDatabase db = CYSqlLiteDatabase.sharedDatabase();
        db.beginTransaction();
        db.executeSql("DROP TABLE IF EXISTS " + tableName);
        db.executeSql(getRecordStructDef().createTableSQLWithTableName(tableName));
        CYSqlLiteStatement stmt = db.statementWithSqlParamsStructDef(getRecordStructDef().insertSqlWithTableName(tableName), getRecordStructDef());
        setCurrentIndex(0);
        int rowCount = getNumberOfIndexEntries();
        long beforeTime = System.currentTimeMillis();
        try {
            for (currentRecordIndex = 0; currentRecordIndex < rowCount; currentRecordIndex += 1) {
                stmt.executeWithParams(recordNumber(currentRecordIndex));
                // Progress is logged at rows 0, 300, 600 and so on.
                if (currentRecordIndex % 300 == 0) {
                    Log.v(INSREC, currentRecordIndex + "/" + rowCount);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
        }
        long afterTime = System.currentTimeMillis();
        // Elapsed milliseconds become seconds in floating point; 6000 rows in 2500 ms give 2.5 sec
        // and 2400 rec/sec.
        double delta = afterTime - beforeTime;
        delta = delta / 1000.0;
        System.out.println("dump table " + tableName + " " + rowCount + " records " + delta + " sec " + (rowCount / delta) + " rec/sec.");
    }
    
    /**
     * Log tag for insert progress.
     */
    private final static String INSREC = "Insert record";
}
