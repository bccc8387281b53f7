/*
 * Validates a number typed as text against the question's min and max, which are stored scaled by
 * 10000. A comma is turned into a dot before parsing. Text that still fails to parse is accepted
 * while the node is editable and rejected when it is read-only.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudNumerique extends CYNoeudReponseTexte implements Serializable {
    static final long serialVersionUID = 6481779360158605392L;

    CYNoeudNumerique(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "Numerique";
    }

    public double max() {
        // A stored max of 50000 gives 5.0; the question must be a CYQuestionNumerique.
        return ((CYQuestionNumerique) question).max / 10000.0;
    }

    public double min() {
        return ((CYQuestionNumerique) question).min / 10000.0;
    }

    public boolean isAnswerValid() {
        if (!isAnswered()) {
            return true;
        }
        double value = 0;
        double dMin = min();
        double dMax = max();

        // Accept a comma as decimal separator
        String valeur = texte.replace(',', '.');
        try {
            value = Double.parseDouble(valeur);
        } catch (Exception e) {
            valeur = texte.replace('.', ',');
            try {
                value = Double.parseDouble(valeur);
            } catch (Exception e1) {
                // Unparseable text is reported valid unless the node is read-only.
                return !isReadOnly();
            }
        }

        // Equal bounds, both zero by default, switch range checking off; otherwise a zero bound
        // leaves only that side open.
        if (dMin == dMax) {
            return true;
        }

        if (dMin != 0 && value < dMin) {
            return false;
        }

        if (dMax != 0 && value > dMax) {
            return false;
        }

        return true;
    }
}
