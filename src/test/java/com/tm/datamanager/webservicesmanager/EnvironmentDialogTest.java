/*
 * Tests the environment chooser. The dialog lists DUMMY and then each environment name. Picking
 * the item at index 2 reports ENV1, shows its URL in a toast, routes later requests to that base
 * URL and keeps the choice for a new manager built on the same preferences.
 */
package com.tm.datamanager.webservicesmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class EnvironmentDialogTest extends ServerTestBase {

    @Test
    public void choosingAnItemSelectsAndKeepsThatEnvironment() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebServicesManager manager = new WebServicesManager(context, new TestConfiguration(url + "/one", url + "/two"), null);
        Recorder selected = new Recorder();
        manager.configureEnvironment(activity, selected);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("DUMMY", "ENV0", "ENV1"), Arrays.asList(shadowOf(dialog).getItems()));

        // Item 2 is ENV1, because item 0 is DUMMY.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("ENV1", selected.response);
        assertEquals(url + "/two", ShadowToast.getTextOfLatestToast());
        assertEquals("GET /two/users ", get(manager, "/users").response);
        // A second manager reads back the saved choice, so the selection outlives the first
        // instance.
        assertEquals(url + "/two", new WebServicesManager(context, new TestConfiguration(url + "/one", url + "/two"), null).getConfiguration().getEnvironment());
    }
}
