/*
 * Measurement question with integer bounds, a measure name and a unit; it is shown through a
 * CYNoeudMesure node, and toString writes the bounds unquoted and the name and unit in quotes.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionMesure extends CYQuestion implements Serializable {

	static final long serialVersionUID = 6796204998459803822L;
	int min;
	int max;
	String nomMesure;
	String unite;
	
	public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible noeudParent) { return new CYNoeudMesure(this,  noeudParent); }

	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionMesure ");
		st.append(super.toString());
		st.append(" min=");
		st.append(min);
		st.append(" max=");
		st.append(max);
		st.append(" nomMesure=\"");
		st.append(nomMesure);
		st.append("\" unite=\"");
		st.append(unite);
		st.append("\" ></CYQuestionMesure>\r\n");
		return st.toString();
	}
}
