/*
 * Read-only view of a question as accessors: identifiers and code, texts in three languages,
 * flags, bounds, measure name and unit, display value, parameters and answer choices, plus a
 * lookup by answer id.
 */
package com.valnono.cyformulaire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface CYQuestionDelegate {
	public String typeAsString();
	public String texteFr();
	public String texteAn();
	public String texteEs();
	public String getCode();
	public int idQuestion();
	public boolean isObligatoire();
	public boolean isRepetable();
	public int fidModele();
	public String nomMesure();
	public int min(); 
	public int max();
	public String unite();
	public boolean isLectureSeule();
	public String display();
	public HashMap<Object, Object> params();
	public ArrayList<CYQuestionChoixReponse> choixReponses();
	public List<CYQuestionDelegate> getRecordsforIdReponse(int idReponse);
}
