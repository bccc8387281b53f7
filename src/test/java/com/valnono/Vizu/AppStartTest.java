/*
 * Checks that a first launch with no activation stored ends on the activation screen, and that its
 * description carries the screen title, the instruction and the Activate button.
 */
package com.valnono.Vizu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class AppStartTest extends AppTestCase {

    @Test
    public void newDeviceStartsOnTheActivationScreen() {
        Activity last = AppStart.launch();
        assertEquals(ActivityActivation.class, last.getClass());
        String screen = AppStart.describe(last);
        assertTrue(screen, screen.startsWith("[Activation]"));
        assertTrue(screen, screen.contains("Enter the activation code that you received."));
        assertTrue(screen, screen.contains("Activate"));
    }
}
