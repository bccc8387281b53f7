/*
 * Question that groups sub-questions, as a plain or repeatable bloc, as a choice's sub-bloc or as
 * a form's root. Each builder creates the CYNoeudBloc first and then its children, with that bloc
 * as their parent. This order matters because a child's constructor copies its repetition,
 * indentation and form from its parent.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CYQuestionBloc extends CYQuestion implements Serializable {

    static final long serialVersionUID = 3214017739957912584L;
    List<CYQuestion>    sousQuestions;
    boolean             isRepetable;
    
    public CYQuestionBloc(){
        this(new ArrayList<CYQuestion>());
    }
    
    public CYQuestionBloc(List<CYQuestion> sousQuestions){
        this.sousQuestions = sousQuestions;
        typeQuestion = CYQuestion.CYTypeLabelBloc;
    }

    /**
     * Depth-first search that returns the first match: this bloc's own code, then each
     * sub-question in list order.
     */
    public CYQuestion getQuestionFromCode(String code){
    	if(this.code != null && this.code.equals(code)){
    		return this;
    	}else{
    		CYQuestion question;
    		for(CYQuestion q : sousQuestions){
    			question = q.getQuestionFromCode(code);
    			if(question != null) return question;
    		}
    		return null;
    	}
    }

    /**
     * Builds one node per sub-question, in order. Any null from getAsNoeudVisible is added as it
     * is.
     */
    public List<CYNoeudVisible> getSousQuestionBloc(CYNoeudBloc parent){
        List<CYNoeudVisible> list = new ArrayList<CYNoeudVisible>();
        for(CYQuestion q : sousQuestions) {
            list.add(q.getAsNoeudVisible(parent));
        }
        return list;
    }

    public CYNoeudBloc getNoeudBlocAsNoeudChoix(CYNoeudChoix parent){
        CYNoeudBloc bloc = new CYNoeudBloc(this, parent);
        bloc.setQuestions(this.getSousQuestionBloc(bloc));
        return bloc;
    }

    /**
     * Repetition and indentation are set before the children are built, so they inherit the right
     * values. The bloc stays on the repeatable parent's level.
     */
    public CYNoeudBloc getNoeudBlocAsNoeudRepetable(CYNoeudRepetable parent, int nRepetition){
        CYNoeudBloc bloc = new CYNoeudBloc(this, parent);
        bloc.noRepetition = nRepetition;
        bloc.niveauIndentation = parent.niveauIndentation;
        bloc.setQuestions(this.getSousQuestionBloc(bloc));
        return bloc;
    }
    
    /**
     * A repeatable bloc builds no children here. A plain bloc gets its children at once.
     */
    public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible parent){
        CYNoeudVisible noeud;
        if(isRepetable){
            noeud = new CYNoeudRepetable(this, parent);
        }else{
            noeud = new CYNoeudBloc(this, parent);
            ((CYNoeudBloc)noeud).setQuestions(this.getSousQuestionBloc((CYNoeudBloc)noeud));
        }
        return noeud;
    }
    
    /**
     * formulaire is set before the children are built, because they copy it and children with a
     * positive id use it to look up prefilled data.
     */
    public CYNoeudBloc getAsNoeudRacineforFormulaire(CYFormulaire form){
        CYNoeudBloc bloc = new CYNoeudBloc(this, null);
        bloc.formulaire = form;
        bloc.setQuestions(this.getSousQuestionBloc(bloc));
        bloc.setCountAsVisible(false);
        return bloc;
    }

    public String toString(){
        StringBuffer desc = new StringBuffer("<CYQuestionBloc ");
        desc.append(super.toString());
        desc.append(" repetable=").append(isRepetable);
        desc.append(" >\r\n");
        for(CYQuestion q : sousQuestions) {
            desc.append(q.toString());
        }
        desc.append("</CYQuestionBloc>\r\n");
        return desc.toString();
    }
}
