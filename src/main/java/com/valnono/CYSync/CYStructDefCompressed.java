/*
 * Wraps another struct def's value in a compressed blob. writeValueToStream encodes the value with
 * _valueType into memory, compresses those bytes by _compressionType (none, GZIP or DEFLATE) and
 * writes them as a blob. readValueFromStream reverses this: it reads the blob, decompresses it and
 * decodes the inner value from the result. The definition is serialized as TYPE_COMPRESSED, the
 * compression byte, then the inner definition. MAX_DATA_SIZE bounds the uncompressed bytes in both
 * directions.
 */
package com.valnono.CYSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Subclass of CYStructDef for compressed data fields. 
 * The data is compressed using a variety of compressions (notably DEFLATE and GZIP).
 * This is very usefull for very large objects such fields containing documents (ASCII and binary).
 * 
 * The structure definition for compressed fields is
 * byte TYPE_COMPRESSED, followed by:
 * byte _compressionType
 * the structure definition of the valueType
 * 
 * The data representation for CYStructDefCompressed is:
 * byte[]  the data for the valueType type, compressed by the compressionType compression method
 *
 */
public class CYStructDefCompressed extends CYStructDef {
	/**
	 * Stored as the byte after TYPE_COMPRESSED; reader and writer must agree on it.
	 */
	public static final int COMP_NONE = 0;
	public static final int COMP_GZIP = 1;
	public static final int COMP_DEFLATE = 2;

	/**
	 * Caps the uncompressed size. readUncompressedBytes uses it as the limit when decompressing.
	 * compressData checks its input against it too.
	 */
	private static final int MAX_DATA_SIZE = 65000;

	/**
	 * setCompressionType stores any int; an unknown code is rejected only when data is compressed
	 * or decompressed.
	 */
	private int _compressionType;
	private CYStructDef _valueType;

	/**
	 * Defaults to DEFLATE with a dynamic inner type.
	 */
	public CYStructDefCompressed() {
		this.setCompressionType(COMP_DEFLATE);
		this.setStructDef(new CYStructDefGen(TYPE_DYNAMIC));
	}

	public CYStructDefCompressed(CYStructDef valueType) {
		this.setCompressionType(COMP_DEFLATE);
		this.setStructDef(valueType);
	}

	public CYStructDefCompressed(int compType, CYStructDef valueType) {
		this.setCompressionType(compType);
		this.setStructDef(valueType);
	}

	/**
	 * structDefFromStream has already consumed the type code, so this reads the compression byte
	 * and then the nested definition, in the order writeToStream wrote them.
	 */
	@Override
	public CYStructDef initWithStream(InputStream stream) throws IOException{
		int compType = CYPackUtil.readUInt8(stream);
		this.setCompressionType(compType);
		CYStructDef valueType = CYStructDef.structDefFromStream(stream);
		this.setStructDef(valueType);
		return this;

	}
	/**
	 * Writes the type code, the compression type and the value type definition.
	 * @param stream 
	 */
	@Override
	public void writeToStream(OutputStream stream) throws IOException {
		CYPackUtil.writeUInt8Value(stream, CYStructDef.TYPE_COMPRESSED);
		CYPackUtil.writeUInt8Value(stream, _compressionType);
		_valueType.writeToStream(stream);
	}

	@Override
	public CYStructDef readFromStream(InputStream stream) throws IOException {
		// Same layout as initWithStream; this also returns this rather than a new object.
		int comp = CYPackUtil.readUInt8(stream);
		this.setCompressionType(comp);
		CYStructDef tdef = CYStructDef.structDefFromStream(stream);
		_valueType = tdef;
		return this;
	}

	@Override
	public Object readValueFromStream(InputStream stream) throws IOException{
		byte[] data = CYPackUtil.readBlob(stream);
		// Uses this definition's compression type, so a blob written with a different code will
		// not decode.
		byte[] udata = uncompressData(data);
		// the value is encoded inside the uncompressed blob
		Object value = _valueType.readValueFromStream(new ByteArrayInputStream(udata));
		return value;
	}

	@Override
	public void writeValueToStream(Object value, OutputStream stream) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// The inner value is first encoded completely in memory, so it can be size-checked and
			// compressed as one buffer.
			_valueType.writeValueToStream(value, buf);
			byte data[] = buf.toByteArray();
			byte cdata[] = compressData(data);
			CYPackUtil.writeBlobValue(stream, cdata);
		} catch (Exception ex) {
			throw new CYSyncException("CYStructDefCompressed writeValueToStream failed with exception:\n", ex);
		}
	}

	private byte[] compressData(byte buffer[]) throws IOException {
		// A 70000-byte encoding is rejected here, before any compression starts.
		if (buffer.length > MAX_DATA_SIZE) {
			throw new IllegalArgumentException("CYStructDefCompressed compressData for a " + buffer.length + " bytes blob [max 65000].");
		}
		byte result[] = null;
		switch (_compressionType) {
			case COMP_NONE:
				// The same array is returned, with no copy.
				result = buffer;
				break;
			case COMP_GZIP:
				ByteArrayOutputStream gzipDataStream = new ByteArrayOutputStream();
				GZIPOutputStream compressStream = new GZIPOutputStream(gzipDataStream);
				compressStream.write(buffer);
				// Closing writes the GZIP trailer, so the bytes are complete only after close.
				compressStream.close();
				result = gzipDataStream.toByteArray();
				break;

			case COMP_DEFLATE:
				ByteArrayOutputStream defAOutputStream = new ByteArrayOutputStream();
				// An explicitly supplied Deflater is not ended when DeflaterOutputStream closes,
				// hence the end call after close to free its native memory.
				Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
				DeflaterOutputStream defOutputStream = new DeflaterOutputStream(defAOutputStream, compresser);
				defOutputStream.write(buffer);
				defOutputStream.close();
				compresser.end();
				result = defAOutputStream.toByteArray();
				break;
			default:
				throw new IllegalArgumentException("CYStructDefCompressed compressData for an unknow type " + _compressionType + ".");
		}
		Logger log = Logger.getLogger("CYSync");
		log.fine("compress data. Old size:" + buffer.length + " new size:" + result.length);
		return result;
	}

	private byte[] uncompressData(byte buff[]) throws IOException {
		byte[] result = null;
		switch (_compressionType) {
			case COMP_NONE:
				result = buff;
				break;

			case COMP_GZIP: {
				ByteArrayInputStream gzipDataStream = new ByteArrayInputStream(buff);
				GZIPInputStream uncompressStream = new GZIPInputStream(gzipDataStream);
				// Reading through readUncompressedBytes applies the size cap to the inflated
				// output.
				result = readUncompressedBytes(uncompressStream);
				
			}
			break;
			case COMP_DEFLATE: {
				ByteArrayInputStream defAInputStream = new ByteArrayInputStream(buff);
				InflaterInputStream defInputStream = new InflaterInputStream(defAInputStream);
				result = readUncompressedBytes(defInputStream);
				
			}
			break;
			default:
				throw new IllegalArgumentException("CYStructDefCompressed compressData for an unknow type " + _compressionType + ".");
		}
		Logger log = Logger.getLogger("CYSync");
		log.fine("Uncompress old size:" + buff.length + " new size:" + result.length);
		return result;
	}

	/**
	 * Reads in 4096-byte chunks and checks the cap before each write.
	 */
	private static byte[] readUncompressedBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			// With 63000 bytes buffered, a 4096-byte chunk makes 67096, which is over the cap and
			// throws; a total of exactly 65000 is accepted.
			if (out.size() + n > MAX_DATA_SIZE) {
				throw new IOException("CYStructDefCompressed uncompressData exceeds " + MAX_DATA_SIZE + " bytes.");
			}
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}
	// ======================================================================== accessing properties

	public void setStructDef(CYStructDef valueType) {
		this._valueType = valueType;
	}

	public void setCompressionType(int comp) {
		this._compressionType = comp;
	}

	@Override
	public String toString() {
		StringBuffer desc = new StringBuffer("CYStructDefCompressed [");
		desc.append("compressionType=>" + _compressionType + " ");
		desc.append("valueType=>" + _valueType + " ");
		desc.append("]");
		return desc.toString();
	}

	@Override
	public String htmlForValue(Object value) {
		// Compressed values have no special HTML form; the value's toString is used as is.
		return value.toString();
	}
}
