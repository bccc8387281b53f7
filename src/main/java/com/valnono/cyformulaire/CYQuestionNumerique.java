/*
 * Numeric question with integer bounds, shown through a CYNoeudNumerique node; toString appends
 * min and max to the CYQuestion attributes, and CYQuestionPrix builds on this output.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionNumerique extends CYQuestion implements Serializable {
	static final long serialVersionUID = -5357795949760249297L;
	
	protected int min, max; 
	public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible noeudParent) { return new CYNoeudNumerique(this,  noeudParent); }

	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionNumerique ");
		st.append(super.toString());
		st.append(" min=");
		st.append(min);
		st.append(" max=");
		st.append(max);
		st.append(" ></CYQuestionNumerique>\r\n");
		return st.toString();
	}
}
