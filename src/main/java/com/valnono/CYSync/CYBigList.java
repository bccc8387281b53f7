/*
 * An ArrayList tagged with the structure definition of its elements, serialized as a big array.
 * writeToStream writes the big-array type byte, then the element definition, then the values
 * through CYStructDefBigArray. writeValueToStream writes only the values, for callers that have
 * already written the type. Equality needs both the same element definition and equal contents.
 */
package com.valnono.CYSync;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class CYBigList extends ArrayList {
private static final long serialVersionUID = 6933693783195024369L;

private CYStructDef _structDef;

public CYStructDef structDef() { return _structDef; }

/**
 * With no element type given, elements are typed as dynamic.
 */
public CYBigList() { _structDef = new CYStructDefGen(CYStructDef.TYPE_DYNAMIC); }

public CYBigList(int type) { _structDef = new CYStructDefGen(type); }

public CYBigList(CYStructDef structDef) { _structDef = structDef; }

public void writeToStream(OutputStream s) throws IOException {
    CYPackUtil.writeUInt8Value(s, CYStructDef.TYPE_BIG_ARRAY);
    _structDef.writeToStream(s);
	writeValueToStream(s);
	}

public void writeValueToStream(OutputStream s) throws IOException {
    CYStructDefBigArray sd = new CYStructDefBigArray(_structDef);
    sd.writeValueToStream(this, s);
	}

public String toString() {
    StringBuffer sb = new StringBuffer("CYBigList (").append(_structDef.toString()).append(") ");
    sb.append(super.toString());
    return sb.toString();
	}

public boolean equals(Object obj) {
    if (!(obj instanceof CYBigList)) return false;
    CYBigList rec = (CYBigList) obj;
    if (!_structDef.equals(rec._structDef)) return false;
    // The element definition matched above, so the list contents are compared element by element.
    return super.equals(obj);
	}
}
