/*
 * GPS question carrying min and max bounds; it is shown through a CYNoeudGPS node, and toString
 * appends both bounds after the attributes written by CYQuestion.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionGPS extends CYQuestion implements Serializable {
	private static final long serialVersionUID = 6561722869900740056L;
	
	protected int min; 
	
	protected int max;
	
	public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible noeudParent) { return new CYNoeudGPS(this,  noeudParent); }

	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionGPS ");
		st.append(super.toString());
		st.append(" min=");
		st.append(min);
		st.append(" max=");
		st.append(max);
		st.append(" ></CYQuestionGPS>\r\n");
		return st.toString();
	}
}
