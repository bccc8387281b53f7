/*
 * Registers the device with the server: the activation is sent directly rather than queued, and on
 * success the server's newPdaID is stored as pdaId.
 */
package com.valnono.CYSync;

public class CYMessageRegisterPDA extends CYMessage {

	public static boolean registerWithPdaID(String pdaId) {
		// pdaId is cleared first, so the queue sends nothing while activation is pending.
		// putMessageDataToStream then writes this cleared value into pdaID, so the requested id
		// reaches the server through newPdaID.
		Prefs.setPrefs("pdaId", "");
		
		CYMessageRegisterPDA messageRegister = new CYMessageRegisterPDA();
		
		messageRegister.messageParams.put("pdaID", pdaId);
		messageRegister.messageParams.put("newPdaID", pdaId);
		
		CYMessageHTTP helper = new CYMessageHTTP();
		
		boolean res=false;
		// Any failure is swallowed and reported as false.
		try {
			res = helper.processMessage(messageRegister);
		} catch (Exception e)  {
		
		}
		return res;
	}

	@Override
	public CYStructDefRecord messageStructDef() {
		CYStructDefRecord structDef;
		
		structDef = communStructDef();
		structDef.addColumn("newPdaID", new CYStructDefGen(11));
		
		return structDef;
	}

	@Override
	public CYStructDefRecord responseStructDef() {
		CYStructDefRecord structDef;
		
		structDef = new CYStructDefRecord();
		structDef.addColumn("newPdaID", new CYStructDefGen(11));
			
		return structDef;
		
	}

	@Override
	public boolean processMessageResponse() {
		// Set PDA Id

		Prefs.setPrefs("pdaId", response.getString("newPdaID"));
		return true;
	}

	@Override
	public String getMessageName() {
		return "Activation";
	}

	@Override
	public int getMessageType() {
		return 0;
	}

	@Override
	public int getMessagePriority() {
		// If queued, this would be fetched before every other message type shown.
		return 1;
	}
}
