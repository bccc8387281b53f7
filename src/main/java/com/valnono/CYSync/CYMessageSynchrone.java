/*
 * Base for messages whose parameters travel as one string-keyed map and whose reply is a list of
 * records. Subclasses call setParam before sending, and prepareParams places that map under the
 * params column. processResponse decodes the reply body into responseList and then delegates to
 * the subclass's processMessageResponse.
 */
package com.valnono.CYSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CYMessageSynchrone extends CYMessage {
	protected List responseList;
	protected Map queryParams = new HashMap<String, Object>();
	
	public CYMessageSynchrone() {
		super();
	}

	@Override
	public CYStructDefRecord messageStructDef() {
		CYStructDefRecord messageStruct = this.communStructDef();
		messageStruct.addColumn("params", new CYStructDefMap(CYStructDef.structDefForType(CYStructDef.TYPE_SMALL_STRING), CYStructDef.structDefForType(CYStructDef.TYPE_DYNAMIC)));
		return messageStruct;
	}
		
	@Override
	public CYRecord prepareParams()
	{
		messageParams.put("params", queryParams);
		return messageParams;
	}
	
	@Override
	public boolean processResponse() {
		if (!responseHeaderRead)
			return false;
		// A response code of -1 clears the stored pdaId preference and fails the message.
		if (responseCode == -1){
			Prefs.setPrefs("pdaId","");
			return false;
		}
		if (this.outputData == null)
			this.outputData = new ByteArrayOutputStream();
		
		// The body starts with its own structure definition. The same stream is then read on, so
		// the array values come from the bytes after that definition.
		ByteArrayInputStream dataStream = new ByteArrayInputStream(this.outputData.toByteArray());
		CYStructDef responseStruct = CYStructDef.structDefFromStream(dataStream);
		
		CYStructDefBigArray bigArrayStruct = new CYStructDefBigArray(responseStruct);
		try {
			this.responseList = (List) bigArrayStruct.readValueFromStream(dataStream);
		} catch (IOException ex) {
			throw new CYSyncException("Message Synchrone processResponse", ex);
		}
		return processMessageResponse();
	}	
	
	public void setParam(String key, Object value) {
		this.queryParams.put(key, value);
	}
	
	public Object getParam(String key) {
		return this.queryParams.get(key);
	}
	
	@Override
	public CYStructDefRecord responseStructDef() {
		// Returns null because the reply layout is read from the body rather than fixed here.
		return null;
	}
}
