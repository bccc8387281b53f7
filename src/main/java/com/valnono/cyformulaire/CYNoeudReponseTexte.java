/*
 * Base for answers stored as one string, which is empty when unanswered. setValue tells the parent
 * chain only when the answer switches between empty and non-empty; any other change just marks the
 * form as needing a save. Bounds default to zero and there are no child nodes.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public abstract class CYNoeudReponseTexte extends CYNoeudVisible implements Serializable {
    static final long serialVersionUID = 4753863470347184611L;
    /**
     * Starts empty rather than null, so length checks and setValue comparisons are always safe.
     */
    String texte = "";
    String className = "";

    CYNoeudReponseTexte(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        // Runs before the subclass constructor sets className, so className is still empty during
        // loading.
        loadPreRempli();
    }

    public boolean setValue(Object value) {
        // A null value clears the answer.
        if (value == null) {
            value = new String("");
        }
        // For example "" to "12" returns true and notifies, while "12" to "13" only marks the form
        // for saving and returns false.
        boolean hadText = texte.length() > 0;

        String vString = value.toString();
        if (!texte.equals(vString)) {
            texte = vString;
            if (hadText != (texte.length() > 0)) {
                formulaireModifie(null);
                setModifie();
                return true;
            } else {
                formulaire.setNeedSave();
            }
        }
        return false;
    }

    public void setIntValue(int aValue) {
        setValue(aValue + "");
    }

    public String answerAsString() {
        return texte;
    }

    public String toString() {
        return new StringBuffer().append("<CYNoeud" + className + " ").append(super.toString()).append(" reponse=\"").append(answerAsString()).append("\" ></CYNoeud" + className + ">\r\n").toString();
    }

    /**
     * Zero bounds mean unbounded in the subclasses' range checks.
     */
    public double max() {
        return 0;
    }

    public double min() {
        return 0;
    }

    public int noNoeudOfChildren(CYNoeudVisible noeud) {
        return 0;
    }

    public int noQuestionOfChildren(CYNoeudVisible noeud) {
        return 0;
    }

}
