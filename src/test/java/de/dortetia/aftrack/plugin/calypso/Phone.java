/*
 * Opens PluginCalypso under Robolectric, reads its text views, and puts the app's statics back to
 * a start state before each test.
 */
package de.dortetia.aftrack.plugin.calypso;

import static standin.PluginLauncher.idle;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import calypso.ble.CalypsoBleManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the app's statics live on between tests in one sandbox, so each test starts clean. */
public class Phone {

    public static void reset() {
        PluginService.reader = null;
        PluginService.sensorListener = null;
        PluginService.commandHandler = null;
        // Tests that connect without a CUPS scan rely on type 1 for the ULTRA setup writes.
        CalypsoBleManager.deviceType = 1;
    }

    public static ActivityController<PluginCalypso> open(Intent intent) {
        ActivityController<PluginCalypso> c = Robolectric.buildActivity(PluginCalypso.class, intent).setup();
        // Runs the posts queued during setup, so the first state text and permission request are
        // in place when the test looks.
        idle(0);
        return c;
    }

    public static PluginCalypso openFromLauncher() {
        return open(new Intent(Intent.ACTION_MAIN)).get();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
