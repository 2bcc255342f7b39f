/*
 * Stand-in for the Bluetooth LE wind sensor (a device these machines lack), played through
 * Robolectric's Bluetooth shadows. Each second it advertises to every running LE scan (flags,
 * service 180D, its name) and, once the app has switched notifications on with 2902, notifies its
 * next frame on 2a39. It serves service 180D with 2a39, a003, a002 and a008, answers each write (at
 * once, or when asked) and logs it, and can drop the link with a given status.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppCompatCallbacks;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SensorStandIn implements Runnable {

    public static final UUID SERVICE = uuid("180d"), DATA = uuid("2a39"), CONFIG = uuid("2902");

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device;
    public final byte[] scanRecord;
    public final List<byte[]> frames;
    /** Every write of the app, as "uuid-prefix <- hex value", in order. */
    public final List<String> writes = new ArrayList<>();
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic data;
    public BluetoothGattCallback app;
    /** When set, the answers to the app's writes wait here, as a device's come later, until answer(). */
    public List<Runnable> held;
    public int sent;
    public boolean notifying;
    public final Handler clock = new Handler(Looper.getMainLooper());

    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Gives the app the oldest held answer. */
    public void answer() {
        held.remove(0).run();
    }

    void reply(Runnable answer) {
        if (held != null)
            held.add(answer);
        else
            answer.run();
    }

    /** A sensor with the name, address and frames given by -Dsensor.name, -Dsensor.address and -Dsensor.frames. */
    public static SensorStandIn fromProperties() {
        List<byte[]> frames = new ArrayList<>();
        for (String f : System.getProperty("sensor.frames", "2c01b40005785a5a5a00,f4011e0005795a5a0000,84030e01047a5c582d00").split(","))
            frames.add(hex(f.trim()));
        return new SensorStandIn(System.getProperty("sensor.name", "ULTRA-1"),
                System.getProperty("sensor.address", "00:11:22:33:44:55"), true, frames);
    }

    public SensorStandIn(String name, String address, boolean bluetoothOn, List<byte[]> frames) {
        // The platform redacts BluetoothDevice.toString only for apps targeting 34 or higher.
        AppCompatCallbacks.install(new long[] { 265103382L }, new long[0]);
        shadowOf(adapter).setEnabled(bluetoothOn);
        this.frames = frames;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
        byte[] n = name.getBytes();
        scanRecord = Arrays.copyOf(new byte[] { 2, 1, 6, 3, 3, 0x0d, 0x18, (byte) (n.length + 1), 9 }, 9 + n.length);
        System.arraycopy(n, 0, scanRecord, 9, n.length);
        clock.postDelayed(this, 1000);
    }

    /** One second of the sensor: an advertisement to each scan, and the next frame when subscribed. */
    @Override
    public void run() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            scan.onLeScan(device, -60, scanRecord);
        if (notifying && sent < frames.size()) {
            data.setValue(frames.get(sent++));
            app.onCharacteristicChanged(gatt, data);
        }
        clock.postDelayed(this, 1000);
    }

    /** Runs inside connectGatt: offers the service, logs the app's writes and reports the link. */
    public void serve(BluetoothGatt g) {
        gatt = g;
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        for (String id : new String[] { "a003", "a002", "a008" })
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(data);
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getUuid().toString().substring(4, 8) + " <- " + hex(c.getValue()));
                reply(() -> app.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                writes.add(d.getUuid().toString().substring(4, 8) + " <- " + hex(d.getValue()));
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                reply(() -> app.onDescriptorWrite(g, d, status));
            }
        });
        clock.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }

    /** The link is lost: the handle goes down without a report, then the app hears the status. */
    public void drop(int status) {
        BluetoothGattCallback wrapper = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(null);
        gatt.disconnect();
        shadowOf(gatt).setGattCallback(wrapper);
        notifying = false;
        wrapper.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }
}
