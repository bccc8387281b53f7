/*
 * Base node of a form's answer tree. Each node wraps one CYQuestion, takes its repetition number,
 * indentation and form from its parent, and may fetch prefilled data from the form. Navigation,
 * numbering, bloc membership and change tracking are passed up through noeudParent to the root,
 * which has no parent and an indentation of -1. Subclasses supply the answer through
 * answerAsString and setValue. The answered, mandatory, completed and save-data checks are all
 * computed from that string's bytes, and saved answers are matched back in order by
 * loadReponseDataFromArray.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

public abstract class CYNoeudVisible implements Serializable {
    static final long serialVersionUID = 6788985127696716322L;
	CYQuestion			question;
	CYNoeudVisible		noeudParent;		// Bloc
	/**
	 * Repetition index copied from the parent. It is 0 at the root, and
	 * getNoeudBlocAsNoeudRepetable sets it for each repeated bloc.
	 */
	int				noRepetition;
	int				niveauIndentation;
	/**
	 * Both counts are 1 only for a visible node with a positive question id, and 0 otherwise. The
	 * index lookups below rely on them.
	 */
	int				nbNoeudVisible = 0;
	int				nbQuestionVisible = 0;
	CYFormulaire		formulaire;
	/**
	 * Byte length of the answer data, refreshed each time formulaireModifie passes through this
	 * node.
	 */
	int				memoryUse;
	/**
	 * Prefilled data for this question and repetition, or null. When present, its keys override
	 * the question's params in hidden, isReadOnly and descriptionOfBloc.
	 */
	CYNoeudDelegate	preRempli;
	Timestamp			tsModifie;
	
	protected CYNoeudVisible(CYQuestion unQuestion, CYNoeudVisible unNoeudParent) {
		question = unQuestion;
		noeudParent = unNoeudParent;
		if(noeudParent != null){
			noRepetition 	= noeudParent.noRepetition;
			// Children of a repeatable or choice node stay on the parent's level, and others go
			// one deeper. Example: the root at -1 puts its direct children at 0, and a plain bloc
			// at 0 puts its children at 1.
			niveauIndentation 	= noeudParent.niveauIndentation + ((noeudParent instanceof CYNoeudRepetable || noeudParent instanceof CYNoeudChoix)? 0 : 1);
			formulaire		= noeudParent.formulaire;
		}else{
			niveauIndentation 	= -1;
			noRepetition 	= 0;
		}
		// Only questions with a positive id look up prefilled data and can count as visible.
		// formulaire must already be set at this point, and for a non-root node the parent
		// supplies it.
		if(question.idQuestion > 0){
			preRempli = formulaire.getPreRemplis(question.idQuestion, noRepetition);
			// hidden() reads preRempli, so the lookup above has to run first.
			if(!this.hidden()){
			    nbQuestionVisible = 1;
			    nbNoeudVisible = 1;
	        }
		}
		tsModifie = null;
	}
	
	public CYQuestion getQuestion(){
	    return question;
	}
	
	public CYNoeudVisible getBlocParent(){
	    return noeudParent;
	}
	
	/**
	 * The question's "hidden" param gives the default and prefilled data overrides it. A dynamic
	 * choice whose prefilled data has an empty or missing "validAnswers" list is also hidden.
	 */
	public boolean hidden(){
	    boolean hidden = question.boolValueForKey("hidden", false);
	    if(preRempli != null){
	    	hidden = preRempli.boolValueForKey("hidden", hidden);
	    }
	    if(!hidden && preRempli != null && question.typeQuestion == CYQuestion.CYTypeChoixDynamique)
	        hidden = preRempli.stringListForKey("validAnswers", new ArrayList<Object>()).size() == 0;
	    return hidden;
	}
	
	public void setTsModifie(Timestamp unTs){
		tsModifie = unTs;
	}
	
	public void setModifie(){
		tsModifie = new Timestamp(System.currentTimeMillis());
	}
	
	/**
	 * A prefilled isReadOnly value wins; without prefilled data, the question's read-only flag
	 * applies.
	 */
	public boolean isReadOnly(){
		if(preRempli != null){
			return preRempli.boolValueForKey("isReadOnly", question.isLectureSeule());
		}else{
			return question.isLectureSeule();
		}
	}
	
	public int getNiveauIndentation(){
		return niveauIndentation;
	}
	public int getNoRepetition(){
		return noRepetition;
	}
	public CYFormulaire getFormulaire(){
	    return formulaire;
	}
	public int getMemoryUse(){
		return memoryUse;
	}
	public Timestamp getTsModifie(){
		return tsModifie;
	}
	
	public int typeQuestion(){
		return this.question.typeQuestion;
	}
	
	public boolean isPreRempli(){
		return preRempli != null;
	}
	
	/**
	 * Builds a bounds label from min() and max(), with Spanish words when the form language is Es.
	 * Example: min 2 and max 10.5 give "min=2, max=10.5".
	 */
	public String texteMinMax(){
		StringBuffer sb = new StringBuffer();
		double min = this.min();
		double max = this.max();
		String sMin = "min";
		String sMax = "max";
		if(CYFormulaire.langue.equalsIgnoreCase("Es")){
			sMin = "mínimo";
			sMax = "máximo";
		}
		// Equal bounds give an empty text, and this includes the default pair 0 and 0.
		if(min == max){
			return "";
		}
		if(min != 0){
			int iMin = (int) min;
			// Whole values print without decimals: 5.0 gives min=5, while 2.5 stays min=2.5.
			if((min - iMin) == 0){
				sb.append(sMin +"=" + iMin);
			}else{
				sb.append(sMin +"=" + min);
			}
		}
		if(max != 0){
			int iMax= (int) max;
			// The separator is added only when a min part was written, so min 0 and max 10 give
			// "max=10".
			if(min != 0){
				sb.append(", ");
			}
			if((max - iMax) == 0){
				sb.append(sMax + "=" + iMax);
			}else{
				sb.append(sMax + "=" + max);
			}
			
		}
		return sb.toString();
	} 

	
    /**
     * Matches only this node on both question id and repetition. Container subclasses can override
     * this to search their children.
     */
    public CYNoeudVisible getNoeudForIdQuestion(int idQuest, int rep){
    	if(question.getIdQuestion() == idQuest && noRepetition == rep){
    		return this;
    	}else{
    		return null;
    	}
    }
    
    public CYNoeudVisible getNoeudForCodeQuestion(String codeQ, int rep){
    	System.out.println("CODE: " + question.getCode());
    	if(question.getCode().equals(codeQ) && noRepetition == rep){
    		return this;
    	}else{
    		return null;
    	}
    }
    
    /**
     * A leaf holds at most one visible node, so an index of 0 returns this node only when it is
     * visible.
     */
    public CYNoeudVisible noeudVisibleAtIndex(int index){
        if(index >= nbNoeudVisible)
            return null;
        else
            return this;
    }

    public CYNoeudVisible questionVisibleAtIndex(int index){
        if(index >= nbQuestionVisible)
            return null;
        else
            return this;
    }

	/**
	 * In this class the call climbs parent by parent and returns false at the root. A parent type
	 * can override it to answer true.
	 */
	public boolean isInRepetableBloc(CYNoeudVisible unBloc){
		if(noeudParent != null){
			return noeudParent.isInRepetableBloc(this); 
		}else{
			return false;
		}
	}
	
	/**
	 * A question is mandatory only outside repeatable blocs and only when it is not read-only.
	 */
	public boolean isObligatoire(){
	    return !this.isInRepetableBloc(null) && question.isObligatoire() && !question.isLectureSeule();
	}

	public boolean isCompleted(){
	    return !this.isObligatoireNotAnswered();
	}

	/**
	 * An empty answer string gives zero bytes, so the node counts as unanswered.
	 */
	public boolean isAnswered(){
	    return this.answerAsData().length > 0;
	}
	
	public boolean isAnswerValid(){
	    return true;
	}
	
	public boolean isObligatoireNotAnswered(){
	    // An invalid answer makes the node incomplete even when the question is optional. In this
	    // class isAnswerValid always returns true.
	    return (this.isObligatoire() && !this.isAnswered())  || !this.isAnswerValid();
	}
	
	/**
	 * Records this node's data size, then climbs to the root, which flags the form as needing a
	 * save.
	 */
	public void formulaireModifie(CYNoeudVisible unNoeud){
	    memoryUse = this.answerAsData().length;
	    if(noeudParent != null)
	        noeudParent.formulaireModifie(this);
	    else
	        formulaire.setNeedSave();
	}
	
	public abstract String answerAsString();
	
	public byte[] answerAsData(){
		// Uses String.getBytes, so the bytes follow the platform's default charset.
		return this.answerAsString().getBytes();
	}

	public abstract boolean setValue(Object valeur);

	public abstract void setIntValue(int i);
	
	/**
	 * Navigation is decided by the parent chain; a node with no parent returns null.
	 */
	public CYNoeudVisible nextQuestion(CYNoeudVisible unNoeudEnCours){
		if(noeudParent != null){
			return noeudParent.nextQuestion(unNoeudEnCours);
		}else{
			return null;
		}
	}
	
	public String descriptionOfBloc(){
	    boolean utiliserCommeLibelleDeBloc = question.boolValueForKey("useAsBlockLabel", false);
	    if(preRempli != null){
	    	utiliserCommeLibelleDeBloc = preRempli.boolValueForKey("useAsBlockLabel", utiliserCommeLibelleDeBloc);
	    }
	    // The answer becomes the bloc label only when the useAsBlockLabel flag is set, by the
	    // question or overridden by prefilled data, and the answer is not empty.
	    if(utiliserCommeLibelleDeBloc && this.answerAsString().length() > 0){
	        return this.answerAsString();
	    }else{
	        return null;
	    }
	}
	
	public CYNoeudVisible previousQuestion(CYNoeudVisible unNoeudEnCours){
		if(noeudParent != null){
			return noeudParent.previousQuestion(unNoeudEnCours);
		}else{
			return null;
		}
	}
	
	public abstract int noNoeudOfChildren(CYNoeudVisible unNoeud);
	public abstract int noQuestionOfChildren(CYNoeudVisible unNoeud);

	/**
	 * A node's number is its position as counted by its parent; the root is 0.
	 */
	public int noNoeud(){
		if(noeudParent != null){
			return noeudParent.noNoeudOfChildren(this);
		}else{
			return 0;
		}
	}
	
	public int noQuestion(){
		if(noeudParent != null){
			return noeudParent.noQuestionOfChildren(this);
		}else{
			return 0;
		}
	}
	
	/**
	 * English is chosen by the argument (En or An). Any other preference falls back to the static
	 * form language: Es gives Spanish, and anything else gives French.
	 */
	public String questionForLangue(String unePrefDeLangue){
		String texte = null;
		if(unePrefDeLangue.equalsIgnoreCase("En") || unePrefDeLangue.equalsIgnoreCase("An")){
			texte = question.texteAn;
		}else{
			if(CYFormulaire.langue.equalsIgnoreCase("Es")){
				texte = question.texteEs;
			}else{
				texte = question.texteFr;
			}
		}
		return texte;
	}


	/**
	 * Applies the prefilled answer through the subclass's setValue; nothing happens without
	 * prefilled data.
	 */
	void loadPreRempli(){
		if(preRempli != null){
			setValue(preRempli.reponse);
		}
	}
	
	/**
	 * The index is a cursor into a response list ordered like the tree. An entry is consumed only
	 * when both its question id and its repetition match this node. Example: at index 3, a match
	 * loads the entry and returns 4, while a mismatch or an out-of-range index returns 3 unchanged
	 * for the next node to try.
	 */
	public int loadReponseDataFromArray(ArrayList<CYNoeudDelegate> listeData, int index){
		if(index > -1 && index < listeData.size()){
			CYNoeudDelegate reponseData = listeData.get(index);
			if(reponseData.fidQuestion == question.idQuestion && reponseData.noRepetition == noRepetition){
			    index++;
				setValue(reponseData.reponse);
		        setTsModifie(reponseData.tsModifie);
			}		
		}
		return index;
	}
	
	/**
	 * Only answered nodes add an entry, so empty answers are never saved.
	 */
	public void insertReponseDataIntoArray(ArrayList<CYNoeudDelegate> arrayReponses){
	    if(isAnswered())
	        arrayReponses.add(new CYNoeudDelegate(question.idQuestion, noRepetition, this.answerAsData()));
	}

	public void insertReponseIntoArray(ArrayList<CYNoeudVisible> arrayReponses){
	    if(isAnswered())
	        arrayReponses.add(this);
	}
	

	public String mimeType(){
	    return "text/plain";
	}

	/**
	 * The display name is matched case-insensitively. Any other value, including null, gives
	 * CYDISPLAY_NORMAL.
	 */
	public int typeDisplay(){
	    String displayTypes = question.getDisplay();
	    if("checkbox".equalsIgnoreCase(displayTypes))
	        return CYDISPLAY_CHECKBOX;
	    else if("radio".equalsIgnoreCase(displayTypes))
	        return CYDISPLAY_RADIO;
	    return CYDISPLAY_NORMAL;
	}
	
	public int getFidReponse(){return 0;}
	
	public String toString(){
	    StringBuffer descri = new StringBuffer();
	    descri.append(" nbVisible=").append(nbNoeudVisible).append(" noRepetition=").append(noRepetition).append(" indentation=").append(niveauIndentation);
	    descri.append(" nbNoeudVisible=").append(nbNoeudVisible).append(" nbQuestionVisible=").append(nbQuestionVisible);
	    return descri.toString();
	}
	
	public int countOfPhotos(){return 0;}
	
	/**
	 * One character per indentation level. The root's -1 and level 0 both give an empty string.
	 */
	public String spaceIndentation(){
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < niveauIndentation; i++){
			sb.append(" ");
		}
		return sb.toString();
	}

	public String tabIndentation(){
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < niveauIndentation; i++){
			sb.append("\t");
		}
		return sb.toString();
	}

	public int getNbNoeudVisible(){
	    return nbNoeudVisible;
	}

	public int getNbQuestionVisible(){
	    return nbQuestionVisible;
	}

	public double max(){return 0;}
	public double min(){return 0;}


	/**
	 * typeDisplay returns only the first three codes.
	 */
	public static final int CYDISPLAY_NORMAL   =  1;
	public static final int CYDISPLAY_CHECKBOX =  2;
	public static final int CYDISPLAY_RADIO    =  3;
	public static final int CYDISPLAY_BLOCK    =  4;

}
