/*
 * Serializes maps whose keys share one definition and whose values share another, delegating each
 * key and each value to those definitions. The definition is written as the map code followed by
 * the key and value definitions, and initWithStream and readFromStream read the two back in that
 * order. A map value is an unsigned-byte entry count followed by alternating key and value
 * encodings. A failing entry is rethrown as CYSyncException naming the entry and both definitions.
 */
package com.valnono.CYSync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CYStructDefMap extends CYStructDef
{
	private CYStructDef _keyType;
	private CYStructDef _valueType;

	/**
	 * Without explicit types, keys and values are both dynamic, so each is read with its own
	 * definition ahead of it.
	 */
	public CYStructDefMap()
	{
		super();
		this.setKeyType(new CYStructDefGen(TYPE_DYNAMIC));
		this.setValueType(new CYStructDefGen(TYPE_DYNAMIC));
	}

	public CYStructDefMap(CYStructDef keyType, CYStructDef valueType)
	{
		super();
		this.setKeyType(keyType);
		this.setValueType(valueType);
	}

	/**
	 * Each code is turned into a definition through CYStructDef.structDefForType.
	 */
	public CYStructDefMap(int keyType, int valueType)
	{
		super();
		this.setKeyType(CYStructDef.structDefForType(keyType));
		this.setValueType(CYStructDef.structDefForType(valueType));
	}

	@Override
	public CYStructDef initWithStream(InputStream stream)
	throws IOException
	{
		this.setKeyType(CYStructDef.structDefFromStream(stream));
		this.setValueType(CYStructDef.structDefFromStream(stream));
		return this;
	}

	@Override
	public CYStructDef readFromStream(InputStream stream)
	throws IOException
	{
		this.setKeyType(CYStructDef.structDefFromStream(stream));
		this.setValueType(CYStructDef.structDefFromStream(stream));
		return this;
	}

	@Override
	public void writeToStream(OutputStream stream)
	throws IOException
	{
		// 9 is the map type code
		CYPackUtil.writeUInt8Value(stream,CYStructDef.TYPE_MAP);
		_keyType.writeToStream(stream);
		_valueType.writeToStream(stream);
	}

	@Override
	public Object readValueFromStream(InputStream stream)
	throws IOException
	{
		// The count is one unsigned byte, so at most 255 entries. A duplicate key read later
		// replaces the earlier value in the HashMap, leaving fewer entries than the count.
		int listSize = CYPackUtil.readUInt8(stream);
		Map map = new HashMap(listSize);

		for (int i = 0; i < listSize; i++)
		{
			try
			{
				Object key = _keyType.readValueFromStream(stream);
				Object value = _valueType.readValueFromStream(stream);
				map.put(key,value);
			}
			catch (Exception e)
			{
				// The message includes the partial map read so far.
				throw new CYSyncException(
						new StringBuffer("CYStructDefMap readValueFromStream for item ").append(i).append(" key type: ").append(_keyType).append(" value type: ").append(_valueType).append("failed, value: ")
						.append(map).append(" exception:\n").toString(), e);
			}
		}

		return map;
	}

	@Override
	public void writeValueToStream(Object objMap, OutputStream stream)
	throws IOException
	{
		Map map = (Map) objMap;
		List keys = null;
		int dictionaryCount = 0;

		// A null map is written as a count of 0 with no entries after it.
		if (map != null)
		{
			// Keys are copied into a list once, so the index loop can pair each key with its value
			// through map.get.
			keys = new ArrayList(map.keySet());
			dictionaryCount = keys.size();
		}

		CYPackUtil.writeUInt8Value(stream,dictionaryCount);
		for (int i = 0; i < dictionaryCount; i++)
		{
			Object key = keys.get(i);
			Object value = map.get(key);
			try
			{
				_keyType.writeValueToStream(key,stream);
				_valueType.writeValueToStream(value,stream);
			}
			catch (Exception e)
			{
				throw new CYSyncException(
						new StringBuffer("CYStructDefMap writeValueToStream for entry {").append(key).append("=>").append(value).append("} of type {").append(_keyType).append("=>").append(_valueType)
						.append("} failed with exception:\n").toString(), e);
			}
		}
	}

	// setters
	public void setKeyType(CYStructDef keyType)
	{
		_keyType = keyType;
	}

	public void setValueType(CYStructDef valueType)
	{
		_valueType = valueType;
	}

	@Override
	public String toString()
	{
		return new StringBuffer("CYStructDefMap").append(" [").append("keyType=>" + _keyType + " ").append("valueType=>" + _valueType + " ")
				.append("]").toString();
	}

	@Override
	public String htmlForValue(Object objValue)
	{
		Map map = (Map) objValue;

		int num = map.size();
		StringBuffer html = new StringBuffer();
		html.append("<span style=\"font-size:14\">");
		html.append(""+num);
		html.append(" entries Map</span><br><table style=\"font-size:12\">");

		Iterator e = map.keySet().iterator();

		// entries are only added while the html stays under 1500 characters
		while (e.hasNext() && (html.length() < 1500))
		{
			// The size limit is checked before each row, so the result can exceed 1500 characters
			// by one whole row. A null value is printed as NULL.
			final Object keyStr = e.next();
			Object value = map.get(keyStr);
			if (value == null) { value = "NULL"; }
			final String valStr = value.toString();

			html.append("<tr><td valign=\"top\"><b>");
			html.append(""+keyStr);
			html.append("</b></td><td>");
			html.append(valStr);
			html.append("</td></tr>");
		}

		html.append("</table>");
		return html.toString();
	}
}
