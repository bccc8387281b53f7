/*
 * Drawing answer node whose byte data is reported as PNG and labelled "Dessin".
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudDessin extends CYNoeudData implements Serializable {
	
	static final long serialVersionUID = -9030626022260890526L;
		
	CYNoeudDessin(CYQuestion q, CYNoeudVisible parent) {
		super(q, parent);
		className = "Dessin";
	}

	public String mimeType() {
		return "image/png";
	}

}
