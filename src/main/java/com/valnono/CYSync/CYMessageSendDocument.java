/*
 * Builds a request for the document at a given path, tagged with an Android architecture
 * parameter, and stores the returned document through a document manager. messageForDocument fills
 * the request params and records the manager in a static field. messageStructDef and
 * responseStructDef describe the wire layout of the request and the reply. processMessageResponse
 * hands the decoded reply to that manager.
 */
package com.valnono.CYSync;

public class CYMessageSendDocument extends CYMessage {
    /**
     * Shared by every instance. Each messageForDocument call replaces it, so every pending reply
     * is stored through whichever manager was passed last.
     */
    static CYDocumentManager docManager = null;

    public static CYMessageSendDocument messageForDocument(String path, CYDocumentManager docManager) {
        CYMessageSendDocument message = new CYMessageSendDocument();
        message.messageParams.put("path", path);
        message.messageParams.put("architecture", "Android");
        CYMessageSendDocument.docManager = docManager;
        return message;
    }

    /**
     * Layout of a stored document entry. It has the same columns as responseStructDef, but here
     * tsModified is a timestamp rather than a small string.
     */
    public CYStructDefRecord entryStructDef() {
        CYStructDefRecord def = new CYStructDefRecord();
        def.addColumn("path", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
        def.addColumn("tsModified", new CYStructDefGen(CYStructDef.TYPE_TIMESTAMP));
        def.addColumn("document", new CYStructDefGen(CYStructDef.TYPE_BIG_BLOB));
        return def;
    }

    @Override
    public CYStructDefRecord messageStructDef() {
        CYStructDefRecord def = communStructDef();
        def.addColumn("path", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
        def.addColumn("architecture", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
        return def;
    }

    @Override
    public String getMessageName() {
        return "Request document" + messageParams.getString("path");
    }

    @Override
    public int getMessagePriority() {
        return 115;
    }

    @Override
    public int getMessageType() {
        return 117;
    }

    @Override
    public boolean processMessageResponse() {
        // A message rebuilt before any messageForDocument call, e.g. after a restart, starts the
        // manager itself. A null response skips storing, and the message still reports success.
        if (docManager == null) docManager = CYDocumentManager.startDocumentManager(CurrentApplication.getApp());
        if (response != null && docManager != null)
            docManager.addDocument(response);
        return true;
    }

    @Override
    public CYStructDefRecord responseStructDef() {
        CYStructDefRecord def = new CYStructDefRecord();
        def.addColumn("path", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
        def.addColumn("tsModified", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
        def.addColumn("document", new CYStructDefGen(CYStructDef.TYPE_BIG_BLOB));
        return def;
    }

}
