package com.valnono.CYSync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of CYStructDef for arrays.
 * 
 * Arrays in CYSync are untyped: item values in an array can be any legal value type.
 * However arrays contain ONE (1) structDef for all the values maintaned in the array
 * such structDef is called the structDef for the valueType of the array.
 * 
 * The structure definition for arrays is:
 * byte TYPE_ARRAY followed by the structure definition of the valueType.
 * 
 * The data representation for array values is:
 * uint8 number of items followed by the value data of each item.
 */
public class CYStructDefArray extends CYStructDef {
	/**
	 * One structDef is used for every item. The default TYPE_DYNAMIC allows items of any type.
	 */
	private CYStructDef _valueType;

	public CYStructDefArray() {
		this.setValueType(new CYStructDefGen(TYPE_DYNAMIC));
	}

	public CYStructDefArray(CYStructDef type) {
		this.setValueType(type);
	}

	public CYStructDefArray(int typeCode) {
		CYStructDef type = CYStructDef.structDefForType(typeCode);
		this.setValueType(type);
	}

	@Override
	public CYStructDef initWithStream(InputStream stream) {
		CYStructDef type = CYStructDef.structDefFromStream(stream);
		this.setValueType(type);
		return this;
	}

	@Override
	public CYStructDef readFromStream(InputStream stream) {
		CYStructDef structDef = CYStructDef.structDefFromStream(stream);
		return structDef;
	}

	@Override
	public void writeToStream(OutputStream stream) throws IOException{
		// The type byte comes first, then the nested definition, in the order structDefFromStream
		// reads them back.
		CYPackUtil.writeUInt8Value(stream, CYStructDef.TYPE_ARRAY);
		_valueType.writeToStream(stream);
	}
	/**
	 * Reads a array value represented by this array structDef from a stream. 
	 * An CYStructDefArray value is just a sequence of values for each of the items in the array
	 * where all items are the same type (the type defined by the set valueType in the structDef 
	 * of the array.
	 * @param stream that contains the array value data
	 * @return the value read from the stream
	 */
	@Override
	public Object readValueFromStream(InputStream stream) throws IOException {
		// The count is one unsigned byte, 0 to 255. On failure the message holds the failing index
		// and the items read so far.
		int nitems = CYPackUtil.readUInt8(stream);
		List items = new ArrayList(nitems);
		int ix = 0;
		try {
			for (ix = 0; ix < nitems; ix++) {
				Object vitem = _valueType.readValueFromStream(stream);
				items.add(vitem);
			}
			return items;

		} catch (Exception ex) {
			String msg = "CYStructDefArray readValueFromStream for item " + ix + " failed, value: " + items + " exception:\n";
			throw new CYSyncException(msg, ex);
		}
	}

	/**
	 * Writes a array value represented by this structDef to a stream.
	 *
	 * @param value to encode as a array in the stream
	 * @param stream that will receive the value data
	 */
	@Override
	public void writeValueToStream(Object value, OutputStream stream) throws IOException {
		List items = (List) value;
		// A null list is written as zero items and reads back as an empty list, not as null.
		int nitems = (items != null) ? items.size() : 0;
		// A list of more than 255 items does not fit this one-byte count, so writeUInt8Value
		// refuses it; such a list belongs in CYStructDefBigArray.
		CYPackUtil.writeUInt8Value(stream, nitems);
		int ix = 0;
		try {
			for (ix = 0; ix < nitems; ix++) {
				Object titem = items.get(ix);
				_valueType.writeValueToStream(titem, stream);
			}
		} catch (Exception ex) {
			String msg = " CYStructDefArray writeValueToStream for entry " + items.get(ix);
			msg = msg + "of type " + _valueType + " failed with exception:\n";
			throw new CYSyncException(msg, ex);
		}
	}

	public void setValueType(CYStructDef valueType) {
		this._valueType = valueType;
	}

	@Override
	public String toString() {
		StringBuffer desc = new StringBuffer("CYStructDefArray [");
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
			// Rows are appended only while the HTML is under 1500 characters. Later items are
			// skipped, but the header still shows the full count. The last row appended may push
			// the length past 1500.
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
