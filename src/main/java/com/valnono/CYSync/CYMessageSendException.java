/*
 * Reports an application error description to the server and expects a reply with no columns. The
 * factory stores the description. prepareParams then adds an otherInfos map of device details,
 * matching the map column in messageStructDef. processMessageResponse ignores the reply and
 * reports success.
 */
package com.valnono.CYSync;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class CYMessageSendException extends CYMessage {
    public static CYMessageSendException messageWithExceptionDescription(String expDesc) {
        CYMessageSendException msg = new CYMessageSendException();
        msg.messageParams.put("exceptionDescription", expDesc);
        return msg;
    }

    @Override
    public CYRecord prepareParams() {
        String model = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;
        // The appVersion entry holds the package name, not a version string.
        String appVersion = CurrentApplication.getApp().getPackageName();
        Map<String, String> otherInfos = new HashMap<String, String>();
        otherInfos.put("model", model);
        otherInfos.put("osVersion", osVersion);
        otherInfos.put("appVersion", appVersion);
        messageParams.put("otherInfos", otherInfos);

        return messageParams;
    }

    @Override
    public CYStructDefRecord messageStructDef() {
        CYStructDefRecord def = communStructDef();
        def.addColumn("exceptionDescription", new CYStructDefGen(CYStructDef.TYPE_SMALL_STRING));
        def.addColumn("otherInfos", new CYStructDefMap(CYStructDef.TYPE_SMALL_STRING, CYStructDef.TYPE_DYNAMIC));
        return def;
    }

    @Override
    public CYStructDefRecord responseStructDef() {
        // An empty record definition, because the reply carries no fields to decode.
        return new CYStructDefRecord();
    }

    @Override
    public String getMessageName() {
        return "Send application error";
    }

    @Override
    public int getMessagePriority() {
        return 1;
    }

    @Override
    public int getMessageType() {
        return 99;
    }

    @Override
    public boolean processMessageResponse() {
        return true;
    }
}
