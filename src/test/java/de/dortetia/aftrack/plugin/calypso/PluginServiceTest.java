/*
 * Binds PluginService as a tracking app would and drives it through TrackingAppExample's binder
 * calls, checking what a registered receiver records. The use-sensor and send-compass preferences
 * are stored before the service is created; with use-sensor on, binding starts a reader, and
 * readings reach onSensorData, which turns them into NMEA sentences for the receiver. An ULTRA
 * with send-compass on adds HDM and two XDR lines to the MWV sentence. Unbinding closes the reader
 * and destroying clears it.
 */
package de.dortetia.aftrack.plugin.calypso;

import static standin.PluginLauncher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TrackingAppExample.ADD_RECEIVER;
import static standin.TrackingAppExample.ENABLE;
import static standin.TrackingAppExample.GET_SENSOR_STATE;
import static standin.TrackingAppExample.GET_USE_SENSOR;
import static standin.TrackingAppExample.call;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import calypso.ble.CalypsoBleManager;
import calypso.ble.SensorData;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.SensorStandIn;
import standin.TrackingAppExample.Receiver;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<PluginService> service;
    Receiver receiver = new Receiver(false);

    @Before
    public void clean() {
        Phone.reset();
    }

    /** Binds the service as Android does and registers the receiver through the binder. */
    IBinder bind(boolean useSensor, boolean sendCompass) throws Exception {
        PluginCalypso.setUseSensor(app, useSensor);
        PluginCalypso.setSendCompass(app, sendCompass);
        Intent intent = new Intent(app, PluginService.class);
        service = Robolectric.buildService(PluginService.class, intent).create();
        // onBind is called directly, so the returned binder is the one the tests call into; the
        // controller is kept for unbind and destroy.
        IBinder plugin = service.get().onBind(intent);
        call(plugin, ADD_RECEIVER, receiver);
        return plugin;
    }

    /**
     * The NMEA checksum: the XOR of every character between '$' and '*', as two upper-case hex
     * digits; for "$AB*", 0x41 ^ 0x42 = 0x03 gives "03".
     */
    static String checksum(String sentence) {
        int x = 0;
        for (char c : sentence.substring(sentence.indexOf('$') + 1, sentence.indexOf('*')).toCharArray())
            x ^= c;
        return String.format("%02X", x);
    }

    @Test
    public void bindStartsReaderAndAddReceiverGetsPluginInstalled() throws Exception {
        new SensorStandIn("ULTRA-1", "00:11:22:33:44:55", true, Collections.emptyList());
        bind(true, false);
        assertNotNull(PluginService.reader);
        // State 6 after binding with use-sensor on; the same number appears in the
        // plugin-installed call.
        assertEquals(6, PluginService.reader.state);
        assertEquals(Arrays.asList("2 6 plugin installed"), receiver.calls);
    }

    @Test
    public void sensorStateAndUseSensorAnswerAsInts() throws Exception {
        IBinder plugin = bind(false, false);
        assertEquals(2, call(plugin, GET_SENSOR_STATE, null));
        assertEquals(0, call(plugin, GET_USE_SENSOR, null));
        // Use-sensor is read at each call, so the change shows without binding again.
        PluginCalypso.setUseSensor(app, true);
        assertEquals(1, call(plugin, GET_USE_SENSOR, null));
    }

    @Test
    public void enableClosesReaderWhenNotUsedAndStartsOneWhenUsed() throws Exception {
        new SensorStandIn("ULTRA-1", "00:11:22:33:44:55", true, Collections.emptyList());
        IBinder plugin = bind(false, false);
        // A reader set by hand lets the test see ENABLE close it: with use-sensor off, its state
        // becomes -1, the static is cleared and the receiver gets a no-use call.
        CalypsoBleManager old = new CalypsoBleManager(app, new SensorData(2), null);
        PluginService.reader = old;
        call(plugin, ENABLE, null);
        assertNull(PluginService.reader);
        assertEquals(-1, old.state);
        assertEquals("2 -1 no use", receiver.calls.get(1));

        PluginCalypso.setUseSensor(app, true);
        // With use-sensor on, ENABLE starts a new reader, in state 6 like a fresh binding.
        call(plugin, ENABLE, null);
        assertEquals(6, PluginService.reader.state);
    }

    @Test
    public void framesBecomeNmeaSentences() throws Exception {
        // ULTRA: 3.00 m/s, direction 180, rotation 90 (270), roll 92 - 90, pitch 88 - 90
        new SensorStandIn("ULTRA-1", "00:11:22:33:44:55", true, Arrays.asList(SensorStandIn.hex("2c01b40005785c585a00")));
        bind(true, true);
        // 17.5 s covers the 15.5 s scan, the link and the first frame.
        idle(17500);
        // MWV angle 90 is the raw 180 plus rotation 270, 450 − 360; speed 3.00 m/s × 1.944 gives
        // 5.8 knots; HDM gives the 270; the XDR lines carry pitch −2 and roll 2.
        assertEquals(Arrays.asList("2 6 plugin installed", "2 4 $CUMWV,90.0,R,5.8,N,A*1F", "2 4 $IIHDM,270.0,M*27",
                "2 4 $IIXDR,A,-2,D,PITCH*12", "2 4 $IIXDR,A,2,D,ROLL*64"), receiver.calls.subList(0, 5));
        for (String call : receiver.calls.subList(1, 5))
            assertTrue(call, call.endsWith("*" + checksum(call)));

        receiver.calls.clear();
        // Type 2 changes the talker to CC and sends only MWV although send-compass is still on;
        // speed 10 × 1.944 gives 19.4 knots.
        CalypsoBleManager.deviceType = 2;
        SensorData cups = new SensorData(2);
        cups.mode = 4;
        cups.direction = 240;
        cups.speed = 10;
        service.get().onSensorData(cups);
        assertEquals(Arrays.asList("2 4 $CCMWV,240.0,R,19.4,N,A*" + checksum("$CCMWV,240.0,R,19.4,N,A*")), receiver.calls);

        // With use-sensor off, onSensorData sends nothing, so the count stays at one.
        PluginCalypso.setUseSensor(app, false);
        service.get().onSensorData(cups);
        assertEquals(1, receiver.calls.size());
    }

    @Test
    public void unbindClosesReaderAndClearsHandler() throws Exception {
        SensorStandIn sensor = new SensorStandIn("ULTRA-1", "00:11:22:33:44:55", true, Arrays.asList(SensorStandIn.hex("2c01b40005785c585a00")));
        IBinder plugin = bind(true, false);
        CalypsoBleManager reader = PluginService.reader;
        // Unbinding right after binding closes the reader before the scan ends, so running the
        // clock brings no frame, no write and no call beyond the first.
        service.unbind();
        assertEquals(-1, reader.state);
        idle(17500);
        assertEquals(1, receiver.calls.size());
        assertTrue(sensor.writes.isEmpty());

        // The receiver is added again before destroy, which sends it a finito call and clears the
        // reader.
        call(plugin, ADD_RECEIVER, receiver);
        service.destroy();
        assertEquals("2 -1 finito", receiver.calls.get(2));
        assertNull(PluginService.reader);
    }

    @Test
    public void startedServiceIsSticky() {
        Intent intent = new Intent(app, PluginService.class);
        // START_STICKY asks Android to restart the service after it is killed.
        assertEquals(Service.START_STICKY, Robolectric.buildService(PluginService.class, intent).create().get().onStartCommand(intent, 0, 1));
    }
}
