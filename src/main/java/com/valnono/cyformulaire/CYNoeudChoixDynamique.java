package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CYNoeudChoixDynamique extends CYNoeudReponseTexte implements Serializable {
	
	private static final long serialVersionUID = 4883121524873409316L;
	
	CYNoeudChoixDynamique(CYQuestion q, CYNoeudVisible parent) {		
		super(q, parent);
		className = "ChoixDynamique";
	}
	
	/**
	 * For question type 14 that is not already hidden, the validAnswers list in preRempli decides.
	 * An empty or missing list hides the node and a non-empty one shows it.
	 */
	public boolean hidden() {
		// Cache le choix dynamique s'il n'a aucune reponse valide
		boolean b = super.hidden();
		if (preRempli != null && !b && question.typeQuestion ==  CYQuestion.CYTypeChoixDynamique) {
			List<Object> validAnswers = preRempli.stringListForKey("validAnswers", new ArrayList<Object>());
			if (validAnswers.size() == 0) b = true;
			else b = false;
		}
		return b;
	}
		
	public String toString() {
		
		return new StringBuffer().append("<CYNoeud"+className+" ")
		.append(super.toString())
		.append(" choixDynamique=")
		.append(answerAsString())
		.append(" ></CYNoeud"+className+">\r\n").toString();
	}
}
