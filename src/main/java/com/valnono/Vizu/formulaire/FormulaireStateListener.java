/*
 * Callbacks fired by the save thread around each save and send, all on that background thread;
 * errorSendingForm reports any failure, even of a plain save.
 */
package com.valnono.Vizu.formulaire;

import com.valnono.cyformulaire.CYFormulaire;

public interface FormulaireStateListener {
    void willSaveForm(CYFormulaire formulaire);
    void didSaveForm(CYFormulaire formulaire);
    void willSendForm(CYFormulaire formulaire);
    void didSendForm(CYFormulaire formulaire);
    void didInsertForm(CYFormulaire formulaire);
    void errorSendingForm(CYFormulaire formulaire, Exception e);
}
