/*
 * Choice question holding an ordered answer list whose entries may nest sub-question blocks; code
 * lookups search this question first, then each answer's block in list order.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.ArrayList;

public class CYQuestionChoix extends CYQuestion implements Serializable {
	static final long serialVersionUID = -2880198550941291179L;
	ArrayList<CYQuestionChoixReponse> choixReponses; 
	
	public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible noeudParent) {return new CYNoeudChoix(this, noeudParent); }
	
	@Override
	public CYQuestion getQuestionFromCode(String code) {
		if(this.code != null && this.code.equals(code)) {
			return this;
		}

		// Depth first: the first answer whose sub-block holds the code wins, so the same code
		// under a later answer is never reached.
		for (CYQuestionChoixReponse rep : choixReponses) {
			CYQuestion result = rep.getQuestionFromCode(code);
			if(result != null) return result;
		}
		
		return null;
	}

	// Position of the answer carrying the given code, or null if none matches
	public Integer getIndexRepFromCode(String code) {
		int index = 0;
		for (CYQuestionChoixReponse rep : choixReponses) {
			// Zero-based, so a match on the third answer yields 2; answers whose code is null are
			// skipped.
			if(rep.code != null && rep.code.equals(code)) return new Integer(index);
			index++;
		}

		return null;
	}

	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionChoix ");
		st.append(super.toString());
		st.append(" >\r\n");
		for (CYQuestionChoixReponse cyQuestionChoixReponse : choixReponses) {
			st.append(cyQuestionChoixReponse.toString());
		}
		st.append("</CYQuestionChoix>\r\n");
		return st.toString();
	}
}
