/*
 * Reads a database stream laid out as a 32-byte name, a header, a record list of 8-byte entries,
 * an app block, a sort block and then the record data, and keeps each record as raw bytes. The
 * stream is read strictly in order without seeking, so each block must start exactly where the
 * previous read stopped. Records are kept in file order in records and by ID in recordIDs.
 */
package com.valnono.CYSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CYDatabase {
byte[] appBlock;
byte[] sortBlock;

/**
 * Keys are boxed Integer IDs; a duplicate ID replaces the earlier map entry, while both records
 * stay in the list.
 */
HashMap recordIDs = new HashMap();
ArrayList records = new ArrayList();

public byte[] getAppBlock() {
    return appBlock;
	}

public byte[] getSortBlock() {
    return sortBlock;
	}

public int numberOfRecords() {
    return records.size();
	}

byte[] recordWithID(int recordID) {
    byte[] record = (byte[]) recordIDs.get(recordID);
    return record;
	}

public byte[] recordWithIndex(int recordIndex) {
    byte[] record = (byte[]) records.get(recordIndex);
    return record;
	}

void writeRecord(byte[] record, int recordID) {
    records.add(record);
    recordIDs.put(recordID, record);
	}

public static byte[] readDataFromStream(InputStream ips, int length) throws IOException {
    byte[] data = new byte[length];
    CYUtil.readBytesFromStream(data, ips);
    return data;
	}

public static CYDatabase databaseFromPdb(InputStream ips) throws IOException {
    byte[] data = readDataFromStream(ips, 32); // title
    int attributes = CYPackUtil.readUInt16(ips);
    // If attribute bit 0 is set, null is returned and nothing further is read.
    if ((attributes & 0x0001) != 0) return null;

    CYDatabase result = new CYDatabase();

    // header fields not used here
    CYPackUtil.readUInt16(ips);
    CYPackUtil.readInt(ips);
    CYPackUtil.readInt(ips);
    CYPackUtil.readInt(ips);
    CYPackUtil.readInt(ips);
	
    int appBlock = CYPackUtil.readInt(ips);
    int sortBlock = CYPackUtil.readInt(ips);
	
    // header fields not used here
    CYPackUtil.readInt(ips);
    CYPackUtil.readInt(ips);
    CYPackUtil.readInt(ips);
    CYPackUtil.readInt(ips);
	
    int numberOfRecords = CYPackUtil.readUInt16(ips);
	
    // Each entry has a 4-byte big-endian offset at bytes 0-3, byte 4 is skipped, and a 3-byte ID
    // sits at bytes 5-7.
    data = readDataFromStream(ips, 8 * numberOfRecords);

    // The first entry's offset is where record data starts, e.g. bytes 00 00 01 20 give 288. At
    // least one record is required or data[0] throws.
    int filledLen = 0xff;
    filledLen &= data[0];
    filledLen <<= 24;
    int temp = 0xff;
    temp &= data[1];
    temp <<= 16;
    filledLen |= temp;
    temp = 0xff;
    temp &= data[2];
    temp <<= 8;
    filledLen |= temp;
    temp = 0xff;
    temp &= data[3];
    filledLen |= temp;

    // null bytes
    CYPackUtil.readUInt16(ips);

    // The app block runs up to the sort block if one exists, otherwise up to the first record;
    // e.g. appBlock 120, no sort block and first record 288 give 168 bytes.
    int appLen;
    if (sortBlock > 0) appLen = sortBlock - appBlock;
    else appLen = filledLen - appBlock;
    if (appBlock > 0 && appLen > 0) result.appBlock = readDataFromStream(ips, appLen);

    // The sort block spans from its offset up to the first record.
    if (sortBlock > 0 && filledLen > sortBlock) result.sortBlock = readDataFromStream(ips, filledLen - sortBlock);

    int offset = 0xff;
    offset &= data[0];
    offset <<= 24;
    temp = 0xff;
    temp &= data[1];
    temp <<= 16;
    offset |= temp;
    temp = 0xff;
    temp &= data[2];
    temp <<= 8;
    offset |= temp;
    temp = 0xff;
    temp &= data[3];
    offset |= temp;

    int recordID = 0xff;
    recordID &= data[5];
    recordID <<= 16;
    temp = 0xff;
    temp &= data[6];
    temp <<= 8;
    recordID |= temp;
    temp = 0xff;
    temp &= data[7];
    recordID |= temp;

    // Each record's length is the next entry's offset minus its own, so records must be stored
    // back to back in entry order.
    for (int i = 1; i < numberOfRecords; i++) {
        int start = 8 * i;
        int nextOffset = 0xff;
        nextOffset &= data[start + 0];
        nextOffset <<= 24;
        temp = 0xff;
        temp &= data[start + 1];
        temp <<= 16;
        nextOffset |= temp;
        temp = 0xff;
        temp &= data[start + 2];
        temp <<= 8;
        nextOffset |= temp;
        temp = 0xff;
        temp &= data[start + 3];
        nextOffset |= temp;

        int nextRecordID = 0xff;
        nextRecordID &= data[start + 5];
        nextRecordID <<= 16;
        temp = 0xff;
        temp &= data[start + 6];
        temp <<= 8;
        nextRecordID |= temp;
        temp = 0xff;
        temp &= data[start + 7];
        nextRecordID |= temp;

        byte[] recordData = readDataFromStream(ips, nextOffset - offset);
        result.writeRecord(recordData, recordID);

        recordID = nextRecordID;
        offset = nextOffset;
    }

    // last record: the rest of the stream
    byte[] finalData = CYUtil.readBytesFromStream(ips);
    result.writeRecord(finalData, recordID);

    return result;
	}

}
