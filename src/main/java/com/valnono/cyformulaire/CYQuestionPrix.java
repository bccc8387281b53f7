/*
 * Price question built on the numeric one and shown through a CYNoeudPrix node.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionPrix extends CYQuestionNumerique implements Serializable {
	static final long serialVersionUID = -5357795949760249297L;
	
	/**
	 * These hide CYQuestionNumerique's min and max, so super.toString() prints the parent's pair
	 * inside the nested tag before this pair.
	 */
	protected int min, max; 
	public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible noeudParent) { return new CYNoeudPrix(this,  noeudParent); }

	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionPrix ");
		st.append(super.toString());
		st.append(" min=");
		st.append(min);
		st.append(" max=");
		st.append(max);
		st.append(" ></CYQuestionPrix>\r\n");
		return st.toString();
	}
}
