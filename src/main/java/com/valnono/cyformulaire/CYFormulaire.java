/*
 * Represents one filled-in instance of a CYModele. initWithModele builds the answer tree from the
 * model's root bloc and stamps a creation time, and most queries (answers, completion, photo
 * count, lookups by question id or code) are forwarded to that root node. A synchronized counter
 * tracks unsaved changes: setNeedSave and prepareSave raise it, a saver takes the value as a token
 * and later hands it to completeSave, which clears the counter only if nothing changed in between.
 * Optional pre-filled answers are found by question id and repetition, and loadReponses feeds
 * stored answers back into the tree.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CYFormulaire implements Serializable
{
    static final long serialVersionUID = 2731295814161563105L;

    /**
     * Set to the current time by every initWithModele overload; tsSave is only set through
     * setTsSave.
     */
    Timestamp tsCree;
    Timestamp tsSave;

    CYNoeudBloc noeudRacine;
 
    CYModele modele;
    ArrayList<CYNoeudDelegate> preRemplis;

    /**
     * A positive value makes isTypeDispatch true; fidClient stays 0 unless the five-argument
     * overload or setFidClient sets it.
     */
    int fidFormulaire;
    int fidClient;


    int currentQuestionIndex;
    int maxNbQuestion;
    int maxMemQuestion;
    String title = "";
    boolean modeEdition = true;
	/**
	 * Zero means nothing is pending; each change adds one, and only completeSave with a matching
	 * token or freshOpen resets it.
	 */
	int saveCount = 0;
    /**
     * Static, so one language setting is shared by every form in the process.
     */
    static String langue = "En"; 

    CYFormulaire() {

	}
    
    /**
     * Resets the counter so that a form that has just been opened does not report pending changes.
     */
    synchronized public void freshOpen() {
    	saveCount = 0;    
    }
    
    /**
     * Returns the current count without changing it; the caller keeps it as the token to pass to
     * completeSave.
     */
    synchronized public int lockSave() {
		System.out.println("FORMS LOCK: "+saveCount);
    	return saveCount;         
    }
    
    synchronized public int prepareSave() {
		saveCount++;
		System.out.println("FORMS PREPARE: "+saveCount);
    	return saveCount;   
    }
    
    synchronized public void setNeedSave() {
    	saveCount++;    
		System.out.println("FORMS NEED SAVE: "+saveCount);
    }

    /**
     * Clears only when no change arrived since the token was taken. Example: a saver takes 3, an
     * edit raises the count to 4, completeSave(3) leaves 4 and returns true; completeSave(4)
     * resets the count to 0 and returns false.
     */
    synchronized public boolean completeSave(int savecount) {
    	if (saveCount == savecount) {
    		saveCount = 0;   
    		System.out.println("FORMS COMPLETE: "+saveCount);
    	}
    	return needToBeSave();

    }

    synchronized public boolean needToBeSave() {
    	return saveCount > 0;    
    }
    
    /**
     * preRemplis is assigned before the root node is built, because the builder receives this
     * partly filled form.
     */
    public static CYFormulaire initWithModele(final CYModele modele,
								       final int fidFormulaire,
								       final int maxNbQuestion,
								       final int maxMemQuestion,
                                       final boolean editable,
								       final ArrayList<CYNoeudDelegate> preRemplis) {
		final CYFormulaire formulaire = new CYFormulaire();
		formulaire.fidFormulaire = fidFormulaire;
		formulaire.modele = modele;
		formulaire.maxNbQuestion = maxNbQuestion;
		formulaire.maxMemQuestion = maxMemQuestion;
		formulaire.preRemplis = preRemplis;
		formulaire.tsCree = new Timestamp(System.currentTimeMillis());
		// The model's root bloc builds the answer tree for this form and is given the form itself.
		formulaire.noeudRacine = modele.getBlocRacine().getAsNoeudRacineforFormulaire(formulaire);
        formulaire.modeEdition = true;

		return formulaire;
    }

    /**
     * No pre-filled answers; fidClient keeps its default of 0.
     */
    public static CYFormulaire initWithModele(final CYModele modele,
    						   final int fidFormulaire,
    						   final int maxNbQuestion,
    						   final int maxMemQuestion) {
	final CYFormulaire formulaire = new CYFormulaire();
	formulaire.fidFormulaire = fidFormulaire;
	formulaire.modele = modele;
	formulaire.maxNbQuestion = maxNbQuestion;
	formulaire.maxMemQuestion = maxMemQuestion;
	formulaire.preRemplis = null;
	formulaire.noeudRacine = modele.getBlocRacine().getAsNoeudRacineforFormulaire(formulaire);
    formulaire.modeEdition = true;
	formulaire.tsCree = new Timestamp(System.currentTimeMillis());
	return formulaire;
    }

    /**
     * Same as the four-argument overload, but also records fidClient.
     */
    public static CYFormulaire initWithModele(final CYModele modele,
    		   final int fidFormulaire,
    		   final int fidClient,
    		   final int maxNbQuestion,
    		   final int maxMemQuestion) {
    	final CYFormulaire formulaire = new CYFormulaire();
    	formulaire.fidFormulaire = fidFormulaire;
    	formulaire.fidClient = fidClient;
    	formulaire.modele = modele;
    	formulaire.maxNbQuestion = maxNbQuestion;
    	formulaire.maxMemQuestion = maxMemQuestion;
    	formulaire.preRemplis = null;
    	formulaire.noeudRacine = modele.getBlocRacine().getAsNoeudRacineforFormulaire(formulaire);
        formulaire.modeEdition = true;
    	formulaire.tsCree = new Timestamp(System.currentTimeMillis());
    	return formulaire;
	}


    public boolean isTypeDispatch() {
		return (fidFormulaire > 0);
    }
	/**
	 * A null list and an empty list both count as not pre-filled.
	 */
	public boolean isPreRemplis() {
		return (preRemplis != null && preRemplis.size() > 0);
    }
    public CYModele getModele() {
		return this.modele;
    }

	public Date getTsSave() {
		return tsSave;
	}

	public int countOfPhotos() {
		return this.noeudRacine.countOfPhotos();
	}

	public Timestamp getTsCree() {
		return tsCree;
	}

    

	public void setFidFormulaire(int fidFormulaire) {
		this.fidFormulaire = fidFormulaire;
	}

	public void setFidClient(int fidClient) {
		this.fidClient = fidClient;
	}

	public void setTsCree(Timestamp tsCree) {
		this.tsCree = tsCree;
	}

	public void setTsSave(Timestamp tsSave) {
		this.tsSave = tsSave;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}
    
	public static void setLangue(String lg) {
		langue = lg;	
	}
	
	public static String getLangue() {
		return langue;	
	}

	/**
	 * Builds a new list on each call, filled by the tree in its own traversal order.
	 */
	public ArrayList<CYNoeudVisible> getReponses() {
	    ArrayList<CYNoeudVisible> reponses = new ArrayList<CYNoeudVisible>();
	    noeudRacine.insertReponseIntoArray(reponses);
	    return  reponses;
	}


    public int getFidClient() {
		return this.fidClient;
    }
    public int getFidFormulaire() {
		return this.fidFormulaire;
    }
    public int fidModele() {
		return this.modele.getIdModele();
    }
    public int getMaxNbQuestion() {
		return this.maxNbQuestion;
    }
	public int getMaxMemQuestion() {
		return this.maxMemQuestion;
    }

	public int getCurrentQuestionIndex() {
		return currentQuestionIndex;
	}

	public void setCurrentQuestionIndex(int currentQuestionIndex) {
		this.currentQuestionIndex = currentQuestionIndex;
	}

	/**
	 * A null avis list on the model, as left by the dispatch-only CYModele constructor, gives
	 * false here.
	 */
	public boolean isAvis() {
		return (modele.getAvis() != null && modele.getAvis().size() > 0);
	}
    public List<?> getAvis() {
		return modele.getAvis();
	}


	public CYNoeudVisible getNoeudForIdQuestion(int fidq, int repetition) {
	return noeudRacine.getNoeudForIdQuestion(fidq, repetition);
    }
	
	public CYNoeudVisible getNoeudForCodeQuestion(String code, final int indexRepetition) {
		return noeudRacine.getNoeudForCodeQuestion(code, indexRepetition);
    }

	/**
	 * defaultValue is returned only when no node matches; a node with an empty answer still
	 * returns that answer.
	 */
	public String getStringValueForCode(final String code, final int indexRepetition, final String defaultValue) {
		CYNoeudVisible noeud = noeudRacine.getNoeudForCodeQuestion(code, indexRepetition);
		if (noeud != null) return noeud.answerAsString();
		return defaultValue;
	}

	public boolean isCompleted() {
		return noeudRacine.isCompleted();
	}

	public CYNoeudBloc getNoeudRacine() {
	return noeudRacine;
    }

	/**
	 * Linear search that returns the first entry matching both the question id and the repetition;
	 * null when there is no list or no match.
	 */
	CYNoeudDelegate getPreRemplis(final int fid, final int repetition) {
		if (preRemplis == null) return null;
		for (int i = 0; i < preRemplis.size(); i++) {
			CYNoeudDelegate del = preRemplis.get(i);
			if (del.fidQuestion == fid && del.noRepetition == repetition) {
				return del;
			}
		}
		return null;
	}
	
    public int getMemoryUse() {
    	return this.noeudRacine.getMemoryUse();

        }

    /**
     * Read from the count the root bloc caches in setQuestions.
     */
    public int getNbQuestion() {
		return noeudRacine.getNbQuestionVisible();
    }
	
	/**
	 * Each pass lets the tree consume entries starting at index and return where it stopped. If it
	 * made no progress, one entry is skipped so the loop still ends: for example, a return of 2
	 * from index 2 moves on to 3. An empty list returns 0 without touching the tree.
	 */
	public int loadReponses(ArrayList<CYNoeudDelegate> reponses) {
		int index = 0;
		while (index < reponses.size()) {
			int nindex = noeudRacine.loadReponseDataFromArray(reponses, index);
			// make sure the index always advances
			if (nindex == index)
				nindex++;
			index = nindex;
		}
		return index;
    }

    /**
     * Needs tsCree, modele and noeudRacine to be non-null, as the initWithModele overloads leave
     * them.
     */
    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<CYFormulaire ");
		sb.append("tsCree=");
		sb.append(tsCree.toString());
		sb.append(" >");
	
		sb.append(modele.toString());
		sb.append("<CYNoeudVisible>");
		sb.append(noeudRacine.toString());
		sb.append("\r\n</CYNoeudVisible>\r\n");
		sb.append("</CYFormulaire>\r\n");
		return sb.toString() ;
	}

	/**
	 * Non-static inner class, so each instance holds a reference to its enclosing form; inside
	 * CYFormulaire the simple name CYAvis resolves to this class, not the top-level one.
	 */
	public class CYAvis implements Serializable {
		private static final long serialVersionUID = 1L;
		boolean isEditable;
		String param;
		String type;
	}
}
