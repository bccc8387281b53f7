/*
 * Checked exception with a message for form driver failures.
 */
package com.valnono.Vizu.formulaire;

public class FormulaireDriverException extends Exception{
    public FormulaireDriverException(String message){
        super(message);
    }
}
