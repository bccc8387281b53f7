/*
 * Telephone answer kept as free text with no validation of its own; its tag name in toString is
 * lowercase "telephone".
 */
package com.valnono.cyformulaire;

import java.io.Serializable;

public class CYNoeudTelephone extends CYNoeudReponseTexte implements Serializable {
    static final long serialVersionUID = -2242498115860435897L;

    CYNoeudTelephone(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        className = "telephone";
    }
}
