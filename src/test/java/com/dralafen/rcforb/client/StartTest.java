/*
 * Checks the licence dialog that MainActivity shows at launch. Accepting it leaves four named
 * tabs, and a second launch shows no new dialog. Pressing the negative button finishes the
 * activity.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void licenceDialogGuardsTheFourTabs() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper lets the posted dialog actually show.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!eula.isShowing());
        MainActivity activity = first.get();
        // actionBar is read as a static field of MainActivity.
        assertEquals(4, MainActivity.actionBar.getTabCount());
        String[] names = {"Remotes", "Radio", "Chats", "DX Cluster"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], MainActivity.actionBar.getTabAt(i).getText());
        }
        first.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the first licence dialog, and only one dialog was ever shown,
        // so the second launch showed none.
        assertEquals(eula, ShadowAlertDialog.getLatestDialog());
        assertEquals(0, org.robolectric.shadows.ShadowDialog.getShownDialogs().size() - 1);
    }

    @Test
    public void cancellingTheLicenceClosesTheApp() {
        // This test expects the licence dialog to show again, so acceptance from the other test
        // does not carry over.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
