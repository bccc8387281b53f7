/*
 * Describes a record as an ordered list of named columns, each with its own definition. It moves
 * record values between binary streams, JDBC result sets, Android SQLite statements and cursors,
 * and HTML. Two parallel lists hold the name and the definition of each column at the same index,
 * and every value path walks them in index order, so column order is also wire order and parameter
 * order. The definition is serialized as the record code, a column count, then a name and a
 * definition per column. Record values carry no count and rely on the reader having the same
 * definition.
 */
package com.valnono.CYSync;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CYStructDefRecord extends CYStructDef implements java.lang.Cloneable
{
	
	/**
	 * Kept the same length as _columnTypes; addColumn and deleteLastColumn always change both
	 * lists together.
	 */
	private List _columnNames = new ArrayList();
	private List _columnTypes = new ArrayList();
	
	/**
	 * Defaults to CYRecord and is only stored and returned here. The name field below is the table
	 * name used by createTableSQL and insertSql.
	 */
	public Class recordClass = CYRecord.class;
	String name;

	public CYStructDefRecord()
	{
		super();
	}

	/**
	 * Builds a single column whose name is empty.
	 */
	public CYStructDefRecord(CYStructDef structDef)
	{
		super();
		this.addColumn("",structDef);
	}

	public CYStructDefRecord(String columnName, CYStructDef structDef)
	{
		super();
		this.addColumn(columnName,structDef);
	}

	/** LOAD STRUCTDEF FROM STREAM **/
	@Override
	public CYStructDef readFromStream(InputStream stream) throws IOException {
		// Appends the columns it reads to any already present, whereas initWithStream starts from
		// fresh lists.
		int numColumns = CYPackUtil.readUInt8(stream);
	
		for (int i = 0; i < numColumns; i++)
		{
			String columnName = CYPackUtil.readSmallString(stream);
			_columnNames.add(columnName);
			CYStructDef structDef = CYStructDef.structDefFromStream(stream);
			_columnTypes.add(structDef);
		}
	
		return this;
	}

	@Override
	public CYStructDef initWithStream(InputStream stream) throws IOException {
		int numColumns = CYPackUtil.readUInt8(stream);
		_columnNames = new ArrayList(numColumns);
		_columnTypes = new ArrayList(numColumns);
	
		for (int i = 0; i < numColumns; i++)
		{
			String columnName = CYPackUtil.readSmallString(stream);
			_columnNames.add(columnName);
			CYStructDef structDef = CYStructDef.structDefFromStream(stream);
			_columnTypes.add(structDef);
		}
	
		return this;
	}

	/** SAVE STRUCTDEF TO STREAM **/
	@Override
	public void writeToStream(OutputStream stream) throws IOException {

		// 50 is the record type code
		CYPackUtil.writeUInt8Value(stream,CYStructDef.TYPE_RECORD);
	
		int numColumns = _columnNames.size();
		CYPackUtil.writeUInt8Value(stream,numColumns);
	
		for (int i = 0; i < numColumns; i++)
		{
			String columnName = (String) _columnNames.get(i);
			// A null name is written as an empty string, so the small-string writer always gets a
			// String.
			if (columnName == null)
			{
				columnName = "";
			}
			CYPackUtil.writeSmallStringValue(stream,columnName);
			CYStructDef columnType = (CYStructDef) _columnTypes.get(i);
			columnType.writeToStream(stream);
		}
	}

	@Override
	public Object readValueFromStream(InputStream stream) throws IOException {
	
		// Reads one value per column with no count in the stream, so the reader's definition must
		// match the writer's column for column.
		CYRecord record = new CYRecord(this);
	
		int numberOfColumns = this._columnNames.size();
	
		for (int i = 0; i < numberOfColumns; i++)
		{
			CYStructDef structDef = (CYStructDef) this._columnTypes.get(i);
			try
			{
				Object object = structDef.readValueFromStream(stream);
				record.put(i,object);
			}
			catch (Exception e)
			{
				throw new CYSyncException(
						new StringBuffer("CYStructDefRecord readValueFromStream for column ").append(i).append("-").append(_columnNames.get(i)).append(" of type ").append(structDef).append(" failed, value: ")
						.append(record).append(" exception:\n").toString(), e);
			}
		}
	
		return record;
	}

	@Override
	public void writeValueToStream(Object objRecord, OutputStream stream) throws IOException {
		CYRecord record = (CYRecord) objRecord;
		int numberOfColumns = this._columnNames.size();
	
		for (int i = 0; i < numberOfColumns; i++)
		{
			CYStructDef structDef = (CYStructDef) this._columnTypes.get(i);
			try
			{
				// Each column's definition handles a null value in its own way; for example, a
				// null integer is written as 0.
				structDef.writeValueToStream(record.get(i),stream);
			}
			catch (Exception e)
			{
				throw new CYSyncException(
						new StringBuffer("CYStructDefRecord writeValueToStream for column ").append(i).append("-").append(_columnNames.get(i)).append(" of type ").append(structDef).append(" value ")
						.append(record).append(" failed with exception:\n").toString(), e);
			}
		}
	}

	/** STRUCTDEF CONSTRUCTION **/
	public void addColumn(String columnName, CYStructDef columnType)
	{
		_columnNames.add(columnName);
		_columnTypes.add(columnType);
	}

	/**
	 * On a definition with no columns, remove(-1) throws IndexOutOfBoundsException.
	 */
	public void deleteLastColumn()
	{
		_columnNames.remove(_columnNames.size() - 1);
		_columnTypes.remove(_columnTypes.size() - 1);
	}

	/** ACCESSORS **/
	public int numberOfColumns()
	{
		return _columnNames.size();
	}

	// find the index from the column Name
	public int indexOfColumn(String columnName)
	{
		// Unlike isColumnNameExist, a missing name throws IllegalArgumentException listing the
		// known columns.
		int index = _columnNames.indexOf(columnName);
		if (index == -1)
			throw new IllegalArgumentException(new StringBuffer("CYStructDefRecord indexOfColumn cannot find column ").append(columnName).append(" in ").append(_columnNames).append(".").toString());
		return index;
	}

	// find the name for the column index
	public String nameOfColumn(int index)
	{
		return (String) _columnNames.get(index);
	}

	public CYStructDef typeForColumn(String columnName)
	{
		return this.typeForColumn(this.indexOfColumn(columnName));
	}

	public CYStructDef typeForColumn(int index)
	{
		return (CYStructDef) _columnTypes.get(index);
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer("CYStructDefRecord {");
		for (int column = 0; column < numberOfColumns(); column++)
		{
			buf.append(
				new StringBuffer().append(nameOfColumn(column)).append("=>").append(
				typeForColumn(column)).append(" ").toString());
		}
		
		buf.append("}");
		return buf.toString();
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		// The lists are copied, so columns added to or removed from the clone leave this
		// definition unchanged, but the column definitions inside both lists are shared.
		CYStructDefRecord newStruct = (CYStructDefRecord) super.clone();
		newStruct._columnNames = new ArrayList(this._columnNames);
		newStruct._columnTypes = new ArrayList(this._columnTypes);
		return newStruct;
	}

	/*
	 * Create a record for a result set Assume that the result columns are the same as the record columns
	 */
	public CYRecord recordWithResultSet(ResultSet rs) throws SQLException
	{
		// Reads the current row by column name. Blob columns are read through getBytes and other
		// simple types through getObject. Nested records are read from the same row, and array
		// columns become empty lists. For any other definition put is not called for that column.
		CYRecord record = new CYRecord(this);
		int c = numberOfColumns();
		for( int i = 0; i < c; i++ )
		{
			CYStructDef def = typeForColumn(i);
			if( def instanceof CYStructDefGen ){
				if( ((CYStructDefGen)def).isSqlBlob() )
					record.put(i, rs.getBytes(nameOfColumn(i)));
				else
					record.put(i, rs.getObject(nameOfColumn(i)));
			}
			else
			{
				if( def instanceof CYStructDefRecord )
					record.put(i, ((CYStructDefRecord)typeForColumn(i)).recordWithResultSet(rs));
				else
					if( def instanceof CYStructDefArray || def instanceof CYStructDefBigArray )
						record.put(i, new ArrayList());
			}
		}
		return record;
	}
	
	

	public CYBigList bigListWithResultSet(ResultSet rs)
	{
		try{
			CYBigList bigList = new CYBigList(this);
			// Consumes the result set to its end, adding one record per row. Any exception,
			// SQLException included, is rethrown as CYSyncException.
			while( rs.next() ){
				bigList.add(recordWithResultSet(rs));
			}
			return bigList;
		}
		catch(Exception ex){
			throw new CYSyncException(" CYStructDefRecord bigListWithResultSet\n",ex);
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public Class getRecordClass()
	{
		return recordClass;
	}

	public void setRecordClass(Class recordClass)
	{
		this.recordClass = recordClass;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValuesInStmt(
			SQLiteStatement stmt, CYRecord rec) 
	{	
		// The record must carry this very instance, compared by reference. An equal but distinct
		// definition still prints both definitions and throws RuntimeException.
		if(rec.recordStructDef() != this)
		{
			System.out.println(" received structDef: " + rec.recordStructDef().hashCode() + " this structdef " + this.hashCode());
			System.out.println(" received structDef: " + rec.recordStructDef() + " this structdef " + this);
			throw new RuntimeException(" received structDef: " + rec.recordStructDef() + " this structdef " + this);
		}	
		// Values from rec.toArray are bound in column order, each by its own column's definition.
		int i = 0;
		// statement parameters are 1-based
		for(List l = rec.toArray();
			i < _columnTypes.size(); 
			( (CYStructDef)_columnTypes.get(i)  ).writeValueToSqliteStatement(l.get(i), stmt, i+1), i++);
	}
	
	public String createTableSQL()
	{
		return createTableSQLWithTableName(name);
	}
	
	/**
	 * Needs at least one column, since the first column is appended before the loop. Columns a
	 * (INT) and b (STRING) in table t give CREATE TABLE IF NOT EXISTS t (a INTEGER,b TEXT COLLATE
	 * LOCALIZED).
	 */
	public String createTableSQLWithTableName(String tableName)
	{
		StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		
		builder.append(tableName);
		builder.append(" (");
		builder.append(_columnNames.get(0));
		builder.append(" ");
		builder.append(((CYStructDef)_columnTypes.get(0)).sqliteTypeName());
		for(int i = 1; i < _columnNames.size(); i++)
		{
			builder.append(",");
			builder.append(_columnNames.get(i));
			builder.append(" ");
			builder.append(((CYStructDef)_columnTypes.get(i)).sqliteTypeName());
		}
		builder.append(")");
		
		return builder.toString();
	}
	
	/**
	 * Returns an empty string when there are no columns. Otherwise the names are joined by commas
	 * without spaces, and insertSqlWithTableName places the result in its column list.
	 */
	public String columnNamesSql()
	{
		StringBuilder builder = new StringBuilder();
		if(_columnNames.size() > 0)
		{
			builder.append(_columnNames.get(0));
			for(int i = 1; i < _columnNames.size(); i++)
			{
				builder.append(",");
				builder.append(_columnNames.get(i));
			}
		}
		return builder.toString();
	}
	
	public String insertSql()
	{
		return insertSqlWithTableName(name);
	}

	/*
	 * Build a INSERT OR REPLACE sql string for a recordStructDef
	 */
	public String insertSqlWithTableName(String tableName)
	{
		StringBuilder builder = new StringBuilder("INSERT OR REPLACE INTO ");
		
		builder.append(tableName);
		builder.append(" (");
		
		builder.append(columnNamesSql());
		
		builder.append(") VALUES (");
		
		builder.append("?");
		// Adds one ", ?" per column after the first: for three columns i runs 3 then 2, giving
		// VALUES (?, ?, ?).
		for(int i = _columnNames.size(); i > 1; i--,builder.append(", ?"));
		
		builder.append(")");
		
		return builder.toString();
	}
	
	public boolean isColumnNameExist(String name)
	{
		return _columnNames.indexOf(name) != -1;
	}

	/*
	 * get a CYRecord from the current row of a cursor
	 * assume that structDef is equal to the cursor content
	 * the cursor has to be currently on the right position, it is not moved
	 */
	public CYRecord recordFromStatement(Cursor statement) 
	{	
		try {
			ArrayList array = new ArrayList();
			int i = 0;
			// Cursor columns are 0-based, so definition column i reads cursor column i; the
			// cursor's column order must match this definition.
			for(Iterator iter = _columnTypes.iterator(); iter.hasNext(); array.add( ((CYStructDef)iter.next()).readValueFromSqliteStatement(statement, i)), i++);
			return CYRecord.recordWithStructDef(this, array);
	    } catch (Exception ex) {
	        throw new CYSyncException(" CYStructDefRecord recordFromStatement ",ex);
	    }
	}

	public String getColumnName(int index)
	{
		return _columnNames.get(index).toString();
	}

	// diagnose helpers
	public String htmlForValue(Object objValue)
	{
		StringBuffer html = new StringBuffer("<span style=\"font-size:14\">Record ");
		CYRecord record = (CYRecord) objValue;
		// Column names and definitions come from the record's own definition, not from this one.
		// Null columns are left out of the table.
		html.append(record.recordStructDef().getName());
		html.append("</span><br><table style=\"font-size:12;\">");
	
		int count = record.recordStructDef().numberOfColumns();
	
		for (int j = 0; j < count; j++)
		{
			Object objCol = record.get(j);
	
			if (objCol != null)
			{
				CYStructDef fld = (CYStructDef) record.recordStructDef()._columnTypes.get(j);
				html.append("<tr><td valign=\"top\"><b>");
				html.append(record.recordStructDef().getColumnName(j));
				html.append("</b></td><td>");
				html.append(fld.htmlForValue(objCol));
				html.append("</td></tr>");
			}
		}
	
		html.append("</table>");
		return html.toString();
	}

}
