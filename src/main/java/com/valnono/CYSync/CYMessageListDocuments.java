/*
 * Sends the document manager's list to the server and applies the reply. Documents marked for
 * deletion are deleted locally, the others are queued for sending, and the manager's map is then
 * saved to disc. docManager is static, so every instance, including those rebuilt from the queue,
 * works on the manager set last.
 */
package com.valnono.CYSync;

import java.util.ArrayList;
import java.util.List;

public class CYMessageListDocuments extends CYMessage {
	static CYDocumentManager docManager;
	
	/**
	 * Any action other than 0 is treated as an update.
	 */
	final int ACTION_DELETE = 0;
	final int ACTION_UPDATE = 1;

	/**
	 * The queue rebuilds messages by class name through newInstance, which needs this no-argument
	 * constructor. A message rebuilt before any message() call, e.g. after a restart, starts the
	 * manager itself.
	 */
	public CYMessageListDocuments() {
		if (docManager == null) docManager = CYDocumentManager.startDocumentManager(CurrentApplication.getApp());
	}

	public static CYMessageListDocuments message(CYDocumentManager manager) {
		CYMessageListDocuments res;

		docManager = manager;
		res = new CYMessageListDocuments();

		return res;
	}

	public CYRecord prepareParams() {
		// A missing list is sent as an empty list.
		List<CYRecord> liste = (docManager != null) ? docManager.getList() : null;

		if (liste == null) {
			liste = new ArrayList<CYRecord>();
		}
		
		messageParams.put("liste", liste);
		messageParams.put("architecture", "Android");

		return messageParams;
	}

	public CYStructDefRecord messageStructDef() {
		CYStructDefRecord structDef;

		structDef = communStructDef();
		structDef.addColumn("architecture", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("liste", new CYStructDefBigArray(CYDocumentManager.entryStructDef()));
		return structDef;
	}

	public boolean processMessageResponse() {
		CYMessageQueue queue = CYMessageQueue.queue();
		
		queue.removeMessageOfClass(CYMessageSendDocument.class);
		
		int sizeSended = 0;
		int action;
		ArrayList<CYRecord> liste = (ArrayList<CYRecord>)response.get("listeDocuments");
		for(CYRecord d : liste) {
			action = d.getInt("action");
			
			if (action == ACTION_DELETE) {
				docManager.deleteDocument(d);
				System.out.println("Delete document: " + d.getString("path"));
			}
			else {
				// The count grows before the check, so at most 49 documents are queued. On the
				// 50th update, another list message is queued instead, and the remaining entries
				// are left for that next round.
				sizeSended += 1;

				if (sizeSended >= 50) {
					queue.addMessage(CYMessageListDocuments.message(docManager));
					break;
				}
				queue.addMessage(CYMessageSendDocument.messageForDocument(d.getString("path"), docManager));
			}
		}
		
		// This also runs after a break, so the deletions made so far are saved.
		docManager.serializeAndSaveMapOnDisc();
		return true;
	}

	private CYStructDefRecord documentStructDef() {
		CYStructDefRecord structDef;

		structDef = new CYStructDefRecord();
		structDef.addColumn("path", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
		structDef.addColumn("action", new CYStructDefGen(CYStructDef.TYPE_INT));

		return structDef;
	}

	public CYStructDefRecord responseStructDef() {
		CYStructDefRecord structDef;

		structDef = new CYStructDefRecord();
		// Reply entries carry a path and an action, which processMessageResponse reads.
		structDef.addColumn("listeDocuments", new CYStructDefBigArray(documentStructDef()));

		return structDef;
	}

	public String getMessageName() {
		return "List document";
	}

	public int getMessageType() {
		return 116;
	}

	public int getMessagePriority() {
		return 120;
	}

}
