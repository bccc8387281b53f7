/*
 * Validates scanned text by length and against an optional whitelist taken from the prefilled data
 * under "scanValidation". Bounds come from the question divided by 10000. A zero max is replaced
 * by 4900 characters, and equal bounds accept the text without checking the whitelist.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CYNoeudScan extends CYNoeudReponseTexte implements Serializable {
    CYNoeudScan(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "Scan";
    }

    /**
     * The question must be a CYQuestionScan or the cast throws.
     */
    public double max() {
        return ((CYQuestionScan) question).max / 10000;
    }

    public double min() {
        return ((CYQuestionScan) question).min / 10000;
    }

    public boolean isAnswerValid() {
        if (!isAnswered()) {
            return true;
        }
        double dMin = min();
        double dMax = max();
        // With no max configured, length is capped at 4900 characters.
        if (dMax == 0) {
            dMax = 4900;
        }

        // Equal bounds return before scanValid, so the whitelist is not checked in that case.
        if (dMin == dMax) {
            return true;
        }

        double length = texte.length();
        if (dMin != 0 && length < dMin) {
            return false;
        }

        if (dMax != 0 && length > dMax) {
            return false;
        }

        return scanValid(texte);
    }

    /**
     * The match is exact and case-sensitive on each entry's toString; having no prefilled data or
     * an empty list accepts any text.
     */
    public boolean scanValid(String aString) {
        if (preRempli == null) {
            return true;
        }

        List<Object> scanValidation = preRempli.stringListForKey("scanValidation", new ArrayList<Object>());
        if (scanValidation.size() > 0) {
            for (Object s : scanValidation) {
                if (s.toString().equals(aString)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public String toString() {
        return new StringBuffer("<CYNoeudScan ").append(super.toString()).append(" texte=\"").append(answerAsString()).append("\" ></CYNoeudScan>\r\n").toString();
    }
}
