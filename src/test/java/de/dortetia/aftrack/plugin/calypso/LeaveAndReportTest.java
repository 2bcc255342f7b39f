/*
 * Covers the screen's menu, its permission answers and what happens when it is left. Sending the
 * report asks for storage with request code 101 and, on a grant, zips the log files of
 * data/aftrack with a fresh log.txt, deletes the zipped logs and offers the zip to a mail chooser.
 * A location answer with code 100 reconnects the reader or shows a toast, and leaving returns the
 * settings as a result and closes the reader unless the sensor is in use.
 */
package de.dortetia.aftrack.plugin.calypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaveAndReportTest {

    static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED }, DENIED = { PackageManager.PERMISSION_DENIED };

    @Before
    public void clean() {
        Phone.reset();
        // Bluetooth on keeps the opening screen from starting an enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void sendReportAsksForStorageThenZipsLogsAndStartsMailChooser() throws Exception {
        // The folder gets a directory named like a log, an older zip, a rotated log with a capital
        // L and a file that merely ends in log.txt; the later checks show which of them the report
        // takes.
        File dir = new File(Environment.getExternalStorageDirectory(), "data/aftrack");
        new File(dir, "log.txt.d").mkdirs();
        new File(dir, "pluginlog.zip").createNewFile();
        new File(dir, "Log.txt.1").createNewFile();
        new File(dir, "a.log.txt").createNewFile();
        PluginCalypso a = Phone.openFromLauncher();

        shadowOf(a).clickMenuItem(R.id.action_send);
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE[0], shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Before the grant nothing is zipped.
        assertFalse(new File(dir, "pluginlog_0.zip").exists());
        // Clears what opening started, so the next started activity is the chooser.
        shadowOf(a).clearNextStartedActivities();

        shadowOf(a.getApplication()).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(101, STORAGE, GRANTED);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail's stream points at pluginlog_0.zip in the same folder; a later grant writes
        // pluginlog_1.zip.
        File zip = new File(dir, "pluginlog_0.zip");
        assertEquals(zip.getPath(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        List<String> names = new ArrayList<>();
        String log;
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries()))
                names.add(e.getName());
            log = new String(z.getInputStream(z.getEntry("log.txt")).readAllBytes());
        }
        Collections.sort(names);
        // Only Log.txt.1 and the freshly written log.txt are packed; the directory, the old zip
        // and a.log.txt are left out.
        assertEquals(List.of("Log.txt.1", "log.txt"), names);
        // The fresh log.txt carries device lines for screen, memory and carrier.
        assertTrue(log, log.contains("screen: ") && log.contains("memory: ") && log.contains("carrier: "));
        assertFalse(new File(dir, "log.txt").exists());
        assertFalse(new File(dir, "Log.txt.1").exists());
        assertTrue(new File(dir, "a.log.txt").exists());

        a.onRequestPermissionsResult(101, STORAGE, DENIED);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        // no app can take the mail, not even the chooser: the report is zipped and nothing crashes
        shadowOf(a.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses intents no activity resolves; the zip is
        // still written as pluginlog_1.zip and no activity is recorded as started.
        a.onRequestPermissionsResult(101, STORAGE, GRANTED);
        assertTrue(new File(dir, "pluginlog_1.zip").exists());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void locationAnswerReconnectsReaderOrSaysDenied() {
        PluginCalypso a = Phone.openFromLauncher();
        PluginService.reader.close();
        PluginService.reader.deviceAddress = "00:11:22:33:44:55";
        String[] location = { Manifest.permission.ACCESS_FINE_LOCATION };
        // A location grant with code 100 makes the reader reconnect its set address, giving state
        // 2; a denial shows the same toast as for storage.
        a.onRequestPermissionsResult(100, location, GRANTED);
        assertEquals(2, PluginService.reader.state);
        a.onRequestPermissionsResult(100, location, DENIED);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingGivesResultAndClosesReaderUnlessCallerUsesSensor() {
        PluginCalypso a = Phone.openFromLauncher();
        // Back finishes with RESULT_OK and the stored settings as extras, use-sensor false by
        // default and sensor type 2, and the reader is closed and cleared.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("useSensor", true));
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("sensorType", 0));
        assertNull(PluginService.reader);

        PluginCalypso.setUseSensor(a, true);
        // An intent without ACTION_MAIN opens the screen as a calling app would; with use-sensor
        // on, stopping it finishes the screen and keeps the reader.
        ActivityController<PluginCalypso> forResult = Phone.open(new Intent());
        forResult.pause().stop();
        assertTrue(forResult.get().isFinishing());
        assertTrue(shadowOf(forResult.get()).getResultIntent().getBooleanExtra("useSensor", false));
        assertNotNull(PluginService.reader);

        PluginCalypso.setUseSensor(a, false);
        // With use-sensor off, the same stop clears the reader.
        Phone.open(new Intent()).pause().stop();
        assertNull(PluginService.reader);
    }
}
