/*
 * Eagerly created singleton with a private constructor; it holds no state or behaviour.
 */
package com.valnono.Vizu.formulaire;

public class FormulaireSave {

    /**
     getInstance
     */
    private static FormulaireSave ourInstance = new FormulaireSave();

    public static FormulaireSave getInstance() {
        return ourInstance;
    }

    private FormulaireSave() {
    }
}
