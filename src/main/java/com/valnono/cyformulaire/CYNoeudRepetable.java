/*
 * Manages a repeatable group as a growing list of bloc instances, normally ending with one empty
 * bloc for the next entry. When a bloc changes, formulaireModifie appends a fresh bloc once the
 * last one is answered. It drops the trailing bloc when the one before it is cleared, recomputes
 * the flattened counts and passes the change to the parent, or marks the form for saving at the
 * root. Visible-index lookups walk the blocs in order, subtracting each bloc's count. While a bloc
 * is being built, lockDuplicate stops the nested notifications from adding more blocs.
 */
package com.valnono.cyformulaire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CYNoeudRepetable extends CYNoeudVisible implements Serializable {
    static final long serialVersionUID = 52678765536234876L;
    /**
     * Each entry is treated as a CYNoeudBloc by the casts in updateCount, and its position in the
     * list is the instance number it was created with.
     */
    List<CYNoeudVisible> blocs ;

    CYNoeudRepetable(CYQuestion aQuestion, CYNoeudVisible noeudParent) {
        super(aQuestion, noeudParent);
        setNewBlocsRepetable();
        updateCount();
    }

    /**
     * Rebuilds node and question totals and memory use from the blocs; it must run after every add
     * or remove, because the index lookups rely on these totals.
     */
    private void updateCount() {
        nbNoeudVisible = 0;
        nbQuestionVisible = 0;
        memoryUse = 0;
        boolean isFirstBloc = true;
        for (CYNoeudVisible bloc : blocs) {
            ((CYNoeudBloc)bloc).setCountAsVisible(isFirstBloc);
            // The first-bloc flag stays true until a bloc is reached where the running node count
            // plus that bloc's question count equals 1; every later bloc gets false.
            if (nbNoeudVisible + ((CYNoeudBloc)bloc).getNbQuestionVisible() == 1) {
                isFirstBloc = false;
            }
            memoryUse += ((CYNoeudBloc)bloc).getMemoryUse();
            // Memory is summed above for every bloc, but in dispatch forms an unanswered read-only
            // bloc adds nothing to the visible counts.
            if (formulaire.isTypeDispatch() && ! ((CYNoeudBloc)bloc).isAnswered() && ((CYNoeudBloc)bloc).isReadOnly()) {
                // unanswered read-only blocs are not counted in dispatch forms
            } else {
                nbNoeudVisible += ((CYNoeudBloc)bloc).getNbNoeudVisible();
                nbQuestionVisible += ((CYNoeudBloc)bloc).getNbQuestionVisible();
            }
        }
    }

    /**
     * Set only while setNewBlocsRepetable creates a bloc, so notifications raised during that
     * creation return early instead of changing the list.
     */
    boolean lockDuplicate = false;

    public void formulaireModifie(CYNoeudVisible aNoeud) {
        if (lockDuplicate) {
            return;
        }

        // Clearing the second-to-last bloc removes the empty trailing one; with three blocs,
        // clearing bloc 1 removes bloc 2, and the answered-last check below then adds a new
        // trailing bloc.
        if (!(aNoeud.isAnswered())) {
            if (blocs.indexOf(aNoeud) == blocs.size() - 2) {
                blocs.remove(blocs.size() - 1);
            }
        }
        // Answering the trailing bloc opens a new empty one for the next repetition.
        if (blocs.size() != 0 && aNoeud == blocs.get(blocs.size() - 1) && aNoeud.isAnswered()) {
            setNewBlocsRepetable();
        }
        // Keeps at least one bloc so the group always shows an entry slot.
        if (blocs.size() == 0) {
            setNewBlocsRepetable();
        }
        updateCount();

        // The parent is told after the counts are updated, so it reads the new totals.
        if (noeudParent != null) {
            noeudParent.formulaireModifie(this);
        } else {
            formulaire.setNeedSave();
        }
    }

    public List<CYNoeudVisible> getBlocs() {
        return blocs;
    }

    /**
     * Returns the same list as getBlocs, so the blocs act as this node's children.
     */
    public List<CYNoeudVisible> getQuestions() {
        return blocs;
    }

    public CYNoeudVisible getNoeudForIdQuestion(int id, int instance) {
        CYNoeudVisible noeud = null;
        for (CYNoeudVisible n : blocs) {
            noeud = n.getNoeudForIdQuestion(id,instance);
            if (noeud != null) { return noeud; }
        }
        return null;
    }

    public CYNoeudVisible getNoeudForCodeQuestion(String code, int instance) {
        CYNoeudVisible noeud = null;
        // The group's own code is matched first, then each bloc is searched in order and the first
        // match wins.
        noeud = super.getNoeudForCodeQuestion(code,instance);
        if (noeud != null) { return noeud; }
        for (CYNoeudVisible n : blocs) {
            noeud = n.getNoeudForCodeQuestion(code,instance);
            if (noeud != null) { return noeud; }
        }
        return null;
    }

    public int countOfPhotos() {
        int count = 0;
        for (CYNoeudVisible bloc : blocs) {
            count += bloc.countOfPhotos();
        }
        return count;
    }

    /**
     * The list is created here because the constructor calls this before updateCount, which
     * iterates blocs.
     */
    public void setNewBlocsRepetable() {
        if (blocs == null) {
            blocs = new ArrayList<CYNoeudVisible>();
        }
        if (lockDuplicate) {
            return;
        }
        CYQuestionBloc qb = (CYQuestionBloc)question;
        lockDuplicate = true;
        // The new bloc's instance number is the current size, so instances run 0, 1, 2 in list
        // order.
        CYNoeudBloc bloc = qb.getNoeudBlocAsNoeudRepetable(this, blocs.size());
        blocs.add(bloc);
        lockDuplicate = false;
        // If the new bloc comes back already answered, another bloc is appended, and this repeats
        // until an unanswered bloc ends the list.
        if (bloc.isAnswered()) {
            setNewBlocsRepetable();
        }
    }

    public boolean isCompleted() {
        if (!(super.isCompleted())) {
            return false;
        }
        for (CYNoeudVisible bloc : blocs) {
            if (!(bloc.isCompleted())) {
                // Only the last bloc may be incomplete, since it is the empty slot for the next
                // entry.
                if (bloc != blocs.get(blocs.size() - 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isAnswered() {
        for (CYNoeudVisible bloc : blocs) {
            if (bloc.isAnswered()) {
                return true;
            }
        }
        return false;
    }

    public boolean isReadOnly() {
        for (CYNoeudVisible bloc : blocs) {
            if (bloc.isReadOnly()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a flat index into a bloc: with blocs of 3 and 2 visible questions, index 4 skips 3 and
     * becomes index 1 of the second bloc.
     */
    public CYNoeudVisible questionVisibleAtIndex(int index) {
        if (index >= nbQuestionVisible) {
            return null;
        }
        for (CYNoeudVisible child : blocs) {
            if (index < child.nbQuestionVisible) {
                return child.questionVisibleAtIndex(index);
            }
            index -= child.nbQuestionVisible;
        }
        return null;
    }

    public CYNoeudVisible noeudVisibleAtIndex(int index) {
        if (index >= nbNoeudVisible) {
            return null;
        }
        for (CYNoeudVisible child : blocs) {
            if (index < child.nbNoeudVisible) {
                return child.noeudVisibleAtIndex(index);
            }
            index -= child.nbNoeudVisible;
        }
        return null;
    }

    /**
     * Gives the child's first node number as this group's own number plus the visible nodes of
     * earlier blocs, or 0 when the node is not a bloc here.
     */
    public int noNoeudOfChildren(CYNoeudVisible noeud) {
        int index = 0;
        for (CYNoeudVisible child : blocs) {
            if (noeud == child) {
                return index + noNoeud();
            }
            index += child.nbNoeudVisible;
        }
        return 0;
    }

    public int noQuestionOfChildren(CYNoeudVisible noeud) {
        int index = 0;
        for (CYNoeudVisible child : blocs) {
            if (noeud == child) {
                return index + noQuestion();
            }
            index += child.nbQuestionVisible;
        }
        return 0;
    }

    /**
     * The group holds no answer of its own, so values are ignored and it reports no change.
     */
    public boolean setValue(Object value) {
        return false;
    }

    public void setIntValue(int aValue) {
    }

    public String answerAsString() {
        return "";
    }

    /**
     * Each bloc reads from the shared array starting at the index the previous bloc returned; -1
     * stops the loop and is passed back to the caller.
     */
    public int loadReponseDataFromArray(ArrayList<CYNoeudDelegate> reponses, int previousIndex) {
        int index = 0;
        while (index < blocs.size()) {
            previousIndex = blocs.get(index).loadReponseDataFromArray(reponses, previousIndex);
            if (previousIndex == -1) {
                break;
            }
            index++;
        }
        return previousIndex;
    }

    public void insertReponseDataIntoArray(ArrayList<CYNoeudDelegate> reponses) {
        for (CYNoeudVisible child : blocs) {
            child.insertReponseDataIntoArray(reponses);
        }
    }

    public void insertReponseIntoArray(ArrayList<CYNoeudVisible> reponses) {
        for (CYNoeudVisible child : blocs) {
            child.insertReponseIntoArray(reponses);
        }
    }

    /**
     * True only for the current last bloc; with an empty list lastBlocs stays null.
     */
    public boolean isInRepetableBloc(CYNoeudVisible aNoeud) {
        CYNoeudVisible lastBlocs = null;
        if (blocs.size() > 0) {
            lastBlocs = blocs.get(blocs.size()-1);
        }
        return aNoeud == lastBlocs;
    }

    public String toString() {
        StringBuffer str = new StringBuffer();

        str.append("<CYNoeudRepetable ").append(super.toString()).append(" >\r\n");
        for (CYNoeudVisible bloc: blocs) {
            str.append(bloc.toString());
        }

        str.append("</CYNoeudRepetable>\r\n");
        return str.toString();
    }
}
