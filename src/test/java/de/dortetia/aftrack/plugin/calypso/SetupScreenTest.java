package de.dortetia.aftrack.plugin.calypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupScreenTest {

    static ActivityController<PluginCalypso> open() {
        ActivityController<PluginCalypso> c = Robolectric.buildActivity(PluginCalypso.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void mainIntentOpensPagerWithDataPage() {
        PluginCalypso a = open().get();
        assertEquals("DATA", a.pagerAdapter.getPageTitle(0));
        assertEquals("INFO", a.pagerAdapter.getPageTitle(1));
        assertEquals("AW", ((TextView) a.findViewById(R.id.textType)).getText().toString());
        assertEquals("0 kts", ((TextView) a.findViewById(R.id.textSpeed)).getText().toString());
        assertEquals("0°", ((TextView) a.findViewById(R.id.textDir)).getText().toString());
        assertEquals(100, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void checkBoxesAreStoredAndShownOnNextOpening() {
        ActivityController<PluginCalypso> c = open();
        c.get().findViewById(R.id.cbUseSensor).performClick();
        c.get().findViewById(R.id.cbSendCompass).performClick();
        c.pause().stop().destroy();
        PluginCalypso a = open().get();
        assertTrue(((CheckBox) a.findViewById(R.id.cbUseSensor)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.cbSendCompass)).isChecked());
        assertTrue(PluginCalypso.getUseSensor(a));
    }
}
