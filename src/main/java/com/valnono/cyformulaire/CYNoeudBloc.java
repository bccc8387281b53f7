/*
 * Node that groups child nodes and forms the inner levels of a form's answer tree. It caches
 * counts summed from its children: visible nodes, plus one for itself when countAsVisible is set,
 * visible questions, and memory use. setQuestions recomputes these counts. Index lookups walk the
 * children, subtracting each child's count until the index falls inside one of them. Searches by
 * question id or code check this node first and then the children in order. A change reported
 * through formulaireModifie refreshes the counts upward, and the root, which has no parent, marks
 * the form as needing a save.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CYNoeudBloc extends CYNoeudVisible
	implements Serializable
{
	static final long serialVersionUID = 3820897306078966264L;
	List<CYNoeudVisible> questions;
 	/**
 	 * When true, this bloc takes one visible-node index of its own, the first in its range.
 	 */
 	boolean countAsVisible;
    private boolean isDirty;

 	/**
 	 * setCountAsVisible runs setQuestions while questions is still null, which creates an empty
 	 * list and sets nbNoeudVisible to 1.
 	 */
 	CYNoeudBloc(CYQuestion question, CYNoeudVisible parent)
    {
        super(question, parent);
        setCountAsVisible(true);
        nbNoeudVisible = 1;
        nbQuestionVisible = 0;
	}

 	public boolean isVisible() {
 		return countAsVisible;
 	}

 	public List<CYNoeudVisible> getQuestions() {
 		return questions;
 	}


 	public CYNoeudVisible getNoeudForIdQuestion(final int questionId, final int repetition)	
 	{
        // A match on this node itself wins before any child is searched.
        final CYNoeudVisible result = super.getNoeudForIdQuestion(questionId,repetition);
        if (result != null)
            return result;
        final Iterator<?> e = questions.iterator();
        while (e.hasNext())	{
 			final CYNoeudVisible nd = (CYNoeudVisible)e.next();
 			final CYNoeudVisible trouve = nd.getNoeudForIdQuestion(questionId, repetition);
 			if (trouve != null)
 			{
 				return trouve;
 			}
 		}
         return null;
 	}
 	
 	 public CYNoeudVisible getNoeudForCodeQuestion(String code, final int repetition)       
 	 {
     	CYNoeudVisible result = super.getNoeudForCodeQuestion(code, repetition);
         if (result != null)
             return result;
         Iterator<?> e = questions.iterator();
         while (e.hasNext())        {
             CYNoeudVisible nd = (CYNoeudVisible)e.next();
             result = nd.getNoeudForCodeQuestion(code,repetition);
             if (result != null)
                 return result;
         }
         return null;
 	 }

    public String questionForLangue(String langue) {
         StringBuffer text= new StringBuffer();
        CYNoeudVisible parent = noeudParent;
        String theText = null;
        // A hidden bloc under a choice node is labelled with the parent's question, followed by ":
        // " and the parent's answer.
        if (!countAsVisible && (parent instanceof CYNoeudChoix)) {
            text.append(noeudParent.questionForLangue(langue));
            text.append(": "+noeudParent.answerAsString());
        } else {
            // Otherwise the label is the first non-null descriptionOfBloc among the children,
            // falling back to the inherited question text.
            Iterator<?> e = questions.iterator();
            while (e.hasNext()) {
                CYNoeudVisible nd = (CYNoeudVisible)e.next();
            theText = nd.descriptionOfBloc();
            if (theText != null)
                break;
        }
        if (theText != null) {
            text.append(theText);
        } else
            text.append(super.questionForLangue(langue));

        // A repetition number is added under a repeatable parent when this bloc spans more than
        // two visible nodes or is not the first repetition; noRepetition 1 shows " (2)".
        if ((parent instanceof CYNoeudRepetable) && (nbNoeudVisible > 2 || noRepetition > 0)) {
            text.append(" "+"(");
            text.append(noRepetition+1);
            text.append(")");
        }
        }
        return text.toString() ;
 	}

    /**
     * The children's counts are read, not recomputed, so they must already be current. Example:
     * children with 2 and 3 visible nodes plus countAsVisible give nbNoeudVisible 6.
     */
    public void setQuestions(List<CYNoeudVisible> value) {
    	questions = value;
    		if (value ==  null) questions = new ArrayList<CYNoeudVisible>();
    		nbNoeudVisible = 0;
    		nbQuestionVisible = 0;
    		memoryUse = 0;
    		for (int i = 0; i < questions.size(); i++) {
			CYNoeudVisible noeud = questions.get(i);
			nbNoeudVisible += noeud.nbNoeudVisible;
			nbQuestionVisible += noeud.nbQuestionVisible;
			memoryUse += noeud.getMemoryUse();
    		}

    		if (countAsVisible)     nbNoeudVisible++;           
        }

    /**
     * Re-running setQuestions adds or drops this bloc's own visible-node slot.
     */
    public void setCountAsVisible(boolean value) {
 		countAsVisible = value;
 		setQuestions(questions);
    }

 	/**
 	 * True as soon as any child is read-only; a bloc with no children gives false.
 	 */
 	public boolean isReadOnly() {
    	for (int i = 0; i < questions.size(); i++) {
 			CYNoeudVisible noeud = questions.get(i);
                if(noeud.isReadOnly()) 
                	return true;
 		}
 		return false;
    }

    /**
     * The inherited check comes first, then every child must be completed; with no children the
     * inherited result decides.
     */
    public boolean isCompleted() {
        if (!super.isCompleted())
            return false;
        Iterator<?> e = questions.iterator();
        while (e.hasNext()){
            CYNoeudVisible q = (CYNoeudVisible)e.next();
            if (!q.isCompleted()) 
                return false;
        }
        return true;
    }
    
    /**
     * Only the children are consulted; a bloc with no children is never answered.
     */
    public boolean isAnswered() {
    	for (int i = 0; i < questions.size(); i++) {
			CYNoeudVisible noeud = questions.get(i);
                        if(noeud.isAnswered()) 
                        	return true;
		}
    	
        return false;
    }

    
    /**
     * An index past the end wraps to 0. Example: children with 2 and 3 questions and index 3 go to
     * the second child with index 1.
     */
    public CYNoeudVisible questionVisibleAtIndex(int index) {
 		if (index >= nbQuestionVisible) index = 0;
 		for (int i = 0; i < questions.size(); i++) {
 			CYNoeudVisible noeud = questions.get(i);
             if (index < noeud.nbQuestionVisible)
                 return noeud.questionVisibleAtIndex(index);
             index -= noeud.nbQuestionVisible;
         }
         // Reached when the bloc has no visible questions, because index 0 then fits no child.
         return null;
    }

    /**
     * Example with countAsVisible and children of 2 and 3 visible nodes: index 0 returns this
     * bloc, index 3 becomes 2, skips the first child and reaches index 0 of the second child, and
     * index 6 or more returns null.
     */
    public CYNoeudVisible noeudVisibleAtIndex(int index) {
 		if (index >= nbNoeudVisible) return null;
 		int i = 0;
 		if (countAsVisible) {
 			if (index == 0) return this;
 			index--;
 		}
 		for (i = 0; i < questions.size(); i++) {
 			CYNoeudVisible noeud = questions.get(i);
 			if (index < noeud.nbNoeudVisible && noeud.nbNoeudVisible > 0)
 				return noeud.noeudVisibleAtIndex(index);
 			index -= noeud.nbNoeudVisible;
 		}
 		System.out.println(" pas suposer ");
 		return null;
    }

 	/**
 	 * Returns this bloc's own number plus the offset of a direct child, counting this bloc's own
 	 * slot. Example: with countAsVisible and a first child of 2 nodes, the second child is at
 	 * noNoeud() + 3. Returns 0 when the node is not a direct child.
 	 */
 	public int noNoeudOfChildren(final CYNoeudVisible noeudRecherche) {
 		int result = 0;
 		if (countAsVisible)
 			result++;
 		Iterator<?> e = questions.iterator();
 		while (e.hasNext()) {
 			CYNoeudVisible nd = (CYNoeudVisible)e.next();
 			if (noeudRecherche == nd)	
 				return result + noNoeud();	
 			result +=nd.nbNoeudVisible;
 		}
 		return 0;
 	}

    /**
     * Same offset rule as noNoeudOfChildren, counted in visible questions and without a slot for
     * the bloc itself.
     */
    public int noQuestionOfChildren(final CYNoeudVisible noeudRecherche) {
    	int result = 0;
    	Iterator<?> e = questions.iterator();
    	while (e.hasNext()) {
	        CYNoeudVisible nd = (CYNoeudVisible)e.next();
		    if (noeudRecherche == nd)  	return result + noQuestion();
		    result +=nd.nbQuestionVisible;
    	}
     	return 0;
    }

     /**
      * The running index is passed through each child in order; a child returning -1 stops the
      * walk and -1 is returned.
      */
     public int loadReponseDataFromArray(final ArrayList<CYNoeudDelegate>ar, final int startIndex) {
		int i = startIndex;
		for (int ir = 0; ir < questions.size(); ir++) {
			CYNoeudVisible noeud = questions.get(ir);
			i = noeud.loadReponseDataFromArray(ar, i);
			if (i == -1) break;
		}
		return i;
    }

    public void insertReponseDataIntoArray(final ArrayList<CYNoeudDelegate> ar) {
		for (int i = 0; i < questions.size(); i++) {
			CYNoeudVisible noeud = questions.get(i);
			noeud.insertReponseDataIntoArray(ar);
		}
    }

    public void insertReponseIntoArray(final ArrayList<CYNoeudVisible> ar) {
    	for (int i = 0; i < questions.size(); i++) {
			CYNoeudVisible noeud = questions.get(i);
			noeud.insertReponseIntoArray(ar);
		}
    }
    
    /**
     * A bloc has no value of its own, so setting one does nothing and setValue reports false.
     */
    public void setIntValue(int r) {
    }
    
    public boolean setValue(Object r) {

        return false;
    }

    
    /**
     * Counts are refreshed before notifying the parent because the parent's setQuestions sums this
     * bloc's cached counts. At the root, the change is recorded on the form's save counter.
     */
    public void formulaireModifie(CYNoeudVisible q) {
    setQuestions(questions);
    if (noeudParent != null) 
            noeudParent.formulaireModifie(this);
    else   {
            formulaire.setNeedSave();
            setDirty(true);
        }
    }


    

 	/**
 	 * A bloc has no answer text of its own.
 	 */
 	public String answerAsString() {
 		return "";
    }

 	public int typeDisplay() {
    	return CYDISPLAY_BLOCK;
    }
    

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<CYNoeudBloc " );
		sb.append(super.toString());
		sb.append(" >");
		
		for (int i = 0; i < questions.size(); i++) {
			CYNoeudVisible noeud = questions.get(i);
			sb.append(noeud.toString());
		}
		sb.append("</CYNoeudBloc>\r\n");
		return sb.toString();
	}
	

	/**
	 * Sums the photos of the children only; the bloc itself adds none.
	 */
	public int countOfPhotos() {
    	int i = 0;
    	Iterator<?> e = questions.iterator();
     	while (e.hasNext())    {
         	CYNoeudVisible nd = (CYNoeudVisible)e.next();
         	i += nd.countOfPhotos();
         }
         return i;

     }

	/**
	 * Set to true by the root on each change; only an outside call with false clears it.
	 */
	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean isDirty() {
		return isDirty;
	}




}
