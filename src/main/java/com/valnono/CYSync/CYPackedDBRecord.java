package com.valnono.CYSync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Record that writes itself and its position to a stream.
 * Extended classes implement the writing of the record itself.
 */
public abstract class CYPackedDBRecord
{
	private int _rowIndex;
	private int _recordOffset;
	private int _recordIndex;
	
	public byte[] toBytes() throws IOException {
		// Collects whatever writeToStream writes into a fresh array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeToStream(baos);
		return baos.toByteArray();
	}
	
	/**
	 * Fills the fields rowIndex, recordOffset and recordIndex in order to know where the record is indexed
	 * 
	 * @param rowIndex
	 * @param recordOffset
	 * @param recordIndex
	 */
	
	public void setRecordPosition(int rowIndex,int recordOffset, int recordIndex)
	{
		// Until this is called all three stay 0, and the position and index writers send zeros.
		_rowIndex = rowIndex;
		_recordOffset = recordOffset;
		_recordIndex = recordIndex;
	}
	
	/** Writes the record into a stream */
	public abstract void writeToStream(OutputStream out) throws IOException;
	
	/** Writes the position of the record into the stream: the row index byte followed by the record offset */
	public void writePositionToStream(OutputStream out) throws IOException
	{
		// write(int) keeps only the low 8 bits, so a row index of 256 is sent as 0. With the
		// offset the position is 3 bytes.
		out.write(_rowIndex);
		CYPackUtil.writeUInt16Value(out,_recordOffset);
	}

	public void writeIndexToStream(OutputStream out) throws IOException
	{
		// The index goes out as two big-endian bytes.
		CYPackUtil.writeUInt16Value(out,_recordIndex);
	}

}
