/*
 * Data node for an audio answer; it sets its className to "Audio" and reports audio/AMR as its
 * MIME type.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudAudio extends CYNoeudData implements Serializable {
	static final long serialVersionUID = -2728311794430312728L;

		CYNoeudAudio(CYQuestion question, CYNoeudVisible parent) {
			super(question, parent);
			className = "Audio";
		}
		
		public String mimeType() {
			return "audio/AMR";
		}

		
		
}
