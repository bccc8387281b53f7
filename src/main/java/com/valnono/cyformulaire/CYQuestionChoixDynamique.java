/*
 * Choice question with no answer list of its own; it is shown through the same CYNoeudTexte node
 * as a text question and prints as an empty element.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionChoixDynamique extends CYQuestion implements Serializable {
	private static final long serialVersionUID = -8124405887876668410L;

	public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible noeudParent) { return new CYNoeudTexte(this,  noeudParent); }
	
	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionChoixDynamique ");
		st.append(super.toString());
		st.append(" >");
		st.append("</CYQuestionChoixDynamique>\r\n");
		return st.toString();
	}
}
