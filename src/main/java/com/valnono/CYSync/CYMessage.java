/*
 * Base of every sync message: a subclass supplies the type, name, priority and the record layouts
 * for its parameters and its reply, and this class holds the parameters, writes them out and
 * collects the reply. The constructor draws a message id and fills messageParams.
 * putMessageDataToStream or messageData then serializes those params. appendToResponse is fed the
 * reply chunk by chunk. processResponse decodes the body with responseStructDef and hands over to
 * the subclass through processMessageResponse, which reads the response field. Messages rebuilt
 * from the queue go through initWithRecord after construction.
 */
package com.valnono.CYSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;

public abstract class CYMessage {

    // Response data
	boolean responseHeaderRead = false;
	int responseCode;
	Timestamp responseTimestamp;
	int responseDataSize;
	/**
	 * Holds the raw bytes while the header is still incomplete, and only the body bytes after it.
	 */
	ByteArrayOutputStream outputData = null;
	
	/**
	 * Decoded reply, set by processResponse just before processMessageResponse runs.
	 */
	CYRecord response;
	

	// A unique message id
	int messageID;
	public CYRecord messageParams;
	
	public abstract int getMessageType();
	public abstract String getMessageName();
	public abstract int getMessagePriority();
	
	public abstract CYStructDefRecord messageStructDef();
	public abstract CYStructDefRecord responseStructDef();
	
	public abstract boolean processMessageResponse();

	
	public CYRecord prepareParams() {
		return messageParams;
	}
	
	/**
	 * The abstract methods are called here, before the subclass constructor body runs, so
	 * overrides must not depend on subclass instance fields.
	 */
	public CYMessage() {
		messageID = CYSqlLiteDatabase.sharedDatabase().nexPKForTableNamed("Message", 32767);
		messageParams = CYRecord.recordWithStructDef(messageStructDef());
		messageParams.put("messageType", getMessageType());
		messageParams.put("noMessage", this.getMessageID());
	}
	
	/**
	 * Replaces the id and params the constructor built with those stored in a queue record.
	 */
	public void initWithRecord(CYRecord record) {
		messageID = record.getInt("idMessage");
		messageParams = (CYRecord)record.get("params");
	}
	
	public static CYStructDefRecord communStructDef() {
		CYStructDefRecord structDef = new CYStructDefRecord();
		structDef.addColumn("pdaID", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
        structDef.addColumn("noMessage", new CYStructDefGen(CYStructDef.TYPE_UINT16));
        structDef.addColumn("messageType", new CYStructDefGen(CYStructDef.TYPE_UINT16));
        structDef.setName("Message params");
        return structDef;
	}
	
	public CYStructDefRecord serverResponseStructDef() {
		CYStructDefRecord structDef = new CYStructDefRecord();
		structDef.addColumn("resultCode", new CYStructDefGen(CYStructDef.TYPE_INT));
		structDef.addColumn("timestamp", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
        structDef.addColumn("responseDataSize", new CYStructDefGen(CYStructDef.TYPE_INT));
        return structDef;
	}
	
	public void putMessageDataToStream(ByteArrayOutputStream stream) throws IOException {
		CYRecord params = prepareParams();

        // set the pda id of the messaage
        params.put("pdaID", Prefs.getPrefAsStringValue("pdaId"));
		// Masking keeps the 15 low bits, so the value stays within 0..32767; for example 40000
		// becomes 7232.
		params.put("noMessage", messageParams.getInt("noMessage") & 0x7fff);
        
        params.writeValueToStream(stream);
	}
	
	public byte[] messageData() throws IOException {
		ByteArrayOutputStream stream = null;
		byte[] res = null;

		stream = new ByteArrayOutputStream();
		
		// set the pda id of the messaage
		messageParams.put("pdaID", Prefs.getPrefAsStringValue("pdaId"));

		prepareParams();

		messageParams.put("noMessage", messageParams.getInt("noMessage") & 0x7fff);
		
		messageParams.writeValueToStream(stream);

		res = stream.toByteArray();
		stream.flush();
		stream.close();
		
		return res;
		
	}
	
	/**
	 * A response code of -1 clears the stored pdaId; while it is empty, the queue's fetch methods
	 * return null and nothing more is sent.
	 */
	public boolean processResponse() {
		byte[] data = null;
		
		if (!responseHeaderRead) return false;
		
		if (responseCode == -1)
		{
			// Unknown PDA need reactivation
			Prefs.setPrefs("pdaId", "");
			return false;
		}
								
		// With no body (data size 0 or less), an empty array is decoded.
		if (outputData == null) {
			outputData = new ByteArrayOutputStream();
		}
		
		data = outputData.toByteArray();
		
		response = (CYRecord) responseStructDef().readValueFromData(data);
		
		return processMessageResponse();
	}


	public int getMessageID() {
		return messageID;
	}


	public CYRecord getMessageParams() {
		return messageParams;
	}


	public int getResponseCode() {
		return responseCode;
	}


    /**
     * Sends synchronously on the calling thread with a fresh helper, outside the queue.
     */
    public boolean processNow() {
        CYMessageHTTP h = new CYMessageHTTP();
        return h.processMessage(this);
    }
	


	public void appendToResponse(byte[] buffer, int lenght) throws IOException {
		ByteArrayInputStream header = null;
		
		// Chunks are kept until 15 bytes have come. Those first 15 bytes are read as code,
		// timestamp and data size, and the rest is kept as body.
		if (!responseHeaderRead) {
			// Waiting for an header
			if (outputData == null) outputData = new ByteArrayOutputStream();
			outputData.write(buffer, 0, lenght);
			if (outputData.size() < 15) {
				// We need more data
				return;
			}
			else {
				buffer = outputData.toByteArray();
				lenght = buffer.length;
				outputData = null;
				header = new ByteArrayInputStream(buffer, 0, 15);
				responseHeaderRead = true;
				responseCode = CYPackUtil.readInt(header);
				responseTimestamp = CYPackUtil.readTimestamp(header);
				responseDataSize = CYPackUtil.readInt(header);
				// Any bytes past the 15-byte header in this chunk are the start of the body.
				if (responseDataSize > 0) {
					outputData = new ByteArrayOutputStream();
					outputData.write(buffer, 15, lenght - 15);
				}
			}		
		}
		else {
			outputData.write(buffer, 0, lenght);
		}
	}
	

}
