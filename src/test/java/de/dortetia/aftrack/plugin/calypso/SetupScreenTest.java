/*
 * Opens the setup screen from the launcher and checks its first look and its stored check boxes:
 * the pager shows DATA and INFO pages, the data page starts at AW, 0 kts and 0°, and the screen
 * asks for fine location with request code 100.
 */
package de.dortetia.aftrack.plugin.calypso;

import static de.dortetia.aftrack.plugin.calypso.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    @Before
    public void clean() {
        Phone.reset();
    }

    @Test
    public void mainIntentOpensPagerWithDataPage() {
        PluginCalypso a = Phone.openFromLauncher();
        assertEquals("DATA", a.pagerAdapter.getPageTitle(0));
        assertEquals("INFO", a.pagerAdapter.getPageTitle(1));
        assertEquals("AW", text(a, R.id.textType));
        assertEquals("0 kts", text(a, R.id.textSpeed));
        assertEquals("0°", text(a, R.id.textDir));
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void checkBoxesAreStoredAndShownOnNextOpening() {
        ActivityController<PluginCalypso> c = Phone.open(new Intent(Intent.ACTION_MAIN));
        c.get().findViewById(R.id.cbUseSensor).performClick();
        c.get().findViewById(R.id.cbSendCompass).performClick();
        // The screen is destroyed between the clicks and the reopening, so the checked boxes can
        // only come from the stored preferences.
        c.pause().stop().destroy();
        PluginCalypso a = Phone.openFromLauncher();
        assertTrue(((CheckBox) a.findViewById(R.id.cbUseSensor)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cbSendCompass)).isChecked());
        assertTrue(PluginCalypso.getUseSensor(a));
    }
}
