/*
 * Represents a single-choice question in the answer tree, storing the selected index and the
 * chosen answer. When the chosen answer has a non-empty sub-question block, it also holds a child
 * block node built for that choice. Visible node and question counts are this node (1) plus the
 * block's counts. They are recomputed on every selection change and every child change, then
 * passed up the parent chain until the root marks the form as needing a save. Lookups, completion,
 * answer-array loading and saving, and index navigation handle this node first and then descend
 * into the block.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CYNoeudChoix extends CYNoeudVisible implements Serializable {
	
	static final long serialVersionUID = 172049572782179249L;
	
	/**
	 * The selected answer; null when nothing is chosen or the stored index is outside the choice
	 * list.
	 */
	CYQuestionChoixReponse choixSelectionne = null;
	/**
	 * The sub-question block for the current choice; it is replaced on each selection change, so
	 * sub-answers entered under an earlier choice are dropped.
	 */
	CYNoeudBloc noeudBlocSousQuestions = null;
	
	/**
	 * An index into the question's choixReponses; -1 means no selection.
	 */
	int selectedIndex = -1;
	
	CYNoeudChoix(CYQuestion q, CYNoeudVisible parent) {
		super(q, parent);
		loadPreRempli();
	}
	
	public void setIntValue(int v) {
		if (v != selectedIndex){
			setChoixIndex(v);
		}
	}
	
	/**
	 * Adds the length of the displayed answer label to the memory use of the sub block, if there
	 * is one.
	 */
	public int getMemoryUse() {
		return answerAsString().length() + ( (noeudBlocSousQuestions != null)?noeudBlocSousQuestions.getMemoryUse():0);
	}
	
	public int getFidReponse() {
		if (choixSelectionne != null) {
			return choixSelectionne.idChoix;
		}
		return 0;
	}
	
	public int getFidReponseAtIndex(int index) {
		CYQuestionChoix q = (CYQuestionChoix)question;
		if (index >-1 && index < q.choixReponses.size()) {
			choixSelectionne = q.choixReponses.get(index);
			return choixSelectionne.idChoix;
		}
		return 0;
	}
	
	public int getSelectedIndex() {		
		return selectedIndex;
	}
	
	public CYNoeudBloc getBloc() {
		return noeudBlocSousQuestions;
	}
	
	
	/**
	 * Searches this node and its own subtree through super first, then the sub block; returns null
	 * if neither has a match.
	 */
	public CYNoeudVisible getNoeudForIdQuestion(int fidQuestion, int noRep) {
		CYNoeudVisible childNoeud = super.getNoeudForIdQuestion(fidQuestion, noRep);
		if (childNoeud != null)
			return childNoeud;
		  else if (noeudBlocSousQuestions != null) {
			  childNoeud = noeudBlocSousQuestions.getNoeudForIdQuestion(fidQuestion, noRep);
			  if (childNoeud != null)
				  return childNoeud;
		}
		return null;
	}

	public CYNoeudVisible getNoeudForCodeQuestion(String codeQuestion, int noRep) {
		CYNoeudVisible childNoeud = super.getNoeudForCodeQuestion(codeQuestion, noRep);
		if (childNoeud != null)
			return childNoeud;
		  else if (noeudBlocSousQuestions != null) {
			  childNoeud = noeudBlocSousQuestions.getNoeudForCodeQuestion(codeQuestion, noRep);
			  if (childNoeud != null)
				  return childNoeud;
		}
		return null;
	}
		
	/**
	 * Scans for the choice whose idChoix equals the integer and selects it by position; with ids 7
	 * and 9, the value 9 selects index 1 and returns true. An unknown id clears the selection to
	 * -1, and any non-Integer value is ignored; both return false.
	 */
	public boolean setValue(Object o) { // value est un entier qui est le fidChoix
		
		if (o instanceof Integer) {
			int fid = ((Integer)o).intValue();
			CYQuestionChoix q = (CYQuestionChoix)question;
			for (int i = 0; i< q.choixReponses.size(); i++) {
				if (q.choixReponses.get(i).idChoix == fid) {
					setChoixIndex(i);
					return true;
				}
			}
			setChoixIndex(-1);
		}
		return false;
	}
	
	
	public void setChoixIndex(int index) {
		// The early return keeps the existing block and its sub-answers when the same index is
		// chosen again.
		if (selectedIndex == index) return;
		
		CYQuestionChoix q = (CYQuestionChoix)question;
		
		// Both fields are cleared before the range check, so an index such as -1 or size() leaves
		// no choice and no block, while selectedIndex still keeps that value.
		choixSelectionne = null;
		noeudBlocSousQuestions = null;
		
		selectedIndex = index;
		nbQuestionVisible = 1;		// la question parent est toujours 1
		nbNoeudVisible = 1;		// la question parent est toujours 1

		if (index >-1 && index < q.choixReponses.size()) {
			choixSelectionne = q.choixReponses.get(index);		
			if (choixSelectionne != null) {					
				if ((choixSelectionne.blocSousQuestion != null) && (choixSelectionne.blocSousQuestion.sousQuestions.size() > 0)) {
									
						noeudBlocSousQuestions = choixSelectionne.blocSousQuestion.getNoeudBlocAsNoeudChoix(this);
						
						noeudBlocSousQuestions.setCountAsVisible(false); // uniquement la question doit etre comptee visible
						
						// For example, a block with 3 visible questions makes this node report 1 +
						// 3 = 4.
						nbQuestionVisible += noeudBlocSousQuestions.nbQuestionVisible;
						nbNoeudVisible += noeudBlocSousQuestions.nbNoeudVisible;
				}
			}
		} 
		// Recomputes the counts and notifies the parent, so that ancestors' counts include the new
		// block.
		formulaireModifie(null);	
		setModifie();
	}
	
	
	/**
	 * Called after a change below this node; the enfant argument is not read. The counts are
	 * rebuilt from the block, then either the parent is notified or, at the root, the form is
	 * marked as needing a save.
	 */
	public void formulaireModifie(CYNoeudVisible enfant) {		
		nbNoeudVisible = 1;		// la question parent est toujours 1
		nbQuestionVisible = 1;		// la question parent est toujours 1
		if (noeudBlocSousQuestions != null) {
			nbNoeudVisible += noeudBlocSousQuestions.nbNoeudVisible;
			nbQuestionVisible += noeudBlocSousQuestions.nbQuestionVisible;
		} 
		if (noeudParent != null) noeudParent.formulaireModifie(this);
		else formulaire.setNeedSave();
	}
	
	/**
	 * Encodes the chosen idChoix as decimal text in UTF-8, so id 42 becomes the two bytes of "42";
	 * with no choice it returns an empty array.
	 */
	public byte[] answerAsData() {
		byte[] data = new byte[0];
		if (choixSelectionne != null) {
			String s = "" + choixSelectionne.idChoix;
			try {
				data = s.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(" cannot converted encoding");
			}
		}
		return data;
	}

	/**
	 * Language codes are compared case-insensitively: "En" or "An" gives texteAn, "ES" gives
	 * texteEs, and any other code gives texteFr.
	 */
	public String answerAsString() {
		if (choixSelectionne != null) {
			if (CYFormulaire.getLangue().equalsIgnoreCase("En") || CYFormulaire.getLangue().equalsIgnoreCase("An")) return choixSelectionne.texteAn;
			else if (CYFormulaire.getLangue().equalsIgnoreCase("ES")) return choixSelectionne.texteEs;
			else return choixSelectionne.texteFr;
		}  else {
			return "";
		}
	}
	
	
	/**
	 * i must be a valid position in choixReponses; otherwise the list get throws.
	 */
	public String choixAtIndexAsString(int i) {		
		CYQuestionChoix q = (CYQuestionChoix)question;
		CYQuestionChoixReponse c = q.choixReponses.get(i);
		if (CYFormulaire.getLangue().equalsIgnoreCase("En") || CYFormulaire.getLangue().equalsIgnoreCase("An")) return c.texteAn;
		else if (CYFormulaire.getLangue().equalsIgnoreCase("ES")) return c.texteEs;
		else return c.texteFr;
	} 
	
	/**
	 * Slot 0 holds "-" for no choice, so label i is at i+1 and matches selectedIndex+1; 3 choices
	 * give an array of length 4.
	 */
	public String[] getChoixReponses() {
		String[] reponse = new String[nbChoix()+1];
		reponse[0] = "-";
		
		for (int i = 0; i < nbChoix(); i++) {
			reponse[i+1] = choixAtIndexAsString(i);
		}
		
		return reponse;
	}
	
	public int nbChoix() {
		return ((CYQuestionChoix)question).choixReponses.size();
	}

	public int fidReponse() {
		if (choixSelectionne != null) {
			return choixSelectionne.idChoix;
		}
		return 0;
	}
	
	
	/**
	 * The node is complete only if its own check passes and the sub block, when present, is
	 * complete too.
	 */
	public boolean isCompleted() {
		if (! super.isCompleted()) return false;
		if (noeudBlocSousQuestions != null) 
			return noeudBlocSousQuestions.isCompleted();
		else 
			return true;
	}
	
	/**
	 * Index 0 is this node, and index noQ maps to block index noQ-1: with nbQuestionVisible 4, noQ
	 * 2 becomes block.questionVisibleAtIndex(1). Indexes past the count return null.
	 */
	public CYNoeudVisible questionVisibleAtIndex(int noQ) {
		if (noQ >= nbQuestionVisible) return null; // test de quelque chose qui n'est pas la

		if (noQ == 0) return this;
		else noQ--;
		
		if  (! (choixSelectionne != null && choixSelectionne.blocSousQuestion != null && choixSelectionne.blocSousQuestion.sousQuestions.size() > 0))
		{
			System.out.println(" pas suposer ");
			return null;
		}

		if (noQ < noeudBlocSousQuestions.nbQuestionVisible)
		{
			 return noeudBlocSousQuestions.questionVisibleAtIndex(noQ);
		}
		System.out.println(" pas suposer ");
		return null;
	}
	
	/**
	 * Uses the same mapping as questionVisibleAtIndex but with node counts, so 0 is this node and
	 * the rest are offset by one into the block.
	 */
	public CYNoeudVisible noeudVisibleAtIndex(int noQ) {
		if (noQ >= nbNoeudVisible) return null; // Etonnant !
		
		if (noQ == 0) return this;
		else noQ--;
		
		if  (! (choixSelectionne != null && choixSelectionne.blocSousQuestion != null && choixSelectionne.blocSousQuestion.sousQuestions.size() > 0))
		{
			System.out.println(" pas suposer ");
			return null; // pas atteignable normalement
		}

		if (noQ < noeudBlocSousQuestions.nbNoeudVisible)
		{
			 return noeudBlocSousQuestions.noeudVisibleAtIndex(noQ);
		}
		System.out.println(" pas suposer ");
		return null;
	}

	/**
	 * The block's numbering starts right after this node's own number; any other child gets 0.
	 */
	public int noNoeudOfChildren(CYNoeudVisible child) {
		if (child == noeudBlocSousQuestions) return noNoeud()+1;
		else return 0;
	}
	
	public int noQuestionOfChildren(CYNoeudVisible child) {
		if (child == noeudBlocSousQuestions) return noQuestion()+1;
		else return 0;
	}


	/**
	 * Reads this node's entry and then the block's entries, in the same order
	 * insertReponseDataIntoArray writes them. no is the running array position, and the advanced
	 * value is returned to the caller.
	 */
	public int loadReponseDataFromArray(ArrayList<CYNoeudDelegate> reponseArrayData, int no) {
		no = super.loadReponseDataFromArray(reponseArrayData, no);
		if (noeudBlocSousQuestions != null) {
			no = noeudBlocSousQuestions.loadReponseDataFromArray(reponseArrayData, no);
		}
		return no;
	}	

	public void insertReponseDataIntoArray(ArrayList<CYNoeudDelegate> a) {
		super.insertReponseDataIntoArray(a);
		if (noeudBlocSousQuestions != null) {
			noeudBlocSousQuestions.insertReponseDataIntoArray(a);
		}		
	}

	public void insertReponseIntoArray(ArrayList<CYNoeudVisible> a) {
		super.insertReponseIntoArray(a);
		if (noeudBlocSousQuestions != null) {
			noeudBlocSousQuestions.insertReponseIntoArray(a);
		}		
	}

	/**
	 * Only photos inside the sub block are counted; the choice itself contributes none.
	 */
	public int countOfPhotos() {
		int count = 0;
		
		if (noeudBlocSousQuestions != null) {
			count += noeudBlocSousQuestions.countOfPhotos();
		}
		return count;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("<CYNoeudChoix ");
		sb.append(super.toString());
		 
		sb.append(" choix=\"");
		sb.append(answerAsString());
		 
		sb.append("\" >\r\n");
		
		if (noeudBlocSousQuestions != null) {
			sb.append(noeudBlocSousQuestions.toString());
		}
		
		sb.append("</CYNoeudChoix>\r\n");
		return sb.toString();
	}
}
