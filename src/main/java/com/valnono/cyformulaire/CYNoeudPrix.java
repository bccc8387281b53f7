package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudPrix extends CYNoeudReponseTexte implements Serializable {
    static final long serialVersionUID = 6481779360158605392L;

    CYNoeudPrix(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "Prix";
    }

    /**
     * The question must be a CYQuestionPrix, or the cast throws. Its own min and max hold the
     * bounds; the stored bound is divided by 10000, so 25000 gives 2.5.
     */
    public double max() {
        return ((CYQuestionPrix) question).max / 10000.0;
    }

    public double min() {
        return ((CYQuestionPrix) question).min / 10000.0;
    }

    public boolean isAnswerValid() {
        if (!isAnswered()) {
            return true;
        }
        double value = 0;
        // Bounds are scaled by 100 like the price below, so a stored max of 1000000 becomes 10000.
        double dMin = min() * 100;
        double dMax = max() * 100;

        // Accept a comma as decimal separator
        String valeur = texte.replace(',', '.');
        try {
            value = Double.parseDouble(valeur);
        } catch (Exception e) {
            valeur = texte.replace('.', ',');
            try {
                value = Double.parseDouble(valeur);
            } catch (Exception e1) {
                return !isReadOnly();
            }
        }

        // The parsed price is scaled by 100 before comparing, so "2.50" becomes 250.
        value = value * 100.0;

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
