/*
 * Manages one BLE sensor link from discovery to teardown. connect does one of three things: it
 * asks the user to enable Bluetooth, starts a 15-second scan whose ScanTimeoutTask calls connect
 * again with the address it found, or calls connectDevice, which opens GATT on the main looper one
 * second later. GattCallbackHandler then discovers services and fills operationQueue, and
 * runNextOperation issues those steps one at a time, with each completion callback starting the
 * next. Decoded notifications land in the shared SensorData, whose mode is set alongside state and
 * to 4 once readings arrive. close stops scanning, closes GATT and unregisters the state receiver.
 */
package calypso.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Owns the BLE link to one sensor: scanning, connecting, and a FIFO of GATT operations run one at
 * a time. Readings are written into the SensorData passed in.
 */
public class CalypsoBleManager
{
    public Context context;

    /**
     * Stays null after construction until setCallbackHandler runs. It receives what 4 messages
     * carrying status text and what 1 messages carrying reading, and every send to it in these
     * files is guarded by a null check.
     */
    public Handler       callbackHandler;
    public BluetoothGatt gatt;
	
    /**
     * Wraps the Handler given to the constructor and is set independently of callbackHandler. It
     * gets what 12 messages with reading on connect, close and setCallbackHandler, and what 13
     * messages from sendStatus. It is null when the constructor got no handler.
     */
    public Messenger messenger;
    public BluetoothAdapter bluetoothAdapter;
    public BroadcastReceiver stateReceiver;
    public BluetoothLeScanner leScanner;
    /**
     * Set true only in onServicesDiscovered, after the first queued step has been started, and
     * cleared by markDisconnected. connect skips connectDevice while it is true.
     */
    public boolean connected;
    public boolean open;

    // device configuration
    public SensorData reading;
    /**
     * Link state, copied into reading.mode at each change: 0 after construction, 6 while scanning,
     * 2 while connecting or reconnecting, 3 once GATT connects, and -1 after markDisconnected or
     * close.
     */
    public int state;
    /**
     * Target MAC address. connect sets it from a non-null argument, LeScanHandler overwrites it
     * with each matching scan result, ScanTimeoutTask may fill it from the stored id, and
     * connectDevice resolves it through the adapter.
     */
    public String deviceAddress;
    /**
     * Created in connect on the calling thread's Looper. setScanning posts the 15-second timeout
     * to it, so it must exist before setScanning(true) is called.
     */
    public Handler scanHandler;
    public ScanCallback scanCallback;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public Runnable scanTimeoutTask;

    /**
     * One callback instance serves every connectGatt call, so the reconnectAttempts counter inside
     * it persists across connections.
     */
    public final BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

    // general variables
    public static int deviceType = 1;
    public Timer reconnectTimer;
    /**
     * Counts mode rewrites queued from the notification path when the sensor reports raw zeros. It
     * is capped at 5 and reset only when the battery level changes to 20 or more.
     */
    public int calibrationRetries;

        // client characteristic configuration descriptor
        public UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // service UUID
        public UUID serviceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        /**
         * Compared against the lowercase text of a UUID parsed by ParcelUuid during scanning, so
         * it must stay lowercase and equal the first eight hex digits of serviceUuid.
         */
        public String serviceIdPrefix = "0000180d";
        // notifying characteristic of ULTRA devices
        public UUID controlPointUuid = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
        
        /* ULTRA devices */
        public UUID modeUuid = UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb");
        public UUID dataUuid = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
        public UUID flagUuid = UUID.fromString("0000a008-0000-1000-8000-00805f9b34fb");
        /* CUPS devices */
        public String characteristicIdPrefix = "00002a39";

    /**
     * Takes a Message from the pool with what set to commandType and obj set to the given
     * SensorData object itself. Receivers therefore see later updates made to that same object.
     */
    public static Message createMessage(SensorData measurement, int commandType){
        Message message = Message.obtain();
        message.what = commandType;
        message.obj = measurement;
        return message;
    }


    /**
     * Only the Messenger is built from the handler here. The callbackHandler field stays null
     * until setCallbackHandler, so status text and readings meant for it are skipped until then.
     */
    public CalypsoBleManager(Context context, SensorData reading, Handler callbackHandler)
    {
        this.active = false;

        this.context = context;
        this.reading = reading;

        this.state = 0;
        this.reading.mode = 0;

        this.stateReceiver = null;
        this.deviceAddress = null;
        if (callbackHandler != null)
            this.messenger = new Messenger(callbackHandler);
        this.callbackHandler = null;
        this.open = true;

        this.bluetoothAdapter = ((BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Walks the advertising record as length, type and data structures, and maps each type to its
     * data as hexadecimal text with the bytes reversed. Example: bytes 03 03 0D 18 give length 3,
     * type 3 and data 0D 18, stored as 3 -> "180D". Parsing stops at a zero length, a zero type or
     * a length that runs past the array. A length of 1 stores nothing, and a repeated type keeps
     * the last value.
     */
    public static Map parseAdvertisement(byte[] advertisedData) {
        Map parsedData = new HashMap();
        int offset = 0;
        while (offset < advertisedData.length) {
            // The byte is signed, so a length above 127 reads as negative and ends parsing through
            // the check below.
            int length = advertisedData[(offset++)];
            if (length <= 0 || offset + length > advertisedData.length) {
                break;
            }
            byte type = advertisedData[(offset++)];
            if (type == 0) {
                break;
            }
            // The length counts the type byte, so the data is length - 1 bytes long. The copy
            // cannot overrun, because offset + length was checked before the type byte was
            // consumed.
            byte[] value = Arrays.copyOfRange(advertisedData, offset, offset + length - 1);
            if ((value != null) && (value.length > 0)) {
                StringBuilder hex = new StringBuilder(value.length * 2);
                // Reads from the last byte to the first, so little-endian data such as 0D 18
                // becomes "180D".
                for (int i = value.length - 1; i >= 0; --i) {
                    hex.append(String.format("%02X", value[i]));
                }
                parsedData.put(Integer.valueOf(type), hex.toString());
            }
            // Skips the data just copied; offset has already moved past the length and type bytes.
            offset += length - 1;
        }
        return parsedData;
    }

    /**
     * Builds a UUID string from the parsed map, preferring type 7, then 5, then 3, and returns an
     * empty string when none is present. Continuing the example, 3 -> "180D" gives
     * "0000180D-0000-1000-8000-00805f9b34fb"; the hex part keeps its uppercase until ParcelUuid
     * parses it.
     */
    public static String uuidFromAdvertisement(Map advertisedData)
    {   
        String uuidString;
        if (advertisedData.containsKey(Integer.valueOf(7)))
        {
            String uuid128 = ((String)advertisedData.get(Integer.valueOf(7))).toString();
            // Inserts dashes after hex digits 8, 12, 16 and 20. A value shorter than 20 characters
            // throws StringIndexOutOfBoundsException, which LeScanHandler catches.
            uuidString = uuid128.substring(0, 8) + "-" + uuid128.substring(8, 12) + "-" + uuid128.substring(12, 16) + "-" + uuid128.substring(16, 20) + "-" + uuid128.substring(20, uuid128.length());
        }
        else if (advertisedData.containsKey(Integer.valueOf(5)))
        {
            String uuid32 = ((String)advertisedData.get(Integer.valueOf(5))).toString();
            uuidString = uuid32 + "-0000-1000-8000-00805f9b34fb";
        }
        else if (advertisedData.containsKey(Integer.valueOf(3)))
        {
            String uuid16 = ((String)advertisedData.get(Integer.valueOf(3))).toString();
            uuidString = "0000" + uuid16 + "-0000-1000-8000-00805f9b34fb";
        }
        else
        {
            uuidString = "";
        }
        return uuidString;
    }

    /**
     * With Bluetooth off, it asks the user to enable it. With no address, it scans for 15 s.
     * Otherwise it connects, unless it is already connected or in state 2. A null address keeps
     * the previous one.
     */
    public void connect(String address)
    {
        if (address != null)
        {
            this.deviceAddress = address;
        }

        if ((this.bluetoothAdapter != null) && (!this.bluetoothAdapter.isEnabled()))
        {
            if (this.bluetoothAdapter != null)
            {
                try
                {
                    // Blocks the calling thread for 250 ms before the enable request. An
                    // interruption only prints the trace and carries on.
                    Thread.sleep(250L);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }
    
            if (this.stateReceiver == null)
            {
                this.stateReceiver = new BluetoothStateReceiver(this);
            }
            // The receiver is created once and kept in stateReceiver, which close unregisters. It
            // listens for adapter state changes while the user answers the enable request.
            this.context.registerReceiver(this.stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Required when starting an activity from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Returns without waiting for the user's answer, so no scan or connection starts in
            // this branch.
            this.context.startActivity(intent);
        }
        else
        {
            if ((this.deviceAddress == null) || (this.deviceAddress.length() == 0))
            {
                this.state = 6;
                this.reading.mode = 6;
        
                // Checks the default adapter rather than the field. When it is off, state stays 6
                // and nothing scans.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    // A new Handler is created on each scan start, bound to the calling thread's
                    // Looper, so connect must run on a thread that has one. The scan callback is
                    // created fresh as well.
                    this.scanHandler = new Handler();
                    this.leScanCallback = new LeScanHandler(this);
                    setScanning(true);
                }
            }
            else if ((!this.connected) && (this.state != 2))
            {
                // Setting state 2 before connecting makes a repeated connect return without a
                // second connectDevice. The same-handle reconnect path in GattCallbackHandler also
                // sets 2, which blocks connect while it runs.
                this.state = 2;
                this.reading.mode = 2;
        
                if (this.callbackHandler != null)
                {
                    this.callbackHandler.sendMessage(Message.obtain(null, 4, "Connecting"));
                }

                connectDevice();
            }
        }
    }

    /**
     * Clearing connected lets a later connect proceed. The GATT handle is not closed here.
     */
    public void markDisconnected()
    {
        this.connected = false;
        this.state = -1;
        this.reading.mode = -1;
    }

    /**
     * Removes and starts one operation unless one is in flight; its GATT callback clears
     * operationPending and starts the next. A step skipped for a null gatt or characteristic, or
     * refused by the stack, gets no callback, so the queue then waits for another call.
     */
    public final synchronized void runNextOperation()
    {
        // Returns while a step awaits its callback, so at most one GATT request is outstanding.
        // The method is synchronized because both the main thread and the GATT callback thread
        // call it.
        if (this.operationPending || this.operationQueue.size() <= 0)
        {
            return;
        }
        boolean notify;
        GattOperation operation = (GattOperation)this.operationQueue.remove();
        BluetoothGattCharacteristic characteristic;
        byte[] targetValue;
        BluetoothGattDescriptor descriptor;
        // Switches on the enum ordinal: 0 is SubscribeCharacteristic, 1 is ReadCharacteristic and
        // 2 is WriteCharacteristic. Reordering GattOperationType changes which branch runs.
        switch (operation.type.ordinal())
        {
            case 0: 
                notify = operation.notify;
                characteristic = operation.characteristic;
                if ((bluetoothAdapter != null) && (gatt != null))
                {
                    // Enables delivery on the local side first; the peripheral starts notifying
                    // only once the descriptor write below lands.
                    gatt.setCharacteristicNotification(characteristic, notify);
                    descriptor = characteristic.getDescriptor(clientConfigUuid);
                    if (descriptor != null)
                    {
                        // Writes the ENABLE or DISABLE value chosen by operation.notify. The
                        // result arrives in onDescriptorWrite.
                        descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        // Set before the call, since its callback may run before it returns.
                        this.operationPending = true;
                        if (!gatt.writeDescriptor(descriptor)) this.operationPending = false;
                    }        
                }
                break;
            case 1: 
                characteristic = operation.characteristic;
                if ((bluetoothAdapter != null) && (gatt != null))
                {
                    this.operationPending = true;
                    if (!gatt.readCharacteristic(characteristic)) this.operationPending = false;
                }
                break;
            case 2: 
                characteristic = operation.characteristic;
                targetValue = operation.value;
                if ((bluetoothAdapter != null) && (gatt != null) && (characteristic != null))
                {
                    // The value is stored on the shared characteristic object before the write. A
                    // later queued write to the same characteristic sets its own value only after
                    // this one's callback clears the pending flag.
                    characteristic.setValue(targetValue);
                    this.operationPending = true;
                    if (!gatt.writeCharacteristic(characteristic)) this.operationPending = false;
                }
                break;
            }
    }

    public final void setScanning(boolean start) {

        if (start) {

            // Enforce scan timeout in 15 seconds

            scanTimeoutTask = new ScanTimeoutTask(this);

            // Posts ScanTimeoutTask to scanHandler, which must already be set. After 15000 ms it
            // stops the scan and connects to whatever address the scan stored.
            scanHandler.postDelayed(scanTimeoutTask, 15000L);

            if (this.callbackHandler != null)
            {
                this.callbackHandler.sendMessage(Message.obtain(null, 4, "Scanning ..."));
            }
            
            // Start actual scanning
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Both SDK branches call the adapter's startLeScan with leScanCallback, which
                // LeScanHandler implements. Scan results only update deviceAddress and deviceType.
                bluetoothAdapter.startLeScan(this.leScanCallback); // Android 5.0 and later
            }
            else
            {
                bluetoothAdapter.startLeScan(this.leScanCallback); // before Android 5.0
            }
        } 

        else 
        {
            // Stop actual scanning
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                bluetoothAdapter.stopLeScan(this.leScanCallback); // Android 5.0 and later
            }
            else
            {
                bluetoothAdapter.stopLeScan(this.leScanCallback); // before Android 5.0
            }
            // clear callbacks
            this.scanCallback = null; 
            // Cleared after stopping. connect creates a fresh LeScanHandler before each scan.
            this.leScanCallback = null; 
        }
    }

    public boolean active;
    /**
     * FIFO of pending GATT steps; runNextOperation takes from the head. Filled from the GATT
     * callback thread and the main thread.
     */
    public Queue operationQueue = new ConcurrentLinkedQueue();
    /**
     * True while a started GATT step waits for its callback.
     */
    public volatile boolean operationPending;

    /**
     * Queues characteristic writes on serviceUuid and starts the first at once if nothing is in
     * flight. It returns false without queuing when there is no GATT handle or the service is
     * absent. A true result means only that the steps were queued, not that any write succeeded.
     */
    public boolean setCalibrationMode(boolean enable)
    {   
        GattOperationType operationType = GattOperationType.WriteCharacteristic;
        
        if (this.gatt == null) return false;
        if (this.gatt.getService(this.serviceUuid) == null) return false;
        

        Log.d("CalypsoServiceBtLE", (new StringBuilder("set calibration mode ")).append(enable).toString());
            
            // Enable writes 1 to mode and then 1 to flag, in that order through the FIFO queue.
            if(enable)
            {
                GattOperation op1 = new GattOperation(this, null);
                op1.characteristic = gatt.getService(this.serviceUuid).getCharacteristic(this.modeUuid);
                op1.value = new byte[]{1};
                op1.type = operationType;

                this.operationQueue.add(op1);
                
                GattOperation op2 = new GattOperation(this, null);
                op2.characteristic = gatt.getService(this.serviceUuid).getCharacteristic(this.flagUuid);
                op2.value = new byte[]{1};
                op2.type = operationType;

                this.operationQueue.add(op2);

            } else {

                // Disable writes 0 to flag first, then 1 to mode and 1 to data. These are the same
                // values the connect sequence in onServicesDiscovered writes, in a different
                // order.
                GattOperation op1 = new GattOperation(this, null);
                op1.characteristic = gatt.getService(this.serviceUuid).getCharacteristic(this.flagUuid);
                op1.value = new byte[]{0};
                op1.type = operationType;

                this.operationQueue.add(op1);

                GattOperation op2 = new GattOperation(this, null);
                op2.characteristic = gatt.getService(this.serviceUuid).getCharacteristic(this.modeUuid);
                op2.value = new byte[]{1};
                op2.type = operationType;

                this.operationQueue.add(op2);

                GattOperation op3 = new GattOperation(this, null);
                op3.characteristic = gatt.getService(this.serviceUuid).getCharacteristic(this.dataUuid);
                op3.value = new byte[]{1};
                op3.type = operationType;

                this.operationQueue.add(op3);
            }
        runNextOperation();
        return true;
        
    }

    /**
     * Sets the Handler for status text and readings, then sends a what 12 message with the current
     * reading through the Messenger so that its handler learns the present mode.
     */
    public void setCallbackHandler(Handler callback)
    {
        this.callbackHandler = callback;

        if (this.messenger != null)
        {
            // Carries the shared reading object, not a snapshot of it.
            Message message = createMessage(this.reading, 12);
    		
            try
            {
                this.messenger.send(message);
            }
            catch (RemoteException ex)
            {
                Log.e("CalypsoServiceBtLE", ex.toString());
            }
        }
    }


    /**
     * Resolves deviceAddress through the adapter and opens GATT after a 1000 ms delay on the main
     * looper. With no adapter or no device it goes straight to markDisconnected. The gatt field
     * keeps its previous value until GattConnectTask runs.
     */
    public void connectDevice()
    {
        BluetoothAdapter adapter = this.bluetoothAdapter;
        if (adapter == null)
        {
            markDisconnected();
            return;
        }
        
        BluetoothDevice device = adapter.getRemoteDevice(this.deviceAddress);

        if (device == null) 
        {
            markDisconnected();
        }
        else
        {
            device.getName();
            
            // connectGatt runs on the main thread one second later, and its callbacks go to
            // gattCallback.
            new Handler(Looper.getMainLooper()).postDelayed(new GattConnectTask(this, device), 1000L);
        }
    }

    /**
     * Tears down in order: the scan, GATT, the state flags, the timeout, the scan callbacks, the
     * state receiver, then the notifications and the reconnect timer. The scan stop, the GATT
     * close and the unregister are each wrapped, so an exception in any of them does not skip the
     * rest.
     */
    public void close()
    {
        try {
            // Before Lollipop this stops the callback scan. From Lollipop on it stops only a
            // leScanner scan, and setScanning(false) further down stops the callback scan on every
            // version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
            {
                this.bluetoothAdapter.stopLeScan(this.leScanCallback); // before Android 5.0
            } 
            else 
            {
                if (this.leScanner != null)
                {
                    this.leScanner.stopScan(this.scanCallback); // Android 5.0 and later
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if (this.gatt != null) {
            try
            {
                this.gatt.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Cleared so that runNextOperation skips any queued step instead of using a closed
            // handle. The queue itself is not emptied.
            this.gatt = null;
        }
        markDisconnected();
        this.open = false;
        if (this.scanHandler != null) {
            // Removing the pending ScanTimeoutTask keeps it from calling connect after close.
            this.scanHandler.removeCallbacks(this.scanTimeoutTask);
        }
        setScanning(false);
        this.state = -1;
        this.reading.mode = -1;
        try
        {
            if (this.stateReceiver != null)
            {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which the empty catch absorbs. stateReceiver keeps its instance for a later
                // connect.
                this.context.unregisterReceiver(this.stateReceiver);
            }
        }
        catch (Exception ex) {}
        
        if (this.messenger != null)
        {
            Message message = createMessage(this.reading, 12);
            try
            {
                this.messenger.send(message);
            }
            catch (RemoteException ex)
            {
                Log.e("CalypsoServiceBtLE", ex.toString());
            }
        }
        if (this.callbackHandler != null)
        {
            this.callbackHandler.sendMessage(Message.obtain(null, 4, "Connection closed"));
        }
        // reconnectTimer is cancelled and cleared only here.
        if (this.reconnectTimer != null)
        {
            this.reconnectTimer.cancel();
            this.reconnectTimer = null;
        }
    }
}
