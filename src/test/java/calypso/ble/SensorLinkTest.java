/*
 * Drives the plugin screen, CalypsoBleManager, LeScanHandler and DataHandler against SensorStandIn
 * under Robolectric, with the main looper as the clock. The sensor advertises each second, the
 * scan stores the found address within 15.5 s, the link and its setup writes follow within another
 * second, and each further second brings one notified frame. The tests check the scan filter, the
 * order of the setup and calibration writes the sensor records, how frames reach the screen,
 * reconnects after link loss and the request to enable Bluetooth.
 */
package calypso.ble;

import static standin.PluginLauncher.idle;
import static de.dortetia.aftrack.plugin.calypso.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.SensorStandIn.hex;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import de.dortetia.aftrack.plugin.calypso.Phone;
import de.dortetia.aftrack.plugin.calypso.PluginCalypso;
import de.dortetia.aftrack.plugin.calypso.PluginService;
import de.dortetia.aftrack.plugin.calypso.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {

    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The writes a fresh link produces, in order: notifications switched on through descriptor
     * 2902, then a003, a002 and a008 with the values shown; tests that connect with the device
     * type at 1 compare against this list.
     */
    static final List<String> SUBSCRIBE_AND_ULTRA_SETUP = Arrays.asList("2902 <- 0100", "a003 <- 01", "a002 <- 01", "a008 <- 00");

    @Before
    public void clean() {
        Phone.reset();
    }

    /**
     * Turns the hex frames into bytes; the constructor sets the adapter on or off and starts the
     * once-a-second advertising, so the tests create the sensor before opening the screen.
     */
    static SensorStandIn sensor(String name, boolean bluetoothOn, String... frames) {
        return new SensorStandIn(name, ADDRESS, bluetoothOn, Arrays.asList(Arrays.stream(frames).map(SensorStandIn::hex).toArray(byte[][]::new)));
    }

    /** Opens the screen beside the sensor and runs the clock past the scan and the connection. */
    static PluginCalypso connected(SensorStandIn sensor) {
        PluginCalypso a = Phone.openFromLauncher();
        // 16.5 s is the 15.5 s after which the scan has stored the address, plus 1 s for the link
        // and the setup writes, as the first test steps through.
        idle(16500);
        return a;
    }

    @Test
    public void scanTakesUltraSensorStoresItAndSubscribes() {
        SensorStandIn sensor = sensor("ULTRA-7", true);
        PluginCalypso a = Phone.openFromLauncher();
        assertEquals("Scanning ...", text(a, R.id.textState));
        // Within 15.5 s the scan has ended; the advertised ULTRA name passes the filter, so its
        // address is stored as the Calypso id and connecting starts.
        idle(15500);
        assertEquals(ADDRESS, PluginCalypso.getCalypsoId(a));
        assertEquals("Connecting", text(a, R.id.textState));
        idle(1000);
        assertEquals("Connected", text(a, R.id.textState));
        assertEquals(SUBSCRIBE_AND_ULTRA_SETUP, sensor.writes);
    }

    @Test
    public void withNothingFoundTheStoredIdIsConnected() {
        // WIND-1 is refused by the scan filter, so the scan finds nothing and the id stored
        // beforehand is connected instead; Phone.reset left the device type at 1, so the ULTRA
        // setup writes follow.
        SensorStandIn sensor = sensor("WIND-1", true);
        PluginCalypso.setCalypsoId(RuntimeEnvironment.getApplication(), ADDRESS);
        connected(sensor);
        assertEquals(SUBSCRIBE_AND_ULTRA_SETUP, sensor.writes);
    }

    @Test
    public void scanFilterTakesOnlyUltraOrCupsWithService180d() {
        SensorStandIn sensor = sensor("CUPS-3", true);
        // The manager is built by hand and fed through onLeScan directly, so no clock runs and
        // each call's effect on deviceAddress shows at once.
        CalypsoBleManager m = new CalypsoBleManager(RuntimeEnvironment.getApplication(), new SensorData(2), null);
        LeScanHandler scan = new LeScanHandler(m);
        byte[] otherService = sensor.scanRecord.clone();
        // Changes a byte of the advertised service list, so the record no longer names 180D and
        // the CUPS name alone is refused.
        otherService[5] = 0x0f;
        scan.onLeScan(sensor.device, -60, otherService);
        assertNull(m.deviceAddress);
        // With service 180D but a name that is neither ULTRA nor CUPS, the device is still
        // refused.
        shadowOf(sensor.device).setName("WIND-3");
        scan.onLeScan(sensor.device, -60, sensor.scanRecord);
        assertNull(m.deviceAddress);
        shadowOf(sensor.device).setName("CUPS-3");
        scan.onLeScan(sensor.device, -60, sensor.scanRecord);
        assertEquals(ADDRESS, m.deviceAddress);
        // The accepted CUPS device sets the static device type to 2.
        assertEquals(2, CalypsoBleManager.deviceType);
    }

    @Test
    public void framesOfUltraAndCupsReachTheScreen() {
        // ULTRA: 3.00 m/s, direction 200, battery 5 (50), temperature 120 (20), rotation 90 (360 - 90 = 270): 200 + 270 wraps to 110
        PluginCalypso a = connected(sensor("ULTRA-7", true, "2c01c80005785a5a5a00"));
        // One more second lets the sensor notify its first frame, since the 2902 write has
        // switched notifications on.
        idle(1000);
        assertEquals("3.0 kts", text(a, R.id.textSpeed));
        assertEquals("110°", text(a, R.id.textDir));
        assertEquals("50 %", text(a, R.id.tvBattery));
        assertEquals("20° C", text(a, R.id.tvTemp));
        assertEquals(270f, a.findViewById(R.id.imageBoot).getRotation(), 0f);
        assertEquals(18f, a.findViewById(R.id.circular_progress_bar).getRotation(), 0f);

        // a state message before the data page's layout, as in a fresh process, is skipped
        DataFragment.stateText = null;
        // With stateText null, handleMessage gets message 4 carrying a state text and must return
        // without touching a view; the test passes if nothing throws.
        new DataHandler(null, null).handleMessage(Message.obtain(null, 4, "Connecting"));

        // a reading in another state is not shown
        SensorData other = new SensorData(0);
        other.mode = 4;
        // Message 1 carries the reading; the speed text keeps the ULTRA value afterwards.
        new DataHandler(null, null).handleMessage(Message.obtain(null, 1, other));
        assertEquals("3.0 kts", text(a, R.id.textSpeed));

        // Drops the ULTRA reader and puts the device type back to 1, so the CUPS scan sets it to 2
        // afresh.
        Phone.reset();
        a = connected(sensor("CUPS-2", true, "e803f0000000"));
        idle(1000);
        assertEquals("10.0 kts", text(a, R.id.textSpeed));
        assertEquals("240°", text(a, R.id.textDir));
        assertEquals("50 %", text(a, R.id.tvBattery));
        // The CUPS path shows its state text in lower case, unlike the ULTRA path's "Connected".
        assertEquals("connected", text(a, R.id.textState));
    }

    @Test
    public void connectButtonReconnectsReaderOrAsksForBluetooth() {
        SensorStandIn sensor = sensor("ULTRA-7", true);
        PluginCalypso a = Phone.openFromLauncher();
        PluginService.reader.close();
        // With the reader closed and its address set by hand, the connect button reconnects that
        // address without a scan, so "Connecting" shows once the queued posts run.
        PluginService.reader.deviceAddress = ADDRESS;
        a.findViewById(R.id.bconnect).performClick();
        idle(0);
        assertEquals("Connecting", text(a, R.id.textState));
        idle(1000);
        assertEquals(SUBSCRIBE_AND_ULTRA_SETUP, sensor.writes);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off and no reader, the button makes a new reader and asks to enable
        // Bluetooth through startActivityForResult with request code 1.
        PluginService.reader = null;
        a.findViewById(R.id.bconnect).performClick();
        assertTrue(PluginService.reader != null);
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(1, asked.requestCode);
    }

    @Test
    public void bluetoothOffAsksToEnableAndConnectsOnceOn() {
        // Created with Bluetooth off, so opening the screen asks to enable it and registers no LE
        // scan.
        sensor("ULTRA-7", false);
        PluginCalypso a = Phone.openFromLauncher();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The broadcast reaches BluetoothStateReceiver, whose STATE_ON branch calls connect(null),
        // and the scan starts once the queued posts run.
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals("Scanning ...", text(a, R.id.textState));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void linkLossReconnectsAndGivesUpAfterThreeTries() {
        SensorStandIn sensor = sensor("ULTRA-7", true);
        connected(sensor);
        BluetoothGatt first = sensor.gatt;
        // Status 133 closes the first handle; within a second a new handle is opened and the four
        // setup writes repeat, 4 + 4 = 8.
        sensor.drop(133);
        assertTrue(shadowOf(first).isClosed());
        idle(1000);
        assertNotSame(first, sensor.gatt);
        assertEquals(8, sensor.writes.size());

        BluetoothGatt handle = sensor.gatt;
        // Three drops with status 8 and one with 62 are each followed by a new setup round on the
        // same, still open handle, without the clock running: 8 + 4 × 4 = 24 writes.
        for (int i = 0; i < 3; i++)
            sensor.drop(8);
        sensor.drop(62);
        assertSame(handle, sensor.gatt);
        assertEquals(24, sensor.writes.size());
        assertFalse(shadowOf(handle).isClosed());
        // A fourth status-8 drop ends the retries: the handle is closed and the reader's state
        // becomes -1.
        sensor.drop(8);
        assertTrue(shadowOf(handle).isClosed());
        assertEquals(-1, PluginService.reader.state);
    }

    @Test
    public void gattStepsWaitForTheAnswerInFlightAndZeroFrameWritesModeAtOnce() {
        // rotation, roll and pitch all raw 0: the sensor wants mode 1 again
        SensorStandIn sensor = sensor("ULTRA-7", true, "2c01b400057800000000");
        // A non-null held list makes the sensor log each write at once but queue its answer until
        // answer().
        sensor.held = new ArrayList<>();
        PluginCalypso a = connected(sensor);
        // The 2902 answer is held and no further write appears, so each GATT step waits for the
        // answer to the one in flight.
        assertEquals(Arrays.asList("2902 <- 0100"), sensor.writes);
        a.findViewById(R.id.calibration).performClick();
        // The calibration click queues behind the held answer instead of writing at once.
        assertEquals(Arrays.asList("2902 <- 0100"), sensor.writes);
        while (!sensor.held.isEmpty())
            sensor.answer();
        // Draining the answers one by one lets the four setup writes and then the two calibration
        // writes go out, in that order.
        assertEquals(Arrays.asList("2902 <- 0100", "a003 <- 01", "a002 <- 01", "a008 <- 00", "a003 <- 01", "a008 <- 01"), sensor.writes);

        sensor.writes.clear();
        // The first frame arrives after one more second; its raw zeros make the manager write a003
        // <- 01 without any calibration click.
        idle(1000);
        assertEquals(Arrays.asList("a003 <- 01"), sensor.writes);
    }

    @Test
    public void calibrationWritesModesAndOnlyStopClosesTheDialog() {
        SensorStandIn sensor = sensor("ULTRA-7", true);
        PluginCalypso a = Phone.openFromLauncher();
        View image = a.findViewById(R.id.calibration);
        // The calibration image's grandparent is the data page, whose keep-screen-on flag the
        // calibration dialog sets and clears.
        View page = (View) image.getParent().getParent();
        image.performClick(); // not connected yet: the mode is refused
        CalypsoBleManager reader = PluginService.reader;
        PluginService.reader = null;
        // With no reader at all, the click shows no dialog.
        image.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        PluginService.reader = reader;
        // Restores the reader and lets scan and link finish; the setup writes are then cleared so
        // only the calibration writes are compared.
        idle(16500);
        sensor.writes.clear();
        image.performClick();
        assertEquals(Arrays.asList("a003 <- 01", "a008 <- 01"), sensor.writes);
        assertTrue(page.getKeepScreenOn());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Back does not dismiss the dialog; the positive button is the way out.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(page.getKeepScreenOn());
        // Stopping adds a008 <- 00, a003 <- 01 and a002 <- 01 after the two start writes.
        assertEquals(Arrays.asList("a003 <- 01", "a008 <- 01", "a008 <- 00", "a003 <- 01", "a002 <- 01"), sensor.writes);
    }
}
