/*
 * Tests the form engine with no screen involved. Each test builds a model in memory from Q records
 * through form, then sets values on the visible nodes and checks completion, validity, question
 * counts and repetition numbers. Q implements CYQuestionDelegate: it returns fixed texts built
 * from its id and hangs child questions on the ids of its reponses. form turns the root Qs into
 * CYQuestion objects, wraps them in a one-bloc model and starts a new form from that model.
 */
package com.valnono.Vizu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valnono.cyformulaire.CYAvis;
import com.valnono.cyformulaire.CYFormulaire;
import com.valnono.cyformulaire.CYModele;
import com.valnono.cyformulaire.CYNoeudVisible;
import com.valnono.cyformulaire.CYQuestion;
import com.valnono.cyformulaire.CYQuestionBloc;
import com.valnono.cyformulaire.CYQuestionChoixReponse;
import com.valnono.cyformulaire.CYQuestionDelegate;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The rules a form rests on, on a model built in memory: mandatory and valid states, a choice
 * that opens its sub-question, repeatable blocks.
 */
public class FormRulesTest extends AppTestCase {

    @Test
    public void mandatoryAndValidStatesDecideIfTheFormIsComplete() {
        Q texte = new Q(1, "texte");
        texte.mandatory = true;
        Q nombre = new Q(2, "nombre");
        // With these bounds, "500" and "2,2" are refused below while "50,5" is accepted, so a
        // typed number is not compared to min and max as it stands.
        nombre.min = 25000;
        nombre.max = 1000000;
        Q sous = new Q(6, "texte");
        sous.mandatory = true;
        CYFormulaire f = form(texte, nombre, new Q(5, "choix").reponse(51, sous).reponse(52));
        // Indexes follow the order of the roots given to form. The choice's sub-question gets an
        // index only once a reponse that opens it is chosen.
        CYNoeudVisible t = f.getNoeudRacine().questionVisibleAtIndex(0);
        CYNoeudVisible n = f.getNoeudRacine().questionVisibleAtIndex(1);
        CYNoeudVisible c = f.getNoeudRacine().questionVisibleAtIndex(2);

        assertTrue(t.isObligatoireNotAnswered());
        assertFalse(f.isCompleted());
        // Filling the one mandatory root question is enough here: nombre is empty but not
        // mandatory, and no choice has opened its mandatory sub-question yet.
        t.setValue("x");
        assertTrue(f.isCompleted());

        n.setValue("500");
        assertFalse(n.isAnswerValid());
        // The comma is accepted as a decimal separator, as "50,5" shows, so "2,2" is refused for
        // its value and not for its format.
        n.setValue("2,2");
        assertFalse(n.isAnswerValid());
        // nombre is not marked mandatory, yet an invalid answer makes it count as an unanswered
        // obligation, and that is what keeps the form incomplete.
        assertTrue(n.isObligatoireNotAnswered());
        assertFalse(f.isCompleted());
        n.setValue("50,5");
        assertTrue(f.isCompleted());

        // The chosen reponse opens its mandatory sub-question, another one closes it; an id that
        // is no reponse (the question screen's "--------") chooses nothing.
        c.setValue(-1);
        assertFalse(c.isAnswered());
        c.setValue(51);
        // Choosing 51 inserts its sub-question 6 after the choice, so the count goes from 3 to 4
        // and the new node sits at index 3.
        assertEquals(4, f.getNbQuestion());
        assertTrue(f.getNoeudRacine().questionVisibleAtIndex(3).isObligatoireNotAnswered());
        assertFalse(f.isCompleted());
        // Switching to 52, which has no children, removes node 6 again, and its unanswered
        // obligation goes with it.
        c.setValue(52);
        assertEquals(3, f.getNbQuestion());
        assertTrue(f.isCompleted());
    }

    @Test
    public void aRepeatableBlockKeepsOneEmptyEntryAndIsMandatoryUntilOneIsAnswered() {
        // The label is both repeatable and mandatory, and its one reponse, 70, carries a child
        // text question.
        Q label = new Q(7, "label").reponse(70, new Q(8, "texte"));
        label.repeat = true;
        label.mandatory = true;
        CYFormulaire f = form(label);
        // At first only one empty entry exists, so the form shows a single question and the
        // mandatory block is unanswered.
        assertEquals(1, f.getNbQuestion());
        assertFalse(f.isCompleted());

        CYNoeudVisible first = f.getNoeudRacine().questionVisibleAtIndex(0);
        // Answering the entry adds a fresh empty entry with repetition number 1 after it. The
        // answered first entry satisfies the mandatory rule.
        first.setValue("a");
        assertEquals(2, f.getNbQuestion());
        assertEquals(1, f.getNoeudRacine().questionVisibleAtIndex(1).getNoRepetition());
        assertTrue(f.isCompleted());

        // Clearing the answer drops the trailing empty entry again, so one entry is left and the
        // block is mandatory but unanswered.
        first.setValue("");
        assertEquals(1, f.getNbQuestion());
        assertFalse(f.isCompleted());
    }

    @Test
    public void aPriceIsCheckedAgainstItsBoundsInCurrencyUnits() {
        // Here "2,50" passes while "150" and "0.20" fail against the bounds 5000 and 1000000.
        Q prix = new Q(3, "prix");
        prix.min = 5000;
        prix.max = 1000000;
        CYNoeudVisible p = form(prix).getNoeudRacine().questionVisibleAtIndex(0);
        p.setValue("2,50");
        assertTrue(p.isAnswerValid());
        p.setValue("150");
        assertFalse(p.isAnswerValid());
        p.setValue("0.20");
        assertFalse(p.isAnswerValid());
    }

    @Test
    public void aLabelKeepsTheQuestionsOfEachOfItsReponses() {
        // No reponse is chosen, yet both child questions are found at repetition 0, so a label
        // builds the children of every one of its reponses up front.
        CYFormulaire f = form(new Q(7, "label").reponse(70, new Q(8, "texte")).reponse(71, new Q(9, "texte")));
        assertNotNull(f.getNoeudForIdQuestion(8, 0));
        assertNotNull(f.getNoeudForIdQuestion(9, 0));
    }

    @Test
    public void aNewFormPrintsItsCreationTime() {
        // tsCree is printed first, and the "2" only matches a creation time whose text starts with
        // 2.
        assertTrue(form(new Q(1, "texte")).toString().startsWith("<CYFormulaire tsCree=2"));
    }

    /** One question record of an in-memory model; children hang on the ids of its reponses. */
    static class Q implements CYQuestionDelegate {
        final int id;
        final String type;
        /**
         * These are left mutable so that each test can set them after construction and before
         * calling form.
         */
        boolean mandatory, repeat;
        int min, max;
        String display = "";
        final ArrayList<CYQuestionChoixReponse> reponses = new ArrayList<>();
        /**
         * Child question lists keyed by reponse id. getRecordsforIdReponse reads them.
         */
        final HashMap<Integer, List<CYQuestionDelegate>> children = new HashMap<>();

        Q(int id, String type) { this.id = id; this.type = type; }

        /**
         * Adds a reponse whose texts follow the same Fr/An/Es-plus-id pattern as the question's
         * texts. Calling it twice with one id keeps two reponses but only the second child list,
         * since put replaces the first.
         */
        Q reponse(int idReponse, Q... sub) {
            reponses.add(new CYQuestionChoixReponse(idReponse, "Fr" + idReponse, "An" + idReponse, "Es" + idReponse));
            children.put(idReponse, new ArrayList<CYQuestionDelegate>(Arrays.asList(sub)));
            return this;
        }

        public String typeAsString() { return type; }
        public String texteFr() { return "Fr" + id; }
        public String texteAn() { return "An" + id; }
        public String texteEs() { return "Es" + id; }
        public String getCode() { return ""; }
        public int idQuestion() { return id; }
        public boolean isObligatoire() { return mandatory; }
        public boolean isRepetable() { return repeat; }
        public int fidModele() { return 1; }
        public String nomMesure() { return ""; }
        public int min() { return min; }
        public int max() { return max; }
        public String unite() { return ""; }
        public boolean isLectureSeule() { return false; }
        public String display() { return display; }
        public HashMap<Object, Object> params() { return null; }
        /**
         * Returns a copy, so a change the engine makes to the list it receives leaves reponses as
         * they were.
         */
        public ArrayList<CYQuestionChoixReponse> choixReponses() { return new ArrayList<>(reponses); }
        public List<CYQuestionDelegate> getRecordsforIdReponse(int idReponse) {
            // An id with no entry gives a new empty list rather than null.
            return children.containsKey(idReponse) ? children.get(idReponse) : new ArrayList<CYQuestionDelegate>();
        }
    }

    /** A new form of a model with these root questions, as ActivitySelectForms makes one. */
    static CYFormulaire form(Q... roots) {
        List<CYQuestion> questions = CYQuestion.fetchQuestionForArrayRecords(new ArrayList<CYQuestionDelegate>(Arrays.asList(roots)));
        // The model id is 1, the same value every Q returns from fidModele, and the model has no
        // avis list.
        CYModele modele = new CYModele(1, "M", "M", "M", false, new CYQuestionBloc(questions), (List<CYAvis>) null);
        return CYFormulaire.initWithModele(modele, -10001, 1, 100, 100);
    }
}
