/*
 * Encodes, decodes, stores and displays single values of the simple types listed below. Every
 * behaviour is chosen by switching on the one type code given to the constructor. That code drives
 * four paths: the binary stream writer and reader through CYPackUtil, the SQLite column type name,
 * SQLite binding and cursor reading, and HTML display. writeToStream emits only the code, and
 * initWithStream and readFromStream consume nothing further from the stream.
 */
package com.valnono.CYSync;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/** Generic structDef for simple types, identified by their type code
 *  1 int32, 2 int24, 3 date, 4 time, 5 timestamp, 6 string, 7 blob, 10 structDef,
 *  11 small string, 12 int8, 13 int16, 14 uint8, 15 uint16, 16 uint24, 17 big blob,
 *  127 any, 128 no value
 **/
public class CYStructDefGen extends CYStructDef
{
	/** code defining what kind of data this field hold **/
	private int _type;

	/** true for the blob and big blob types **/
	public boolean isSqlBlob()
	{ return ((_type == TYPE_BIG_BLOB) || (_type == TYPE_BLOB)); }

	/**
	 * The code is stored unchecked. An unknown code fails only later, when writeValueToStream or
	 * readValueFromStream reaches its default branch and throws IllegalArgumentException;
	 * sqliteTypeName gives BLOB for it and htmlForValue gives an empty string.
	 */
	public CYStructDefGen(int type)
	{
		super();
		_type = type;
	}

	@Override
	public CYStructDef initWithStream(InputStream stream)
	{
		// No bytes follow the type code for these types, so the stream is left where it is.
		return this;
	}

	@Override
	public CYStructDef readFromStream(InputStream stream)
	{ return this; }

	@Override
	public void writeToStream(OutputStream stream) throws IOException {
		// A single unsigned byte holding the type code is the whole serialized definition.
		CYPackUtil.writeUInt8Value(stream,_type);
		return;
	}

	@Override
	public void writeValueToStream(Object objValue, OutputStream stream) throws IOException {
		Object value = objValue;

		// A null value becomes 0 for numbers, an empty string for strings and an empty array for
		// blobs, so the reader gets a value back for those types. The date, time and timestamp
		// cases pass the value, null included, straight to CYPackUtil.
		switch (_type)
		{
			case TYPE_NULL : {
				// we have no value to write
				CYPackUtil.writeObject(stream, null );
				break;
			}
			case TYPE_DYNAMIC : {
				CYPackUtil.writeObject(stream,value);
				break;
			}
			case TYPE_INT24 : {
				CYPackUtil.writeInt24Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case TYPE_UINT24 : {
				CYPackUtil.writeUInt24Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case TYPE_INT : {
				CYPackUtil.writeIntValue(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case TYPE_INT8 : {
				CYPackUtil.writeInt8Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case TYPE_UINT8 : {
				CYPackUtil.writeUInt8Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case TYPE_INT16 : {
				CYPackUtil.writeInt16Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case TYPE_UINT16 : {
				CYPackUtil.writeUInt16Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			// generic String
			case TYPE_STRING : {
				CYPackUtil.writeStringValue(stream,(value != null)? (String) value : "");
				break;
			}
			// small String
			case TYPE_SMALL_STRING : {
				// A BigDecimal such as 12.50 is sent as its text "12.50". Any other non-String
				// value fails the cast with ClassCastException.
				if (value instanceof java.math.BigDecimal)
					{ value = value.toString(); }
				CYPackUtil.writeSmallStringValue(stream,(value != null)? (String) value : "");
				break;
			}
			case TYPE_BLOB : {
				CYPackUtil.writeBlobValue(stream, (value == null) ? new byte[0] : (byte[]) value);
				break;
			}
			case TYPE_BIG_BLOB : {
				CYPackUtil.writeBigBlobValue(stream, (value == null) ? new byte[0] : (byte[]) value);
				break;
			}
			case TYPE_TIMESTAMP : {
				CYPackUtil.writeTimestampValue(stream,(Timestamp) value);
				break;
			}
			case TYPE_DATE : {
				CYPackUtil.writeDateValue(stream,(java.sql.Date) value);
				break;
			}
			case TYPE_TIME : {
				// An Integer goes unchanged into the CYLocalTime constructor.
				if (value instanceof Integer)
				{
					value = new CYLocalTime(((Integer) value).intValue());
				}
				if (value instanceof java.math.BigDecimal )
				{
					// A BigDecimal is taken as hours and turned into whole seconds: 1.5 gives
					// 5400. intValue drops any fraction, so 0.0001 hours gives 0.
					java.math.BigDecimal tmp = ((java.math.BigDecimal) value).multiply(new java.math.BigDecimal(3600));
					Integer secondes = tmp.intValue();
					value = new CYLocalTime(secondes);
				}

				CYPackUtil.writeTimeValue(stream, (CYLocalTime) value);
				break;
			}

			// Here the value is itself a definition and is written in its own serialized form;
			// readValueFromStream reads it back with structDefFromStream.
			case TYPE_STRUCT_DEF : {
				((CYStructDef) value).writeToStream(stream);
				break;
			}
			default :
			{
				throw new IllegalArgumentException(
						new StringBuffer(" CYStructDefGen ToStream for an unknow or unsupported type ").append(_type).append(".").toString());
			}
		}
	}

	@Override
	public Object readValueFromStream(InputStream stream) throws IOException {
		// Each case mirrors the matching case in writeValueToStream and must read exactly the
		// bytes that case wrote, or every later field in the stream is misaligned.
		switch (_type)
		{
			case TYPE_DYNAMIC : {
				// value is preceded by its own structDef
				CYStructDef structDef = CYStructDef.structDefFromStream(stream);
				// The nested definition read just before decides how many bytes the value takes.
				return structDef.readValueFromStream(stream);
			}
			case TYPE_NULL : {
				return null;
			}
			case TYPE_INT24 : {
				// Every integer width comes back boxed as an Integer.
				return new Integer(CYPackUtil.readInt24(stream));
			}
			case TYPE_UINT24 : {
				return new Integer(CYPackUtil.readUInt24(stream));
			}
			case TYPE_INT : {
				return new Integer(CYPackUtil.readInt(stream));
			}
			case TYPE_UINT8 : {
				return new Integer(CYPackUtil.readByte(stream));
			}
			case TYPE_INT8 : {
				return new Integer(CYPackUtil.readInt8(stream));
			}
			case TYPE_INT16 : {
				return new Integer(CYPackUtil.readInt16(stream));
			}
			case TYPE_UINT16 : {
				return new Integer(CYPackUtil.readUInt16(stream));
			}
			case TYPE_STRING : {
				return CYPackUtil.readString(stream);
			}
			case TYPE_SMALL_STRING : {
				return CYPackUtil.readSmallString(stream);
			}
			case TYPE_BLOB : {
				return CYPackUtil.readBlob(stream);
			}
			case TYPE_BIG_BLOB : {
				return CYPackUtil.readBigBlob(stream);
			}
			case TYPE_TIMESTAMP : {
				return CYPackUtil.readTimestamp(stream);
			}
			case TYPE_DATE : {
				return CYPackUtil.readDate(stream);
			}
			case TYPE_TIME : {
				return CYPackUtil.readTime(stream);
			}
			case TYPE_STRUCT_DEF : {
				return CYStructDef.structDefFromStream(stream);
			}
			default :
			{
				throw new IllegalArgumentException(new StringBuffer(" CYStructDefGen readValueFromStream for an unknow or unsupported type ").append(_type).append(".").toString());
			}
		}
	}

	// SQLite override 
	@Override
	public String sqliteTypeName()
	{
		// Dates and times become TEXT and timestamps REAL. Everything else, including the dynamic,
		// struct-definition and null codes, falls to BLOB.
		switch (this._type)
		{
			case TYPE_SMALL_STRING :
			case TYPE_STRING :
			case TYPE_DATE :
			case TYPE_TIME :
				{ return "TEXT COLLATE LOCALIZED"; }

			case TYPE_INT :
			case TYPE_INT8 :
			case TYPE_INT16 :
			case TYPE_INT24 :

			case TYPE_UINT8 :
			case TYPE_UINT16 :
			case TYPE_UINT24 :
				{ return "INTEGER"; }

			case TYPE_TIMESTAMP :
				{ return "REAL"; }

			default :
				{ return "BLOB"; }
		}
	}

	@Override
	public Object readValueFromSqliteStatement(Cursor statement, int column)
	{
		// Checked first so that a SQL NULL comes back as null for every type, rather than whatever
		// the typed getters return for it.
		if (statement.isNull(column)) return null;

		switch (this._type)
		{
			case TYPE_INT :
			case TYPE_INT8 :
			case TYPE_INT16 :
			case TYPE_INT24 :
			case TYPE_UINT8 :
			case TYPE_UINT16 :
			case TYPE_UINT24 :
				{ return statement.getInt(column); }

			case TYPE_SMALL_STRING :
			case TYPE_STRING : {
				return statement.getString(column);
			}
			case TYPE_BLOB :
			case TYPE_BIG_BLOB : {
				return statement.getBlob(column);
			}

			case TYPE_DATE : {
				// Expects the yyyy-mm-dd text that java.sql.Date.toString produces, which is what
				// writeValueToSqliteStatement binds; other text makes valueOf throw
				// IllegalArgumentException.
				return java.sql.Date.valueOf(statement.getString(column));
			}

			// Parses the text that the write side bound from the value's toString.
			case TYPE_TIME : {
				return CYLocalTime.valueOf(statement.getString(column));
			}

			case TYPE_TIMESTAMP : {
				// stored as milliseconds
				return new java.sql.Timestamp(statement.getLong(column));
			}

			default :
			{
				// Codes without a column mapping here defer to CYStructDef.
				return super.readValueFromSqliteStatement(statement, column);
			}
		}
	}
	
	@Override
	public void writeValueToSqliteStatement(Object value, SQLiteStatement statement,int column)
	{
		// Every branch binds NULL for a null value, so the column stays NULL and
		// readValueFromSqliteStatement returns null for it.
		switch (this._type)
		{
			case TYPE_INT :
			case TYPE_INT8 :
			case TYPE_INT16 :
			case TYPE_INT24 :
			case TYPE_UINT8 :
			case TYPE_UINT16 :
			case TYPE_UINT24 :
				// A non-null value must be an Integer; a Long or any other Number fails the cast.
				if(value == null)
					statement.bindNull(column);
				else
					statement.bindLong(column, (Integer)value);
				break;
			case TYPE_SMALL_STRING :
			case TYPE_STRING :
			case TYPE_DATE :
			case TYPE_TIME :
				if(value == null)
					statement.bindNull(column);
				else
					statement.bindString(column,value.toString());
				break;
			case TYPE_TIMESTAMP :
				if(value == null)
					statement.bindNull(column);
				else
				{
					// setNanos changes the caller's Timestamp itself and clears the whole
					// fractional second, milliseconds included, so 12:00:00.750 is stored as the
					// milliseconds of 12:00:00.000.
					Timestamp ts= (Timestamp) value;
					// clear nanos before storing the milliseconds
					ts.setNanos(0);
					statement.bindLong(column, ts.getTime());				
				}
				break;
			case TYPE_BIG_BLOB : 
			case TYPE_BLOB : 
				if(value == null)
					statement.bindNull(column);
				else
					statement.bindBlob(column, (byte[]) value);
				break;	
			default :
				super.writeValueToSqliteStatement(value, statement, column);
				break;
		}
	}

	// diagnose helpers
	@Override
	public String toString()
	{
		// Produces text of the form CYStructDefGen(6=name), where the name comes from
		// CYPackUtil.typeNameForCode.
		return new StringBuffer("CYStructDefGen").append("(")
			.append(new StringBuilder().append(_type).append("=").append(CYPackUtil.typeNameForCode(_type)).toString()).append(")").toString(); 
	}

	@Override
	public String htmlForValue(Object value)
	{
		// A null value shows as an empty string whatever the type.
		if (value == null) { return ""; }
		String html = new String();

		switch (_type)
		{
			case TYPE_DYNAMIC : {
				html = value.toString();
				break;
			}

			case TYPE_TIME : {
				html = ((Time) value).toString();
				break;
			}

			case TYPE_DATE : {
				html = ((java.sql.Date) value).toString();
				break;
			}

			case TYPE_BLOB :
			case TYPE_BIG_BLOB : {
				html = value.toString();
				break;
			}

			case TYPE_SMALL_STRING :
			case TYPE_STRING : {
				html = (String) value;
				break;
			}

			case TYPE_INT :
			case TYPE_INT24 :
			case TYPE_INT8 :
			case TYPE_INT16 :
			case TYPE_UINT8 :
			case TYPE_UINT16 :
			case TYPE_UINT24 : {
				// Integer types expect the boxed Integer that readValueFromStream returns.
				html = ((Integer) value).toString();
				break;
			}

			case TYPE_TIMESTAMP : {
				html = ((Timestamp) value).toString();
				break;
			}
			case TYPE_STRUCT_DEF : {
				html = value.toString();
				break;
			}
			default : {
				// unknown types are shown as an empty string
			}
		}
		return html;
	}
}
