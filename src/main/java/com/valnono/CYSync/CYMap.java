/*
 * A HashMap tagged with structure definitions for its keys and values. writeToStream writes the
 * map type byte, the key definition and the value definition, then the entries through
 * CYStructDefMap. writeValueToStream writes only the entries. Equality needs both definitions to
 * match as well as the contents.
 */
package com.valnono.CYSync;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class CYMap extends HashMap {
private static final long serialVersionUID = 6332517762957948017L;

private CYStructDef _keyType;

private CYStructDef _valueType;

public CYStructDef keyType() { return _keyType; }

public CYStructDef valueType() { return _valueType; }

/**
 * With no types given, both keys and values are typed as dynamic.
 */
public CYMap() {
    setKeyType(new CYStructDefGen(CYStructDef.TYPE_DYNAMIC));
    setValueType(new CYStructDefGen(CYStructDef.TYPE_DYNAMIC));
	}

public CYMap(int keyType, int valueType) {
    setKeyType(new CYStructDefGen(keyType));
    setValueType(new CYStructDefGen(valueType));
	}

public CYMap(CYStructDef keyType, CYStructDef valueType) {
    setKeyType(keyType);
    setValueType(valueType);
	}

public void writeToStream(OutputStream s) throws IOException {
    CYPackUtil.writeUInt8Value(s, CYStructDef.TYPE_MAP);
    _keyType.writeToStream(s);
    _valueType.writeToStream(s);
	writeValueToStream(s);
	}

public void writeValueToStream(OutputStream s) throws IOException {
    CYStructDefMap sd = new CYStructDefMap(_keyType,_valueType);
    sd.writeValueToStream(this, s);
	}

/**
 * Types can be replaced after entries exist; serialization uses whichever types are set at write
 * time.
 */
public void setKeyType(CYStructDef keyType) { _keyType = keyType; }

public void setValueType(CYStructDef valueType) { _valueType = valueType; }

public String toString() {
    StringBuffer sb = new StringBuffer("CYMap (");
    sb.append("keyType=>"+_keyType + " ");
    sb.append("valueType=>"+_valueType + " ");
    sb.append(") ");
    sb.append(super.toString());
    return sb.toString();
	}

public boolean equals(Object obj) {
    if (!(obj instanceof CYMap)) return false;
    CYMap dic = (CYMap) obj;
    return _keyType.equals(dic._keyType) && _valueType.equals(dic._valueType) && super.equals(obj);
	}
}
