/*
 * An ArrayList tagged with the structure definition of its elements, serialized as an array.
 * writeToStream writes the array type byte, then the element definition, then the values through
 * CYStructDefArray. writeValueToStream writes only the values. Equality needs the same element
 * definition and equal contents.
 */
package com.valnono.CYSync;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class CYList extends ArrayList {
	private static final long serialVersionUID = -1176146233642695146L;

private CYStructDef _structDef;

public CYStructDef structDef() { return _structDef; }

/**
 * With no element type given, elements are typed as dynamic.
 */
public CYList() { _structDef = new CYStructDefGen(CYStructDef.TYPE_DYNAMIC); }

public CYList(int type) { _structDef = new CYStructDefGen(type); }

public CYList(CYStructDef structDef) { _structDef = structDef; }

public void writeToStream(OutputStream s) throws IOException {
    CYPackUtil.writeUInt8Value(s, CYStructDef.TYPE_ARRAY);
    _structDef.writeToStream(s);
    writeValueToStream(s);
	}

public void writeValueToStream(OutputStream s) throws IOException {
	CYStructDefArray sd = new CYStructDefArray(_structDef);
	sd.writeValueToStream(this, s);
	}

public String toString() {
    StringBuffer sb = new StringBuffer("CYList (").append(_structDef.toString()).append(") ");
    sb.append(super.toString());
    return sb.toString();
	}

public boolean equals(Object obj) {
    if (!(obj instanceof CYList)) return false;
    CYList rec = (CYList) obj;
    if (!_structDef.equals(rec._structDef)) return false;
    return super.equals(obj);
	}
}
