/*
 * Free-text question with integer bounds, shown through a CYNoeudTexte node; toString appends min
 * and max after the attributes written by CYQuestion.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionTexte extends CYQuestion implements Serializable {
	static final long serialVersionUID = -4400785098148551076L;
	
	protected int min, max;

	public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible noeudParent) { return new CYNoeudTexte(this,  noeudParent); }

	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionTexte ");
		st.append(super.toString());
		st.append(" min=");
		st.append(min);
		st.append(" max=");
		st.append(max);
		st.append(" ></CYQuestionTexte>\r\n");
		return st.toString();
	}
}
