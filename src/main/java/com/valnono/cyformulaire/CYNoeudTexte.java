/*
 * Validates free text by character count against bounds from the question divided by 10000. A zero
 * max becomes a 4900-character limit, a zero min leaves the lower side open, and equal bounds
 * accept any length.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudTexte extends CYNoeudReponseTexte implements Serializable {
    static final long serialVersionUID = 1852016690717129211L;

    CYNoeudTexte(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "Texte";
    }

    /**
     * The question must be a CYQuestionTexte or the cast throws.
     */
    public double max() {
        return ((CYQuestionTexte) question).max / 10000;
    }

    public double min() {
        return ((CYQuestionTexte) question).min / 10000;
    }

    public boolean isAnswerValid() {
        if (!isAnswered()) {
            return true;
        }
        double dMin = min();
        double dMax = max();
        // With no max set, a text of 5000 characters is rejected against the 4900 default.
        if (dMax == 0) {
            dMax = 4900;
        }

        if (dMin == dMax) {
            return true;
        }

        // Length is counted in Java chars, not in bytes.
        double length = texte.length();
        if (dMin != 0 && length < dMin) {
            return false;
        }

        if (dMax != 0 && length > dMax) {
            return false;
        }

        return true;
    }

    public String toString() {
        return new StringBuffer("<CYNoeudTexte ").append(super.toString()).append(" texte=\"").append(answerAsString()).append("\" ></CYNoeudTexte>\r\n").toString();
    }
}
