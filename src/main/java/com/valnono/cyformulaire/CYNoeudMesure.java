/*
 * Holds a numeric measurement answer as text and validates it against the question's scaled
 * bounds. It also builds the prompt as the measure name joined to its unit, with the joining word
 * chosen by a language code. Bounds of zero leave that side open, and equal bounds turn range
 * checking off.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudMesure extends CYNoeudReponseTexte implements Serializable {
    static final long serialVersionUID = 2642659765564752772L;

    CYNoeudMesure(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "Mesure";
    }

    /**
     * Stored bounds are divided by 10000, so a stored 25000 gives 2.5; the question must be a
     * CYQuestionMesure or the cast throws.
     */
    public double max() {
        return ((CYQuestionMesure) question).max / 10000.0;
    }

    public double min() {
        return ((CYQuestionMesure) question).min / 10000.0;
    }

    public boolean isAnswerValid() {
        if (!isAnswered()) {
            return true;
        }
        double dMin = min();
        double dMax = max();

        double value = 0;
        try {
            // Only a dot works as decimal separator here, so "2,5" fails to parse and the answer
            // is invalid.
            value = Double.parseDouble(texte);
        } catch (Exception e) {
            return false;
        }

        // Equal bounds, including both zero, mean no range is enforced.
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

    public String questionForLangue(String langue) {
        CYQuestionMesure questionMesure = (CYQuestionMesure) question;
        String q = "";
        // "En" or "An" gives "Weight in kg", "Es" puts only a space, and any other code gives
        // "Weight en kg".
        if (langue.equalsIgnoreCase("En") || langue.equalsIgnoreCase("An")) {
            q = questionMesure.nomMesure + " in " + questionMesure.unite;
        } else if (langue.equalsIgnoreCase("Es")) {
            q = questionMesure.nomMesure + " " + questionMesure.unite;
        } else {
            q = questionMesure.nomMesure + " en " + questionMesure.unite;
        }
        return q;
    }
}
