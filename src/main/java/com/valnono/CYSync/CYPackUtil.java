package com.valnono.CYSync;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Builds objects byte representation for the sync protocol and the database. Utility class for reading
 * from and writing to byte streams.<br>
 * Typed values are prefixed with a type marker; a marker with its highest bit set denotes a null value.
 */

public class CYPackUtil
{
	/** Value type 0 is not used */
	public static final int TYPE_INT 			= 0x01;
	public static final int TYPE_UID 			= 0x02;
	public static final int TYPE_DATE 			= 0x03;
	public static final int TYPE_TIME			= 0x04;
	public static final int TYPE_TIMESTAMP		= 0x05;
	public static final int TYPE_STRING			= 0x06;
	public static final int TYPE_BLOB			= 0x07;
	public static final int TYPE_ARRAY			= 0x08;
	public static final int TYPE_MAP			= 0x09;
	public static final int TYPE_STRUCT_DEF		= 0x0A;
	public static final int TYPE_SMALL_STRING	= 0x0B;
	public static final int TYPE_INT8			= 0x0C;
	public static final int TYPE_INT16			= 0x0D;
	public static final int TYPE_UINT8			= 0x0E;
	public static final int TYPE_UINT16			= 0x0F;
	public static final int TYPE_UINT24			= 0x10;
	public static final int TYPE_BIG_BLOB		= 0x11;
	public static final int TYPE_BIG_ARRAY		= 0x12;
	
	public static final int TYPE_RECORD			= 0x32;	// record preceded by its structure definition
	
	public static final int TYPE_DYNAMIC		= 0x7F;	// entries of dynamic type in arrays and maps
	/**
	 * OR'ed onto a type code to mark a null value with no payload after it, e.g.
	 * TYPE_STRING|TYPE_NULL is 0x86. On its own it is a bare null.
	 */
	public static final int TYPE_NULL			= 0x80;
	
	/**
	 * Indexed by type code, so entry 0 is the unused code 0. Codes past the end are answered by
	 * typeNameForCode.
	 */
	public static final String[]TYPE_NAMES = {"NA", "int", "uid(int24)","date","time","timestamp","string","blob","array","map","structure def","small string","int8","int16","uint8","uint16","uint24","big blob"};
	

	public CYPackUtil()
	{
		super();
	}
	
	/**
	 * Creates an object from a stream assuming that the lowest 7 bits of it are indicating the type and
	 * its highest bit states that the value is null. Useful to avoid one short array for reading maps
	 * and arrays with dynamic type.
	 * @param in
	 * @param firstValue
	 * @return	an object of type depending on the firstValue, if NULL value then this method returns null.
	 * @throws IOException
	 * @throws IllegalArgumentException if the type is unknown
	 */
	
	public static Object readObjectFromStream(InputStream in, int firstValue)
		throws IOException
	{
		Object result = null;
		
		int type	= firstValue;
	
		// 255 is the end of stream as readObjectFromStream(in) reads it, not a null marker.
		if ((firstValue&TYPE_NULL)!=0 && firstValue!=0xFF)
		{
			type = TYPE_NULL;
		}
		
		switch (type)
		{
			case TYPE_INT:
				result = new Integer(readInt(in));
				break;
				
			case TYPE_BIG_BLOB:
				result = readBigBlob(in);
				break;
				
			case TYPE_INT8:
				result = new Integer(readInt8(in));
				break;

			case TYPE_INT16:
				result = new Integer(readInt16(in));
				break;

			case TYPE_UINT8:
				result = new Integer(readUInt8(in));
				break;
				
			case TYPE_UINT16:
				result = new Integer(readUInt16(in));
				break;
			
			case TYPE_UINT24:
			case TYPE_UID:
				result = new Integer(readUInt24(in));
				break;

			case TYPE_DATE:
				result = readDate(in);
				break;

			case TYPE_TIME:
				result = readTime(in);
				break;

			case TYPE_TIMESTAMP:
				result = readTimestamp(in);
				break;

			case TYPE_STRING:
				result = readString(in);
				break;

			case TYPE_BLOB:
				result = readBlob(in);
				break;

			case TYPE_ARRAY:
				result = readArray(in);
				break;
				
			case TYPE_MAP:
				result = readMap(in);
				break;

			case TYPE_STRUCT_DEF:
				result = readStructDef(in);
				break;

			case TYPE_RECORD:
				result = readRecord(in);
				break;
				
			case TYPE_BIG_ARRAY:
				result = readBigArray(in);
				break;
				
			// A bare 0x80 marker yields null and reads no further bytes.
			case TYPE_NULL:
				result = null;
				break;
				
			default:
				throw new IllegalArgumentException("CYPackUtil readObjectFromStream for an unknow or unsupported type "+type+"("+typeNameForCode(type)+").");
		}
	
		return result;
	}
	
	/**
	 * Creates an object from a stream having its type in the first byte. Some complex types may
	 * be nested so the stream may contain several types markers.
	 * @param in
	 * @return	an object of type depending on the firstValue, if NULL value then this method returns null.
	 * @throws IOException
	 * @throws IllegalArgumentException if the type is unknown
	 */
	public static Object readObjectFromStream(InputStream in)
		throws IOException
	{
		// At end of stream read() gives -1, which is masked to 255. That matches no case and ends
		// in IllegalArgumentException.
		Object result = readObjectFromStream(in, in.read()&0xFF);
	
		return result;
	}
	
	/**
	 * Writes an object to a stream using the most appropriate type marker. Objects of a type
	 * that cannot be written by CYPackUtil are refused with IllegalArgumentException.
	 * @param out
	 * @param object
	 * @throws IOException
	 */

	public static void writeObject(OutputStream out, Object object)
		throws IOException
	{
		// A null of unknown type goes out as the bare TYPE_NULL marker.
		if (object==null)
		{
			writeUInt8Value(out, TYPE_NULL);
		}
		else
		{
			
			// Only Integer among numbers has a branch. Long, Short and other Number types fall
			// through all the branches and are refused at the end.
			if (object instanceof Integer)
				{
					writeInt(out, (Integer)object);
				}
				else if (object instanceof String)
				{
					writeString(out, (String)object);
				}
				else if (object instanceof byte[])
				{
					// A byte[] always goes out as a big blob with a 4-byte length, never as the
					// 2-byte-length blob.
					writeBigBlob(out, (byte[])object);
				}
				else if (object instanceof CYList)
				{
					((CYList)object).writeToStream(out);
				}
				else if (object instanceof List)
				{
					// Any other List goes out as a big array with dynamic entries.
					writeBigArray(out, (List<Object>)object);
				}
				else if (object instanceof CYMap)
				{
					((CYMap)object).writeToStream(out);
				}
				else if (object instanceof Map)
				{
					// Maps go out with a one-byte entry count, so writeMapValue enforces its size
					// limit here.
					writeMap(out, (Map)object);
				}
				else if (object instanceof Date)
				{
					writeDate(out, (Date)object);
				}
				else if (object instanceof CYLocalTime)
				{
					writeTime(out, (CYLocalTime)object);
				}
				else if (object instanceof Timestamp)
				{
					writeTimestamp(out, (Timestamp)object);
				}
				else if (object instanceof CYRecord)
				{
					writeRecord(out, (CYRecord)object);
				}
				else if (object instanceof CYStructDef)
				{
					writeStructDef(out, (CYStructDef)object);
				}
				else
				{
					throw new IllegalArgumentException("CYPackUtil writeObject cannot write a "+object.getClass().getName()+".");
				}
		}
	}
	
		public static int readInt32(InputStream in)
			throws IOException
		{
			return readInt(in);
		}
		
		public static int readInt(InputStream in)
			throws IOException
		{
			byte[] data = CYUtil.readBytesFromStream(4, in);
			
			// Big-endian, most significant byte first. Bytes 00 00 01 02 give 258. FF FF FF FF
			// gives -1, because the top byte shifted by 24 lands in the sign bit.
			return ((((data[0])&0xFF)<<24) + (((data[1])&0xFF)<<16) + (((data[2])&0xFF)<<8) + (((data[3])&0xFF)));
		}

		public static void writeInt32Value(OutputStream out, int value)
			throws IOException
		{
			writeIntValue(out, value);
		}

		public static void writeIntValue(OutputStream out, int value)
			throws IOException
		{
			if (value<Integer.MIN_VALUE || value>Integer.MAX_VALUE)
			{
				throw new IllegalArgumentException("CYPackUtil writeInt cannot write an integer outside the range "+Integer.MIN_VALUE+" to "+Integer.MAX_VALUE+" ("+value+").");
			}
			
			// Most significant byte first, matching readInt: 258 is written as 00 00 01 02.
			out.write((byte)((value>>24)&0xFF));
			out.write((byte)((value>>16)&0xFF));
			out.write((byte)((value>>8)&0xFF));
			out.write((byte)(value&0xFF));
		}

		public static void writeUIntValue(OutputStream out, int value)
			throws IOException
		{
			if (value<0)
			{
				throw new IllegalArgumentException("CYPackUtil writeUInt cannot write a negative integer ("+value+").");
			}
			
			// Same byte layout as writeIntValue; only negative input is refused.
			out.write((byte)((value>>24)&0xFF));
			out.write((byte)((value>>16)&0xFF));
			out.write((byte)((value>>8)&0xFF));
			out.write((byte)(value&0xFF));
		}

		public static void writeInt32(OutputStream out, Number value)
			throws IOException
		{
			writeInt(out, value);
		}
		
		public static void writeInt(OutputStream out, Number value)
			throws IOException
		{
			if (value==null)
			{
				// The null form is the type code with the high bit set (0x81) and no 4 value
				// bytes.
				writeUInt8Value(out, TYPE_INT|TYPE_NULL);
			}
			else
			{
				writeUInt8Value(out, TYPE_INT);
				writeIntValue(out, value.intValue());
			}
		}
		
		public static int readInt24(InputStream in)
			throws IOException
		{
			byte[] data = CYUtil.readBytesFromStream(3, in);
			
			// The first byte is left unmasked, so it sign-extends: FF FF FE reads as -2.
			return ((data[0]<<16) + ((data[1]&0xFF)<<8) + (data[2]&0xFF));
		}
		
		public static int readUInt24(InputStream in)
			throws IOException
		{
			byte[] data = CYUtil.readBytesFromStream(3, in);
			
			// All three bytes are masked, so FF FF FE reads as 16777214.
			return ((((data[0])&0xFF)<<16) + ((data[1]&0xFF)<<8) + (data[2]&0xFF));
		}
		
		public static void writeInt24Value(OutputStream out, int value)
			throws IOException
		{
			// This is the range of a 3-byte two's complement value.
			if (value<-8388608 || value>8388607)
			{
				throw new IllegalArgumentException("CYPackUtil writeInt24 cannot write an integer outside the range -8388608 to 8388607 ("+value+").");
			}
			
			// Only the low 24 bits are sent, so -2 becomes FF FF FE.
			out.write((byte)((value>>16)&0xFF));
			out.write((byte)((value>>8)&0xFF));
			out.write((byte)(value&0xFF));
		}

		public static void writeUInt24Value(OutputStream out, int value)
			throws IOException
		{
			if (value<0 || value>16777215)
			{
				throw new IllegalArgumentException("CYPackUtil writeUInt24 cannot write a negative or >16777215 integer ("+value+").");
			}
			
			out.write((byte)((value>>16)&0xFF));
			out.write((byte)((value>>8)&0xFF));
			out.write((byte)(value&0xFF));
		}

		public static void writeInt24(OutputStream out, Number value)
			throws IOException
		{
			if (value==null)
			{
				// Signed 24-bit values go out under the TYPE_UID marker.
				writeUInt8Value(out, TYPE_UID|TYPE_NULL);
			}
			else
			{
				writeUInt8Value(out, TYPE_UID);
				writeInt24Value(out, value.intValue());
			}
		}
		
		public static void writeUInt24(OutputStream out, Number value)
			throws IOException
		{
			if (value==null)
			{
				writeUInt8Value(out, TYPE_UINT24|TYPE_NULL);
			}
			else
			{
				writeUInt8Value(out, TYPE_UINT24);
				writeUInt24Value(out, value.intValue());
			}
		}
		
		public static int readInt16(InputStream in)
			throws IOException
		{
			byte[] data = CYUtil.readBytesFromStream(2, in);
			
			// The first byte sign-extends, so FF FE gives -2. readUInt16 reads the same bytes as
			// 65534.
			return ((data[0]<<8) + (data[1]&0xFF));
		}
		
		public static int readUInt16(InputStream in)
			throws IOException
		{
			byte[] data = CYUtil.readBytesFromStream(2, in);
			
			return (((data[0]&0xFF)<<8) + (data[1]&0xFF));
		}
		
		public static void writeInt16Value(OutputStream out, int value)
			throws IOException
		{
			if (value<-32768 || value>32767)
			{
				throw new IllegalArgumentException("CYPackUtil writeInt16 cannot write an integer outside the range -32768 to 32767 ("+value+").");
			}
			
			out.write((byte)((value>>8)&0xFF));
			out.write((byte)(value&0xFF));
		}

		public static void writeUInt16Value(OutputStream out, int value)
			throws IOException
		{
			if (value<0 || value>65535)
			{
				throw new IllegalArgumentException("CYPackUtil writeUInt16 cannot write a negative or >65535 integer ("+value+").");
			}
			
			out.write((byte)((value>>8)&0xFF));
			out.write((byte)(value&0xFF));
		}

		public static void writeInt16(OutputStream out, Number value)
			throws IOException
		{
			if (value==null)
			{
				writeUInt8Value(out, TYPE_INT16|TYPE_NULL);
			}
			else
			{
				writeUInt8Value(out, TYPE_INT16);
				writeInt16Value(out, value.intValue());
			}
		}
		
		public static void writeUInt16(OutputStream out, Number value)
			throws IOException
		{
			if (value==null)
			{
				writeUInt8Value(out, TYPE_UINT16|TYPE_NULL);
			}
			else
			{
				writeUInt8Value(out, TYPE_UINT16);
				writeUInt16Value(out, value.intValue());
			}
		}
	
	public static int readByte(InputStream in)
		throws IOException
	{
		// The mask also turns end of stream (-1) into 255, so a short stream goes unnoticed here.
		return in.read()&0xFF;
	}
	
	public static int readInt8(InputStream in)
		throws IOException
	{
		// Signed, as writeInt8Value writes it: 0xFF gives -1, as does the end of stream.
		return (byte)in.read();
	}

	public static int readUInt8(InputStream in)
		throws IOException
	{
		// As in readByte, end of stream comes back as 255.
		return in.read()&0xFF;
	}

	public static void writeInt8Value(OutputStream out, int value)
		throws IOException
	{
		if (value<-128 || value>127)
		{
			throw new IllegalArgumentException("CYPackUtil writeInt8 cannot write an integer outside the range -128 to 127 ("+value+").");
		}
		
		// Two's complement low byte, so -1 is sent as 0xFF.
		out.write((byte)(value&0xFF));
	}

	public static void writeUInt8Value(OutputStream out, int value)
		throws IOException
	{
		if (value<0 || value>255)
		{
			throw new IllegalArgumentException("CYPackUtil writeUInt8 cannot write a negative or >255 integer ("+value+").");
		}
		out.write((byte)(value&0xFF));
	}

	public static void writeInt8(OutputStream out, Number value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_INT8|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_INT8);
			writeInt8Value(out, value.intValue());
		}
	}
	
	public static void writeUInt8(OutputStream out, Number value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_UINT8|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_UINT8);
			writeUInt8Value(out, value.intValue());
		}
	}
	
	
	
	// blob is sent with its length as unsigned short
	public static byte[] readBlob(InputStream in)
		throws IOException
	{
		// Read the value
		return CYUtil.readBytesFromStream(readUInt16(in), in);
	}
	
	public static void writeBlob(OutputStream out, byte[] value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_BLOB|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_BLOB);
			writeBlobValue(out, value);
		}
	}

	
	public static void writeBlobValue(OutputStream out, byte[] value)
		throws IOException
	{
		if (value==null)
		{
			throw new IllegalArgumentException("CYPackUtil writeBlobValue cannot write null.");
		}
		if (value.length>65535)
		{
			throw new IllegalArgumentException("CYPackUtil writeBlobValue cannot write a "+value.length+" bytes blob (max 65535).");
		}
		// Send the length
		writeUInt16Value(out, value.length);
		// Send the data
		out.write(value);
	}
	
	// bigBlob is max 2G-1 bytes
	public static byte[] readBigBlob(InputStream in)
		throws IOException
	{
		// The length is a signed 32-bit value. Anything with the top bit set reads as negative and
		// is refused before any allocation.
		int length = readInt32(in);
		if (length<0)
		{
			throw new IOException("CYPackUtil readBigBlob cannot read a blob of negative length ("+length+").");
		}
		// Read the value
		return readBytesInChunks(length, in);
	}
	
	// Reads length bytes, growing the buffer only as data actually arrives
	private static byte[] readBytesInChunks(int length, InputStream in)
		throws IOException
	{
		// Reads go through a fixed 8192-byte buffer. A length of 20000 arrives in reads of up to
		// 8192, 8192 and 3616 bytes.
		byte[] chunk = new byte[8192];
		// The initial capacity is capped at one chunk, so a large declared length does not reserve
		// memory before the bytes actually arrive.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining>0)
		{
			// read may return fewer bytes than asked for, so the loop runs until remaining reaches
			// 0.
			int count = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (count<0)
			{
				// A stream that ends early fails here instead of returning a shorter array.
				throw new EOFException("CYPackUtil readBigBlob reached the end of the stream with "+remaining+" bytes missing.");
			}
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		// A length of 0 skips the loop and returns an empty array.
		return buffer.toByteArray();
	}
	
	public static void writeBigBlob(OutputStream out, byte[] value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_BIG_BLOB|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_BIG_BLOB);
			writeBigBlobValue(out, value);
		}
	}

	/**
	 * No upper check is needed: an array length always fits the non-negative 32-bit length.
	 */
	public static void writeBigBlobValue(OutputStream out, byte[] value)
		throws IOException
	{
		if (value==null)
		{
			throw new IllegalArgumentException("CYPackUtil writeBigBlobValue cannot write null.");
		}
		// Send the length
		writeInt32Value(out, value.length);
		// Send the data
		out.write(value);
	}
	
		
	// sent with its length as short int
	public static String readString(InputStream in)
		throws IOException
	{
		byte[] data = readBlob(in);
		// ISO-8859-1 maps every byte to one char from 0 to 255, so the byte count equals the
		// string length.
		String value = new String(data, "ISO-8859-1");
		return value;
	}

	public static void writeString(OutputStream out, String value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_STRING|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_STRING);
			writeStringValue(out, value);
		}
	}


	public static void writeStringValue(OutputStream out, String value)
		throws IOException
	{
		if (value==null)
		{
			throw new IllegalArgumentException("CYPackUtil writeStringValue cannot write null.");
		}
		
		// Characters above U+00FF cannot be encoded and come out as '?'. This keeps one byte per
		// character.
		byte[] data = value.getBytes("ISO-8859-1");
		
		if(data.length > 65535)
			throw new IllegalArgumentException("CYPackUtil writeStringValue cannot write a "+data.length+" chars string (max 65535).");
		
		// Send the length
		writeUInt16Value(out, data.length);
		// Send the data
		out.write(data);
	}

	// sent with its length as char
	public static String readSmallString(InputStream in)
		throws IOException
	{
		// Read the length
		return new String(CYUtil.readBytesFromStream(readUInt8(in), in), "ISO-8859-1");
	}

	public static void writeSmallString(OutputStream out, String value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_SMALL_STRING|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_SMALL_STRING);
			writeSmallStringValue(out, value);
		}
	}


	public static void writeSmallStringValue(OutputStream out, String value)
		throws IOException
	{
		byte[] data = (value).getBytes("ISO-8859-1");
		
		if(data.length > 255)
			throw new IllegalArgumentException("CYPackUtil writeSmallStringValue cannot write a "+data.length+" chars string (max 255).");
		
		// Send the length
		writeUInt8Value(out, data.length);
		// Send the data
		out.write(data);
	}

	// sent with its number of entries as unsigned char
	// array is max of 255 entries
	public static List readArray(InputStream in)
		throws IOException
	{
		// The definition part is read before the values, because the values are decoded through
		// it.
		CYStructDefArray ad = new CYStructDefArray();
		ad.initWithStream(in);
		List result = (List)ad.readValueFromStream(in);
		
		return result;
	}
	
	public static void writeArray(OutputStream out, List value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_ARRAY|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_ARRAY);
			// A dynamic entry type means each entry carries its own type marker, as writeObject
			// writes it.
			writeUInt8Value(out, TYPE_DYNAMIC); // type of entries is dynamic
			writeArrayValue(out, value);
		}
	}

	public static void writeArrayValue(OutputStream out, List value)
			throws IOException
	{
		if (value==null)
		{
			throw new IllegalArgumentException("CYPackUtil writeArrayValue cannot write null.");
		}
		
		int size = value.size();
		
		if(size > 255)
			throw new IllegalArgumentException("CYPackUtil writeArrayValue cannot write a "+size+" entries array (max 255).");
		
		// Send the length
		writeUInt8Value(out, size);

		// Send the data
		for (int i=0; i<size; i++)
		{
			// Each entry gets its own marker. A nested plain List becomes a big array.
			writeObject(out,value.get(i));
		}
	}

	
	// sent with its number of entries as short int
	// array is max of 65535 entries
	public static List readBigArray(InputStream in)
		throws IOException
	{
		CYStructDefBigArray ad = new CYStructDefBigArray();
		ad.initWithStream(in);
		List result = (List)ad.readValueFromStream(in);
		
		return result;
	}
	
	public static void writeBigArray(OutputStream out, List value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_BIG_ARRAY|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_BIG_ARRAY);
			// A dynamic entry type means each entry carries its own type marker.
			writeUInt8Value(out, TYPE_DYNAMIC); // type of entries is dynamic
			writeBigArrayValue(out, value);
		}
	}
	
	public static void writeBigArrayValue(OutputStream out, List value)
			throws IOException
	{
		if (value==null)
		{
			throw new IllegalArgumentException("CYPackUtil writeBigArrayValue cannot write null.");
		}
		
		int size = value.size();
		
		if(size > 65535)
			throw new IllegalArgumentException("CYPackUtil writeBigArrayValue cannot write a "+size+" entries array (max 65535).");
		
		// Send the length
		writeUInt16Value(out, size);
		
		// Send the data
		for (int i=0; i<size; i++)
		{
			writeObject(out,value.get(i));
		}
	}

	public static Map readMap(InputStream in)
		throws IOException
	{
		CYStructDefMap ad = new CYStructDefMap();
		ad.initWithStream(in);
		Map result = (Map)ad.readValueFromStream(in);
		
		return result;
	}
	
	public static void writeMap(OutputStream out, Map value)
	throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_MAP|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_MAP);
			// Both keys and values carry their own markers, so the map may mix types.
			writeUInt8Value(out, TYPE_DYNAMIC); // type of keys is dynamic
			writeUInt8Value(out, TYPE_DYNAMIC); // type of values is dynamic
			writeMapValue(out, value);
		}
	}

	public static void writeMapValue(OutputStream out, Map value)
			throws IOException
	{
		if (value==null)
		{
			throw new IllegalArgumentException("CYPackUtil writeMapValue cannot write null.");
		}
		
		// The keys are copied to a list so that they can be walked by index. Each key goes out
		// directly before its value.
		List list = new ArrayList(value.keySet());
		int size = value.size();
		
		if(size > 255)
			throw new IllegalArgumentException("CYPackUtil writeMapValue cannot write a "+size+" entries map (max 255).");
		
		// Send the length
		writeUInt8Value(out, size);
		
		// Send the data as key, value, key, value etc.
		for (int i=0; i<size; i++)
		{
			Object key = list.get(i);
			writeObject(out,key);
			// A key mapped to null writes a bare TYPE_NULL marker as its value.
			writeObject(out, value.get(key));
		}
	}

	
	// sent with its year as unsigned short, then month and day as unsigned chars
	public static java.sql.Date readDate(InputStream in)
		throws IOException
	{
		// The month is stored 1-based, but Calendar months are 0-based, hence the -1.
		int year		= readUInt16(in);
		int month		= readUInt8(in)-1;
		int dayOfMonth	= readUInt8(in);

		// Day 0 is the null form written by writeDateValue(null). All 4 bytes are consumed first,
		// so the stream stays aligned.
		if (dayOfMonth==0) return null;
		
		// This constructor uses the default time zone, so the Date is local midnight of that day.
		GregorianCalendar glc = new GregorianCalendar(year, month, dayOfMonth);
		
		return new java.sql.Date(glc.getTime().getTime());
	}

	
	public static void writeDate(OutputStream out, java.sql.Date value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_DATE|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_DATE);
			writeDateValue(out, value);
		}
	}

	
	public static void writeDateValue(OutputStream out, java.sql.Date date)
		throws IOException
	{
		if (date==null)
		{
			// The null payload is 4 zero bytes; the reader recognises it by day 0.
			writeUInt16Value(out,	0);
			writeUInt8Value(out,	0);
			writeUInt8Value(out,	0);
		}
		else
		{
			GregorianCalendar glc = new GregorianCalendar();
			glc.setTime(date);
	// Write the value
			writeInt16Value(out, glc.get(Calendar.YEAR));
			// Converts back to a 1-based month, so January is written as 1.
			writeUInt8Value(out, glc.get(Calendar.MONTH)+1);
			writeUInt8Value(out, glc.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	
	// sent as hour, minute and second unsigned chars, 99 hours meaning null
	public static CYLocalTime readTime(InputStream in)
		throws IOException
	{
		// All three bytes are read before the null check, so a null time still consumes its full 3
		// bytes.
		int hour =			readUInt8(in);
		int minute =		readUInt8(in);
		int second =		readUInt8(in);
		
		// Hour 99 is the null form written by writeTimeValue(null).
		if (hour==99) return null;
		
		return new CYLocalTime(hour,minute,second);
	}

	
	public static void writeTime(OutputStream out, CYLocalTime value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_TIME|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_TIME);
			writeTimeValue(out, value);
		}
	}

	
	public static void writeTimeValue(OutputStream out, CYLocalTime value)
		throws IOException
	{
		if (value==null)
		{
			// Null is sent as three bytes of 99, keeping the fixed 3-byte width.
			writeUInt8Value(out, 0x63); //0x63 is 99
			writeUInt8Value(out, 0x63);
			writeUInt8Value(out, 0x63);
		}
		else
		{
		// Write the value
			writeUInt8Value(out, value.getHour());
			writeUInt8Value(out, value.getMinute());
			writeUInt8Value(out, value.getSecond());
		}
	}

	
	// sent with its year as unsigned short, then month, day, hours, minutes and seconds as unsigned chars
	public static java.sql.Timestamp readTimestamp(InputStream in)
		throws IOException
	{
		// Same layout as a date plus hour, minute and second: 7 bytes in all.
		int year	 = readUInt16(in);
		int month	 = readUInt8(in)-1;
		int day		 = readUInt8(in);
		int hours	 = readUInt8(in);
		int minutes = readUInt8(in);
		int seconds = readUInt8(in);
		
		// Day 0 means null. All 7 bytes have already been consumed.
		if (day==0)
		{
			return null;
		}
		
		// No time zone in Timestamp so UTC is always assumed
		GregorianCalendar glc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		glc.set(year, month, day, hours, minutes, seconds);
		// The calendar starts at the current instant and set() leaves milliseconds alone, so they
		// must be cleared here. Otherwise equal stamps would differ.
		glc.set(Calendar.MILLISECOND, 0);
		
		return new java.sql.Timestamp(glc.getTime().getTime());
	}

	
	public static void writeTimestamp(OutputStream out, java.sql.Timestamp value)
		throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_TIMESTAMP|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_TIMESTAMP);
			writeTimestampValue(out, value);
		}
	}

	
	public static void writeTimestampValue(OutputStream out, java.sql.Timestamp value)
		throws IOException
	{
		if (value==null)
		{
			// The null payload is 7 zero bytes, two for the year and one each for the rest. The
			// reader recognises it by day 0.
			writeUInt16Value(out,	0);
			writeUInt8Value(out,	0);
			writeUInt8Value(out,	0);
			writeUInt8Value(out,	0);
			writeUInt8Value(out,	0);
			writeUInt8Value(out,	0);
		}
		else
		{
			// GMT is used on both sides, so a round trip does not shift by the local offset.
			// Anything below a second is dropped.
			GregorianCalendar glc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			glc.setTime(value);
	// Store the current date and time
			writeInt16Value(out, glc.get(Calendar.YEAR));
			writeUInt8Value(out, glc.get(Calendar.MONTH)+1);
			writeUInt8Value(out, glc.get(Calendar.DAY_OF_MONTH));
			writeUInt8Value(out, glc.get(Calendar.HOUR_OF_DAY));
			writeUInt8Value(out, glc.get(Calendar.MINUTE));
			writeUInt8Value(out, glc.get(Calendar.SECOND));
		}
	}

	public static CYRecord readRecord(InputStream in)
	throws IOException
	{
		CYStructDefRecord ad = new CYStructDefRecord();
		ad.initWithStream(in);
		CYRecord result = (CYRecord)ad.readValueFromStream(in);
		
		return result;
	}
	
	public static void writeRecord(OutputStream out, CYRecord value)
			throws IOException
		{
			if (value==null)
			{
				// 0x32|0x80, i.e. 0xB2, with nothing after it.
				writeUInt8Value(out, TYPE_RECORD|TYPE_NULL);
			}
			else
			{
				// to optimize for big arrays and map we shall detect when the value to write is the same as 
				// previous value and store only an index instead
				CYStructDefRecord recordDef = value.recordStructDef();
				// The definition goes ahead of the values, matching readRecord, which reads the
				// definition before decoding the values.
				recordDef.writeToStream(out); //TODO: use an index for record def
				recordDef.writeValueToStream(value, out);
			}
		}

	public static CYStructDef readStructDef(InputStream in)
	throws IOException
	{
		CYStructDef result = CYStructDef.structDefFromStream(in);
		
		return result;
	}
	
	public static void writeStructDef(OutputStream out, CYStructDef value)
	throws IOException
	{
		if (value==null)
		{
			writeUInt8Value(out, TYPE_STRUCT_DEF|TYPE_NULL);
		}
		else
		{
			writeUInt8Value(out, TYPE_STRUCT_DEF);
			value.writeToStream(out);
		}
	}

	// Read a zero terminated string of totalSize max.
	public static String readStringOfSize(InputStream in, int totalSize)
		throws IOException
	{
		int stringSize	= 0;
		// The full totalSize bytes are always consumed, even when the terminator comes earlier.
		// This keeps fixed-width fields aligned.
		byte[] data		= new byte[totalSize];
		// Read the total required number of bytes
		CYUtil.readBytesFromStream(data, in);
		// Find the location of the null char
		while (stringSize<totalSize && data[stringSize]!=0)
		{
			stringSize++;
		}
		// With no zero byte all totalSize chars are kept; a zero first byte gives an empty string.
		String value = new String(data, 0, stringSize, "ISO-8859-1");
		return value;
	}
	
	
	/** Returns a string describing the type for the provided code */
	public static final String typeNameForCode(int code)
	{
		if(code <= TYPE_NAMES.length-1) return TYPE_NAMES[code];
		// TYPE_RECORD, TYPE_DYNAMIC and TYPE_NULL lie past the table, so they are matched one by
		// one.
		if(code==TYPE_RECORD) return "record";
		if(code==TYPE_DYNAMIC) return "dynamic";
		if(code==TYPE_NULL) return "NULL";
		return "NA";
	}
	

	
}
