/*
 * Question subclass shared by the photo, drawing, signature, audio, date, time and phone types. It
 * keeps the type code that initWithRecord set and uses it to build the matching answer node.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYQuestionAnnexe extends CYQuestion implements Serializable {
	
    static final long serialVersionUID = -4940733410775647265L;
    CYQuestionAnnexe(){}
    
    /**
     * Any other stored type leaves the switch, and the method returns null.
     */
    public CYNoeudVisible getAsNoeudVisible(CYNoeudVisible parent){
        CYNoeudVisible noeud = null;
    	switch(typeQuestion){
    	case CYQuestion.CYTypePhoto:
    		noeud = new CYNoeudPhoto(this, parent);
    		break;
    	case CYQuestion.CYTypeDessin:
    		noeud = new CYNoeudDessin(this,parent);
    		break;
    	case CYQuestion.CYTypeSignature:
    		noeud = new CYNoeudSignature(this,parent);
    		break;
    	case CYQuestion.CYTypeAudio:
    		noeud = new CYNoeudAudio(this,parent);
    		break;
    	case CYQuestion.CYTypeDate:
    		noeud = new CYNoeudDate(this,parent);
    		break;
    	case CYQuestion.CYTypeHeure:
    		noeud = new CYNoeudHeure(this,parent);
    		break;
    	case CYQuestion.CYTypeTelephone:
    		noeud = new CYNoeudTelephone(this,parent);
    		break;
    	}
    	return noeud;
    }
    
    /**
     * Wraps the base description in tags and adds the type name from typeNameForQuestion.
     */
    public String toString(){
        StringBuffer desc = new StringBuffer("<CYQuestionAnnexe ");
        desc.append(super.toString());
        desc.append(" name=\"").append(CYQuestion.typeNameForQuestion(typeQuestion)).append("\" ");
        desc.append("></CYQuestionAnnexe>\r\n");
        return desc.toString();
    }
}
