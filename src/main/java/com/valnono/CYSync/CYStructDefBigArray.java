package com.valnono.CYSync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of CYStructDef for very large arrays.

 Arrays can be too big for array to manage (more than 255 items),
 so this object is like an array but with a uint16 for the number
 of elements at top): uint8 18, uint16 length, value objects greater 255
 */
public class CYStructDefBigArray extends CYStructDef {

	/**
	 * One structDef is used for every item. The default TYPE_DYNAMIC allows items of any type.
	 */
	private CYStructDef _valueType;

	public CYStructDefBigArray() {
		this.setValueType(new CYStructDefGen(TYPE_DYNAMIC));
	}

	public CYStructDefBigArray(CYStructDef valueType) {
		this.setValueType(valueType);
	}

	public CYStructDefBigArray(final int valueType) {
		CYStructDef type = CYStructDef.structDefForType(valueType);
		this.setValueType(type);
	}

	@Override
	public CYStructDef readFromStream(InputStream stream) throws IOException {
		CYStructDef structDef = CYStructDef.structDefFromStream(stream);
		return structDef;
	}

	@Override
	public CYStructDef initWithStream(InputStream stream) throws IOException{
		CYStructDef type = CYStructDef.structDefFromStream(stream);
		this.setValueType(type);
		return this;

	}
	/**
	 * Writes the big array type code followed by the value type definition.
	 * @param stream 
	 */
	@Override
	public void writeToStream(OutputStream stream) throws IOException{
		CYPackUtil.writeUInt8Value(stream, CYStructDef.TYPE_BIG_ARRAY);
		_valueType.writeToStream(stream);
	}
	/**
	 * Reads a array value represented by this array structDef from a stream. 
	 * An CYStructDefArray value is just a sequence of values for each of the items in the array
	 * where all items are the same type (the type defined by the set valueType in the structDef 
	 * of the array.
	 * @param stream that contains the array value data
	 * @return the value read from the stream , an array of objects

	 */
	@Override
	public Object readValueFromStream(InputStream stream) throws IOException{
		// The count is an unsigned 16-bit value, 0 to 65535. For example, 300 items fit here but
		// not in CYStructDefArray.
		int nitems = CYPackUtil.readUInt16(stream);
		List items = new ArrayList(nitems);
		int ix = 0;
		try {
			for (ix = 0; ix < nitems; ix++) {
				Object vitem = _valueType.readValueFromStream(stream);
				items.add(vitem);
			}

		} catch (Exception ex) {
			String msg = "CYStructDefBigArray readValueFromStream for item " + ix + " failed, value: " + items + " exception:\n";
			throw new CYSyncException(msg, ex);
		}
		return items;
	}

	@Override
	public void writeValueToStream(Object value, OutputStream stream) throws IOException{
		List items = (List) value;
		// A null list is written as zero items and reads back as an empty list, not as null.
		int nitems = (items != null) ? items.size() : 0;
		CYPackUtil.writeUInt16Value(stream, nitems);
		int ix = 0;
		try {
			for (ix = 0; ix < nitems; ix++) {
				Object titem = items.get(ix);
				_valueType.writeValueToStream(titem, stream);
			}
		} catch (Exception ex) {
			String msg = "CYStructDefBigArray writeValueToStream for entry " + items.get(ix);
			msg = msg + "of type " + _valueType + " failed with exception:\n";
			throw new CYSyncException(msg, ex);
		}
	}

	public void setValueType(CYStructDef valueType) {
		this._valueType = valueType;
	}

	@Override
	public String toString() {
		StringBuffer desc = new StringBuffer("CYStructDefBigArray [");
		desc.append("valueType=>" + _valueType);
		desc.append("]");
		return desc.toString();
	}

	@Override
	public String htmlForValue(Object value) {

		List items = (List) value;
		int size = items.size();
		StringBuffer buf = new StringBuffer();
		buf.append("<span style=\"font-size:14\">");
		buf.append("" + size);
		buf.append(" entries Array</span><br><table style=\"font-size:12\">");

		for (int ix = 0; ix < size; ix++) {
			// Rows are appended only while the HTML is under 1500 characters. The header still
			// shows the full count.
			if (buf.length() < 1500) {
				Object item = items.get(ix);
				String desc = item.toString();
				buf.append("<tr><td valign=\"top\"><b>");
				buf.append("" + ix);
				buf.append("</b></td><td>");
				buf.append(desc);
				buf.append("</td></tr>");
			}
		}
		buf.append("</table>");
		return buf.toString();
	}
}
