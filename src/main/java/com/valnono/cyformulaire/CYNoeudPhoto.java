/*
 * Photo answer node whose data is sent as JPEG and that counts as one photo once answered.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudPhoto extends CYNoeudData implements Serializable {
    static final long serialVersionUID = -1902596759441511808L;

    CYNoeudPhoto(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "Photo";
    }

    /**
     * A node holds at most one photo, so this gives 1 when answered and 0 otherwise.
     */
    public int countOfPhotos() {
        if (isAnswered()) { return 1; }
        return 0;
    }

    public String mimeType() {
        return "image/jpeg";
    }
}
