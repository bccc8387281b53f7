package com.valnono.Vizu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class SyncTest extends ServerTestCase {

    @Test
    public void activationWithAListedCodeSyncsAndListsTheClients() {
        Activity screen = activate(CODE);
        assertEquals(ActivitySelectClient.class, screen.getClass());
        String shown = AppStart.describe(screen);
        assertTrue(shown, shown.contains("C-1001 - Boulangerie Tremblay\nC-1002 - Garage Lavoie\nC-1003 - Quincaillerie Roy\n"));
    }
}
