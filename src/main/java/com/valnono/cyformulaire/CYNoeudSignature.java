/*
 * Signature answer node whose stored data is reported as PNG; everything else comes from
 * CYNoeudData.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudSignature extends CYNoeudData implements Serializable {
    static final long serialVersionUID = 1743016475818154473L;

    CYNoeudSignature(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "Signature";
    }

    public String mimeType() {
        return "image/png";
    }
}
