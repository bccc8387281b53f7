/*
 * One answer of a choice question: an id, texts in three languages, an optional code and an
 * optional block of sub-questions that code lookups descend into.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionChoixReponse implements Serializable {
	static final long serialVersionUID = 7463277879947863201L;
	
	int idChoix;
	String texteFr, texteAn, texteEs;
	CYQuestionBloc blocSousQuestion;
	String code;
	
	public int IdChoix() { return idChoix; }
	public String TexteFr() { return texteFr; }
	public String TexteAn() { return texteAn; }
	public String TexteEs() { return texteEs; }
	public CYQuestionBloc BlocSousQuestion() { return blocSousQuestion; }
	
	/**
	 * Starts with no sub-question block and a null code; setBlocSousQuestion and setCode fill them
	 * in.
	 */
	public CYQuestionChoixReponse(int idChoix, String texteFr, String texteAn, String texteEs) {
		this.idChoix = idChoix;
		this.texteFr = texteFr;
		this.texteAn = texteAn;
		this.texteEs = texteEs;
		this.blocSousQuestion = null;
	}
	
	public void setCode (String code) { this.code = code; }
	/**
	 * Delegates the search to the sub-question block, so an answer without a block yields null.
	 */
	public CYQuestion getQuestionFromCode(String code) {
		CYQuestionBloc blocSousQuestion = this.BlocSousQuestion();
		if(blocSousQuestion != null) return blocSousQuestion.getQuestionFromCode(code);
		return null;
	}
	public void setBlocSousQuestion(CYQuestionBloc bloc) {
		this.blocSousQuestion = bloc;
	}
	
	/**
	 * Writes idChoix, texteFr and texteAn as attributes, then the nested block's own text when one
	 * is set.
	 */
	public String toString(){
		StringBuffer st = new StringBuffer();
		st.append("<CYQuestionChoixReponse idChoix=");
		st.append(idChoix);
		st.append(" texteFr=\"");
		st.append(texteFr);
		st.append("\" texteAn=\"");
		st.append(texteAn);
		st.append("\" >\r\n");
		if(blocSousQuestion != null) {
			st.append(blocSousQuestion.toString());
		}
		st.append("</CYQuestionChoixReponse>\r\n");
		return st.toString();
	}

}
