/*
 * Scan question with integer bounds whose node factory returns the concrete CYNoeudScan type, so
 * callers holding a CYQuestionScan need no cast.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionScan extends CYQuestion implements Serializable {
	protected int min, max; 
	public CYNoeudScan  getAsNoeudVisible(CYNoeudVisible noeudParent) { return new CYNoeudScan(this,  noeudParent); }

	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionScan ");
		st.append(super.toString());
		st.append(" min=");
		st.append(min);
		st.append(" max=");
		st.append(max);
		st.append(" ></CYQuestionScan>\r\n");
		return st.toString();
	}
}
