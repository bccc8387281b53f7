package com.valnono.CYSync;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Top level abstract class for the CYStructDef hierarchy.
 * CYStructDef describes the structure definition for a value and reads and writes values of that structure:
 *
 * CYStructDef structDef = CYStructDef.structDefFromStream(stream);
 * Object value = structDef.readValueFromStream(stream);
 *
 */
public abstract class CYStructDef {
	/**
	 * The type code is the first byte of a serialized structDef. TYPE_INT and TYPE_INT32 share 1,
	 * and TYPE_UID and TYPE_INT24 share 2. They are the same encoding, and nothing after decoding
	 * can tell them apart.
	 */
	public static final int TYPE_INT = 1;
	public static final int TYPE_INT32 = 1;
	public static final int TYPE_UID = 2;
	public static final int TYPE_INT24 = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_TIME = 4;
	public static final int TYPE_TIMESTAMP = 5;
	public static final int TYPE_STRING = 6;
	public static final int TYPE_BLOB = 7;
	public static final int TYPE_ARRAY = 8;
	public static final int TYPE_MAP = 9;
	public static final int TYPE_STRUCT_DEF = 10;
	public static final int TYPE_SMALL_STRING = 11;
	public static final int TYPE_INT8 = 12;
	public static final int TYPE_INT16 = 13;
	public static final int TYPE_UINT8 = 14;
	public static final int TYPE_UINT16 = 15;
	public static final int TYPE_UINT24 = 16;

	public static final int TYPE_BIG_BLOB = 17;
	/**
	 * A TYPE_BIG_ARRAY value has a uint16 item count in place of the uint8 count of TYPE_ARRAY.
	 */
	public static final int TYPE_BIG_ARRAY = 18;

	public static final int TYPE_RECORD = 50;
	public static final int TYPE_COMPRESSED = 51;

	public static final int TYPE_DYNAMIC = 127; // for map values or array items (values can be any type)
	/**
	 * Type codes are read as unsigned bytes, so 128 still fits in one byte.
	 */
	public static final int TYPE_NULL = 128;

	/**
	 * Factory method to construct a structDef object given an input stream.
	 * Constructs the specific type of structDef using the type code read from the stream.
	 * @param stream 
	 * @return an structDef for that stream data
	 */
	public static CYStructDef structDefFromStream(InputStream stream) {
		// The type byte is consumed here. initWithStream then reads the rest of the definition
		// from the current stream position. An IOException, e.g. from a truncated stream, is
		// rethrown as an unchecked CYSyncException.
		try {
			int type = CYPackUtil.readUInt8(stream);
			return CYStructDef.structDefForType(type).initWithStream(stream);
		} catch (IOException ex) {
			throw new CYSyncException(" CYStructDef structDefFromStream\n", ex);
		}
	}

	/**
	 * Convenience method to construct a structDef object given a type.
	 * @param type 
	 * @return an structDef for that value type
	 */
	public static CYStructDef structDefForType(int type) {
		// Every scalar code maps to CYStructDefGen, which keeps the code. Only composite codes
		// have their own class, and those read a nested definition in initWithStream. Unknown
		// codes throw IllegalArgumentException.
		switch (type) {
			case TYPE_INT:
			case TYPE_UID:
			case TYPE_DATE:
			case TYPE_TIME:
			case TYPE_TIMESTAMP:
			case TYPE_STRING:
			case TYPE_BLOB:
			case TYPE_STRUCT_DEF:
			case TYPE_SMALL_STRING:

			case TYPE_INT8:
			case TYPE_INT16:
			case TYPE_UINT8:
			case TYPE_UINT16:
			case TYPE_UINT24:
			case TYPE_BIG_BLOB:
			case TYPE_NULL:
			case TYPE_DYNAMIC:
				return new CYStructDefGen(type);

			case TYPE_ARRAY:
				return new CYStructDefArray();

			case TYPE_BIG_ARRAY:
				return new CYStructDefBigArray();

			case TYPE_MAP:
				return new CYStructDefMap();

			case TYPE_RECORD:
				return new CYStructDefRecord();

			case TYPE_COMPRESSED:
				return new CYStructDefCompressed();

			default:
				throw new IllegalArgumentException(" CYPackUtil readObjectFromStream for an unknow or unsupported type " + type + "(" + CYPackUtil.typeNameForCode(type) + ").");
		}
	}

	public static String typeNameForType(int type) {
		// A code without a case keeps this text with the number appended, e.g. 99 gives "type is
		// unknown99". Alias codes print the name of the shared value, so TYPE_INT24 prints
		// "int24".
		String stype = "type is unknown" + type;
		switch (type) {
			case CYStructDef.TYPE_INT:
				stype = "int";
				break;
			case CYStructDef.TYPE_UID:
				stype = "int24";
				break;
			case CYStructDef.TYPE_DATE:
				stype = "date";
				break;
			case CYStructDef.TYPE_TIME:
				stype = "time";
				break;
			case CYStructDef.TYPE_TIMESTAMP:
				stype = "timestamp";
				break;
			case CYStructDef.TYPE_STRING:
				stype = "string";
				break;
			case CYStructDef.TYPE_BLOB:
				stype = "blob";
				break;
			case CYStructDef.TYPE_STRUCT_DEF:
				stype = "structdef";
				break;
			case CYStructDef.TYPE_SMALL_STRING:
				stype = "small string";
				break;

			case CYStructDef.TYPE_INT8:
				stype = "int8";
				break;
			case CYStructDef.TYPE_INT16:
				stype = "int16";
				break;
			case CYStructDef.TYPE_UINT8:
				stype = "uint8";
				break;
			case CYStructDef.TYPE_UINT16:
				stype = "uint16";
				break;
			case CYStructDef.TYPE_UINT24:
				stype = "uint24";
				break;
			case CYStructDef.TYPE_BIG_BLOB:
				stype = "big blob";
				break;

			case CYStructDef.TYPE_NULL:
				stype = "null";
				break;
			case CYStructDef.TYPE_DYNAMIC:
				stype = "dynamic";
				break;

			case CYStructDef.TYPE_ARRAY:
				stype = "array";
				break;
			case CYStructDef.TYPE_BIG_ARRAY:
				stype = "big array";
				break;

			case CYStructDef.TYPE_MAP:
				stype = "map";
				break;
			case CYStructDef.TYPE_RECORD:
				stype = "record";
				break;
			case CYStructDef.TYPE_COMPRESSED:
				stype = "compressed";
				break;
		}
		return stype;
	}

	/**
	 *  Returns the SQLITE equivalent type name.
	 *  The default sqlite type name is BLOB. Usefull mainly for primitive types that have
	 *  a direct mapping into SQLITE: INTEGER, DATE, REAL, TEXT, BLOB
	 */
	public String sqliteTypeName() {
		// Composite structDefs keep BLOB, so their values are stored as serialized bytes.
		return "BLOB";
	}

	/**
	 * Constructs an structDef object given an input stream. Useful for example
	 * to read the structDef from a stream (previously saved to the stream) without needing
	 * to keep the structDef as an object property. 
	 * Subclasses implement this method to read the specific information of their type and
	 * adjust their initial properties accordingly.
	 * 
	 * @param a stream where the structDef is encoded as binary data
	 * @return an instance of the subclass of structDef that was encoded as data
	 */
	public abstract CYStructDef readFromStream(InputStream stream)
			throws IOException;

	/**
	 * Constructs an structDef object given an input stream and adjust initial
	 * properties of the structDef object using the information read from the stream.
	 * Useful to create structDef objects for complex value types.
	 * Subclasses implement this method to read the specific information of their type and
	 * adjust their initial properties accordingly.
	 * @param a stream where the structDef is encoded as binary data
	 * @return this structDef
	 */
	public abstract CYStructDef initWithStream(InputStream stream)
			throws IOException;

	/**
	 * Writes the structDef definition to the stream. 
	 * Saves the type code and definition information to the stream, so that it can
	 * be used to read the structDef from the stream without using
	 * this structDef object.
	 * Subclasses implement this method to write the specific information of their type.
	 * @param stream that will receive the structDef definition.
	 */
	public abstract void writeToStream(OutputStream stream)
			throws IOException;
	// ======================================================================== Sending and receiving data

	/**
	 * Reads a value represented by this structDef from a stream. 
	 * Subclasses implement this method to read the binary 
	 * representation of their types of values.
	 *
	 * @param stream that contains the value data
	 * @return the value read from the stream
	 */
	public abstract Object readValueFromStream(InputStream stream)
			throws IOException;

	/**
	 * Writes a value represented by this structDef to a stream.
	 * Subclasses implement this method to write the binary 
	 * representation of their types of values.
	 *
	 * @param value to be written to the stream
	 * @param stream that will receive the value data
	 */
	public abstract void writeValueToStream(Object value, OutputStream stream)
			throws IOException;

	/**
	 * Reads a value represented by this structDef from a byte array.
	 *
	 * @param buffer that contains the value data
	 * @return the value read from the buffer
	 */
	Object readValueFromData(byte buffer[]) {
		// Decoding starts at offset 0. Bytes left after the value are not checked.
		ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
		try {
			return readValueFromStream(stream);
		} catch (IOException ex) {
			throw new CYSyncException(" CYStructDef readValueFromData\n", ex);
		}
	}

	byte[] writeValueToData(Object value) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			writeValueToStream(value, stream);
			return stream.toByteArray();

		} catch (IOException ex) {
			throw new CYSyncException(" CYStructDef writeValueToData\n", ex);
		}
	}

	public Object readValueFromSqliteStatement(Cursor stmt, int col) {
		// A SQL NULL and an empty blob both read back as null, and the decoder is not called.
		byte buffer[] = stmt.getBlob(col);
		return (buffer != null && buffer.length > 0) ? readValueFromData(buffer) : null;
	}

	/**
	 * The value is fully serialized before binding. col is the 1-based bind index. Any failure is
	 * rethrown as CYSyncException.
	 */
	public void writeValueToSqliteStatement(Object value, SQLiteStatement stmt, int col) {
		try {

			byte[] buffer = writeValueToData(value);
			stmt.bindBlob(col, buffer);
		} catch (Exception ex) {
			throw new CYSyncException(" CYStructDef writeValueToSqliteStatement\n", ex);
		}
	}

	// ======================================================================== Convenience Methods

	/**
	 * Returns a pretty HTML string description for this value that corresponds
	 * to this structDef. 
	 * Mostly usefull for substantial composite types like objects or arrays.
	 * Subclasses like array provide a more elaborate description of the value.
	 * @param object to describe.
	 * @return an HTML description of the value that represents this structDef.
	 */
	public abstract String htmlForValue(Object value);
}
