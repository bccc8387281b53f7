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
	{ return ((_type == 17) || (_type == 7)); }

	/**
	 * The code is not checked here. An unknown code fails only when a value is written or read,
	 * and sqliteTypeName maps it to BLOB.
	 */
	public CYStructDefGen(int type)
	{
		super();
		_type = type;
	}

	/**
	 * Nothing follows the type code in the stream, so neither this nor readFromStream consumes any
	 * bytes.
	 */
	@Override
	public CYStructDef initWithStream(InputStream stream)
	{
		return this;
	}

	@Override
	public CYStructDef readFromStream(InputStream stream)
	{ return this; }

	@Override
	public void writeToStream(OutputStream stream) throws IOException {
		// The whole definition is this single type code byte.
		CYPackUtil.writeUInt8Value(stream,_type);
		return;
	}

	@Override
	public void writeValueToStream(Object objValue, OutputStream stream) throws IOException {
		Object value = objValue;

		// Null numbers are written as 0, null strings as "" and null blobs as an empty array, so
		// such a value reads back as that default rather than null.
		switch (_type)
		{
			case 128 : {
				// we have no value to write
				CYPackUtil.writeObject(stream, null );
				break;
			}
			case 127 : {
				CYPackUtil.writeObject(stream,value);
				break;
			}
			case 2 : {
				CYPackUtil.writeInt24Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case 16 : {
				CYPackUtil.writeUInt24Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case 1 : {
				CYPackUtil.writeIntValue(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case 12 : {
				CYPackUtil.writeInt8Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case 14 : {
				CYPackUtil.writeUInt8Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case 13 : {
				CYPackUtil.writeInt16Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			case 15 : {
				CYPackUtil.writeUInt16Value(stream, (value != null) ? ((Number) value).intValue() : 0);
				break;
			}
			// generic String
			case 6 : {
				CYPackUtil.writeStringValue(stream,(value != null)? (String) value : "");
				break;
			}
			// small String
			case 11 : {
				if (value instanceof java.math.BigDecimal)
					{ value = value.toString(); }
				CYPackUtil.writeSmallStringValue(stream,(value != null)? (String) value : "");
				break;
			}
			case 7 : {
				CYPackUtil.writeBlobValue(stream, (value == null) ? new byte[0] : (byte[]) value);
				break;
			}
			case 17 : {
				CYPackUtil.writeBigBlobValue(stream, (value == null) ? new byte[0] : (byte[]) value);
				break;
			}
			case 5 : {
				CYPackUtil.writeTimestampValue(stream,(Timestamp) value);
				break;
			}
			case 3 : {
				CYPackUtil.writeDateValue(stream,(java.sql.Date) value);
				break;
			}
			case 4 : {
				if (value instanceof Integer)
				{
					// An Integer is taken as a count of seconds.
					value = new CYLocalTime(((Integer) value).intValue());
				}
				if (value instanceof java.math.BigDecimal )
				{
					// A BigDecimal is taken as hours, so 1.5 becomes 5400 seconds. intValue drops
					// any fraction of a second.
					java.math.BigDecimal tmp = ((java.math.BigDecimal) value).multiply(new java.math.BigDecimal(3600));
					Integer secondes = tmp.intValue();
					value = new CYLocalTime(secondes);
				}

				CYPackUtil.writeTimeValue(stream, (CYLocalTime) value);
				break;
			}

			// For type 10 the value is itself a structDef, and only its definition goes into the
			// stream.
			case 10 : {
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
		switch (_type)
		{
			case 127 : {
				// value is preceded by its own structDef
				CYStructDef structDef = CYStructDef.structDefFromStream(stream);
				// The value is read with whatever type the embedded structDef names.
				return structDef.readValueFromStream(stream);
			}
			case 128 : {
				return null;
			}
			case 2 : {
				return new Integer(CYPackUtil.readInt24(stream));
			}
			case 16 : {
				return new Integer(CYPackUtil.readUInt24(stream));
			}
			case 1 : {
				return new Integer(CYPackUtil.readInt(stream));
			}
			case 14 : {
				return new Integer(CYPackUtil.readByte(stream));
			}
			case 12 : {
				return new Integer(CYPackUtil.readInt8(stream));
			}
			case 13 : {
				return new Integer(CYPackUtil.readInt16(stream));
			}
			case 15 : {
				return new Integer(CYPackUtil.readUInt16(stream));
			}
			case 6 : {
				return CYPackUtil.readString(stream);
			}
			case 11 : {
				return CYPackUtil.readSmallString(stream);
			}
			case 7 : {
				return CYPackUtil.readBlob(stream);
			}
			case 17 : {
				return CYPackUtil.readBigBlob(stream);
			}
			case 5 : {
				return CYPackUtil.readTimestamp(stream);
			}
			case 3 : {
				return CYPackUtil.readDate(stream);
			}
			case 4 : {
				return CYPackUtil.readTime(stream);
			}
			case 10 : {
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
		// Dates and times are kept as text and timestamps as REAL. Any, no value, structDef and
		// both blob types fall to BLOB.
		switch (this._type)
		{
			case 11 :
			case 6 :
			case 3 :
			case 4 :
				{ return "TEXT COLLATE LOCALIZED"; }

			case 1 :
			case 12 :
			case 13 :
			case 2 :

			case 14 :
			case 15 :
			case 16 :
				{ return "INTEGER"; }

			case 5 :
				{ return "REAL"; }

			default :
				{ return "BLOB"; }
		}
	}

	@Override
	public Object readValueFromSqliteStatement(Cursor statement, int column)
	{
		// This check comes first so a SQL NULL comes back as null rather than 0 or an empty value.
		if (statement.isNull(column)) return null;

		switch (this._type)
		{
			case 1 :
			case 12 :
			case 13 :
			case 2 :
			case 14 :
			case 15 :
			case 16 :
				{ return statement.getInt(column); }

			case 11 :
			case 6 : {
				return statement.getString(column);
			}
			case 7 :
			case 17 : {
				return statement.getBlob(column);
			}

			case 3 : {
				// This reads back the text bound by writeValueToSqliteStatement. Date.valueOf
				// needs the yyyy-mm-dd form that java.sql.Date.toString produces.
				return java.sql.Date.valueOf(statement.getString(column));
			}

			case 4 : {
				return CYLocalTime.valueOf(statement.getString(column));
			}

			case 5 : {
				// stored as milliseconds
				return new java.sql.Timestamp(statement.getLong(column));
			}

			default :
			{
				return super.readValueFromSqliteStatement(statement, column);
			}
		}
	}
	
	@Override
	public void writeValueToSqliteStatement(Object value, SQLiteStatement statement,int column)
	{
		switch (this._type)
		{
			case 1 :
			case 12 :
			case 13 :
			case 2 :
			case 14 :
			case 15 :
			case 16 :
				// The value must be an Integer; other Number types are not converted here.
				if(value == null)
					statement.bindNull(column);
				else
					statement.bindLong(column, (Integer)value);
				break;
			case 11 :
			case 6 :
			case 3 :
			case 4 :
				if(value == null)
					statement.bindNull(column);
				else
					statement.bindString(column,value.toString());
				break;
			case 5 :
				if(value == null)
					statement.bindNull(column);
				else
				{
					// setNanos(0) changes the caller's Timestamp and drops the whole fractional
					// second, so the stored milliseconds are a multiple of 1000. For example,
					// 12:00:00.750 is stored as 12:00:00.000.
					Timestamp ts= (Timestamp) value;
					// clear nanos before storing the milliseconds
					ts.setNanos(0);
					statement.bindLong(column, ts.getTime());				
				}
				break;
			case 17 : 
			case 7 : 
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
		return new StringBuffer("CYStructDefGen").append("(")
			.append(new StringBuilder().append(_type).append("=").append(CYPackUtil.typeNameForCode(_type)).toString()).append(")").toString(); 
	}

	@Override
	public String htmlForValue(Object value)
	{
		// A null value gives an empty string for every type.
		if (value == null) { return ""; }
		String html = new String();

		switch (_type)
		{
			case 127 : {
				html = value.toString();
				break;
			}

			case 4 : {
				html = ((Time) value).toString();
				break;
			}

			case 3 : {
				html = ((java.sql.Date) value).toString();
				break;
			}

			case 7 :
			case 17 : {
				html = value.toString();
				break;
			}

			case 11 :
			case 6 : {
				html = (String) value;
				break;
			}

			case 1 :
			case 2 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
			case 16 : {
				html = ((Integer) value).toString();
				break;
			}

			case 5 : {
				html = ((Timestamp) value).toString();
				break;
			}
			case 10 : {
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
