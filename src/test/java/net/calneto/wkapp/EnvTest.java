/*
 * Checks the server picker opened from the home fragment's right button. The shared Config
 * singleton's current address is added to its address list, so the dialog's radio group lists
 * both. The current address starts checked; tapping the other entry switches the address used to
 * build URLs and closes the dialog.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.config.Config;
import net.calneto.wkapp.fragment.MainFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class EnvTest extends AppCase {

    @Test
    public void homePageListsTheServersAndAPickSwitches() {
        Config config = Config.INSTANCE;
        String stub = config.getIP();
        List<String> ips = config.getIPS();
        // Config.INSTANCE outlives this test, so the added entry is removed again in finally.
        ips.add(stub);
        try {
            MainActivity main = start(MainActivity.class);
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof MainFragment) {
                    f.getView().findViewById(R.id.mRight).performClick();
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            RadioGroup group = dialog.findViewById(R.id.mRadioGroup);
            // The configured address comes first and the appended current one second.
            assertEquals(Arrays.asList("http://127.0.0.1:8080/", stub), texts(group));
            assertFalse(((RadioButton) group.getChildAt(0)).isChecked());
            assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
            group.getChildAt(0).performClick();
            assertEquals("http://127.0.0.1:8080/", config.getIP());
            // getURL prefixes the path with the newly chosen address.
            assertEquals("http://127.0.0.1:8080/v2/uiControl/homepage", config.getURL("v2/uiControl/homepage"));
            assertFalse(dialog.isShowing());
        } finally {
            ips.remove(stub);
        }
    }
}
