/*
 * Receives every GATT event for the manager on the Bluetooth callback thread and writes directly
 * into the manager's public fields. A connect triggers service discovery. Discovery queues a
 * subscription to controlPointUuid and, for deviceType 1, three setup writes, then starts the
 * queue. Notifications are decoded by one of two byte layouts chosen by the static deviceType,
 * stored in reading and reported through sendStatus. A disconnect leads to one of three outcomes:
 * the handler gives up, reopens from scratch, or reconnects on the same handle, counted by
 * reconnectAttempts.
 */
package calypso.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Turns GATT events into SensorData updates and messages. It also drives the operation queue:
 * each read, write or descriptor-write completion clears the pending step and starts the next
 * queued one, so only one is in flight.
 */
public class GattCallbackHandler extends BluetoothGattCallback {
    public final CalypsoBleManager manager;
    /**
     * Counts reconnects on the same handle. It is reset only when the handler gives up or sees
     * status 133, not on a successful connection.
     */
    public int reconnectAttempts;

    public GattCallbackHandler(CalypsoBleManager manager) {
        reconnectAttempts = 0;
        this.manager = manager;
    }

    /**
     * The layout for deviceType 1 on controlPointUuid needs at least 10 bytes, with 16-bit values
     * stored as little-endian pairs. For 2C 01 5A 00 05 78 5A 5A 00 00: speed 0x012C = 300 / 100 =
     * 3.0, direction 90, battery 5 * 10 = 50, temperature 0x78 - 100 = 20, roll 0, pitch 0,
     * rotation 360 - 0 = 360, and direction 90 + 360 = 450 wraps to 90.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();

        // ULTRA
        if (value != null && value.length >= 10 && uuid.compareTo(this.manager.controlPointUuid) == 0 && CalypsoBleManager.deviceType == 1) {
            
            // direction LSB
            int directionLSB = (value[2] & 0xff);
        
            // direction MSB
            int directionMSB = (value[3] & 0xff) << 8;

            // direction which controls what is shown
            int direction = directionMSB | directionLSB;

            // speed
            int speedLSB = (value[0] & 0xff);
            int speedMSB = (value[1] & 0xff) << 8;
            float speed = (speedLSB | speedMSB) / 100.0f;
            
            // battery
            int battery = (value[4] & 0xff) * 10;
        
            // battery level differs from the last reading
            if ( (value[4] & 0xff) * 10 != this.manager.reading.battery )
            {
                // Battery comes in steps of 10, so raw 5 gives 50. A change from the previous
                // reading sets batteryChanged, which the calibration branch clears.
                this.manager.reading.batteryChanged = true;
            }
                
            // temperature of sensor
            int temperature = (value[5] & 0xff) - 100;
            
            // roll
            int roll = (value[6] & 0xff) - 90;
            
            // pitch
            int pitch = (value[7] & 0xff) - 90;
            
            // rotation
            int rotationLSB = (value[8] & 0xff);
            int rotationMSB = (value[9] & 0xff) << 8;
    
            // Raw rotation is subtracted from 360, so raw 0 gives 360 and raw 90 gives 270.
            int rotation = 360 - ( rotationLSB | rotationMSB );
    
            // the presented direction is the measured direction plus the rotation
            direction = direction + rotation;

            // Applies a single correction of 360, so the result lies in 0 to 360 only when the sum
            // lies between -360 and 720. A sum of exactly 360 is kept as 360.
            if (direction < 0) direction += 360;
            else if (direction > 360) direction -= 360;

            // Temperature, roll and pitch carry biases: a raw 0 gives -100, -90 and -90.
            this.manager.reading.direction = direction;
			
            this.manager.reading.speed = speed;
            
            this.manager.reading.rotation = rotation;
                
            this.manager.reading.roll = roll;
                       
            this.manager.reading.pitch = pitch;
            
            this.manager.reading.trueWind = false;
                        
            this.manager.reading.battery = battery;
            
            this.manager.reading.temperature = temperature;
            
            // Mode 4 is set on every decoded notification and replaces the value 3 in reading,
            // while manager.state itself stays 3.
            this.manager.reading.mode = 4;

        
            // roll, pitch and rotation all at their lowest values: write the mode characteristic again
            if (roll == -90 && pitch == -90 && rotation == 360)
            {
                // Raw zeros in bytes 6 to 9 queue a mode write of 1, at most 5 times until
                // calibrationRetries is reset. It starts at once unless another step is in flight.
                if (this.manager.calibrationRetries < 5)
                {
                    GattOperation operation = new GattOperation(this.manager, null);
                    operation.characteristic = gatt.getService(manager.serviceUuid).getCharacteristic(manager.modeUuid);
                    operation.value = new byte[]
                    {
                        1
                    };
                    operation.type = GattOperationType.WriteCharacteristic;
                    // The write joins the FIFO behind any setup steps still queued, so it runs
                    // only after they complete.
                    this.manager.operationQueue.add(operation);
                    this.manager.runNextOperation();
                    // Incremented as soon as the step is queued, so five notifications of raw
                    // zeros use up the budget whether or not the writes completed.
                    this.manager.calibrationRetries = this.manager.calibrationRetries + 1;
                }

                // A battery change resets the retry budget only at a level of 20 or more.
                // batteryChanged is cleared either way.
                if (this.manager.reading.batteryChanged)
                {
                    if (this.manager.reading.battery < 20)
                    {
                        // do nothing
                    }
                    else
                    {
                        this.manager.calibrationRetries = 0;
                    }
                    this.manager.reading.batteryChanged = false;
                }
                sendStatus();
            }
            else
            {
                sendStatus();
            }
            
        } else if (value != null && value.length >= 6 && uuid.toString().startsWith(this.manager.characteristicIdPrefix) && CalypsoBleManager.deviceType == 2) { 
            // CUPS service

            // speed
            int speedLSB = (value[0] & 0xff);
            int speedMSB = (value[1] & 0xff) << 8;
            // Same speed encoding as the first layout: raw 250 gives 2.5.
            float speed = (speedLSB | speedMSB) / 100.0f;
            
            // direction
            int directionLSB = (value[2] & 0xff);
            int directionMSB = (value[3] & 0xff) << 8;
            // No rotation is added and no wrap is applied, so direction is the raw 16-bit value.
            int direction = directionLSB | directionMSB;
            
            // bytes 4 and 5 are reserved

            this.manager.reading.direction = direction;
            // Roll and pitch are not written in this layout and keep any earlier values.
            this.manager.reading.speed = speed;
            this.manager.reading.trueWind = false;
                
            // fixed battery value
            this.manager.reading.battery = 50;
            // fixed temperature value
            this.manager.reading.temperature = 0.0;
            // fixed rotation value
            this.manager.reading.rotation = 0;
                
            this.manager.reading.mode = 4;

            sendStatus();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Completion only clears the flag and starts the next step. The status and value are not
        // examined, so a failed step advances the queue just as a successful one does.
        this.manager.operationPending = false;
        this.manager.runNextOperation();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        this.manager.operationPending = false;
        this.manager.runNextOperation();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Service discovery starts first, and onServicesDiscovered queues the subscription.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // A step in flight when the link went down gets no callback on the new link.
            this.manager.operationPending = false;
            // Stores the callback's handle before discovery, so that runNextOperation and
            // setCalibrationMode use it.
            this.manager.gatt = gatt;
            this.manager.gatt.discoverServices();
            // State 3 is set before discovery finishes, so onServicesDiscovered normally finds 3
            // and sends no second Connected message.
            this.manager.state = 3;
            this.manager.reading.mode = 3;
            if (this.manager.messenger != null)
            {
                Message message = CalypsoBleManager.createMessage(this.manager.reading, 12);
                try {
                    this.manager.messenger.send(message);
                } catch (RemoteException ex) {
                    Log.e("CalypsoServiceBtLE", ex.toString());
                }
            }
            if (this.manager.callbackHandler != null)
            {
                this.manager.callbackHandler.sendMessage(Message.obtain(null, 4, "Connected"));
            }

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            
            // Gives up once the counter exceeds 2, for statuses other than 133 and 62. The first
            // three such drops take the reconnect branch, moving the counter from 0, 1 and 2 to 1,
            // 2 and 3, and the fourth drop closes the handle. markDisconnected then sets state and
            // mode to -1, replacing the 0 just written.
            if (status != 133 && status != 62 && reconnectAttempts > 2) {
                reconnectAttempts = 0;
                gatt.close();
                this.manager.reading.mode = 0;
                this.manager.markDisconnected();
            }
            else if (status == 133) // close and connect again
            {
                // Status 133 closes this handle and starts over through connectDevice, which opens
                // a new handle a second later. markDisconnected leaves state at -1 rather than 2
                // during that wait.
                reconnectAttempts = 0;
                gatt.close();
                this.manager.state = 2;
                this.manager.reading.mode = 0;
                this.manager.markDisconnected();
                this.manager.connectDevice();
            }
            else {
                // Status 62 always lands here, whatever the counter. The same handle is reused,
                // disconnect then connect, and the result arrives as another state change.
                this.manager.state = 2;
                reconnectAttempts = reconnectAttempts + 1;
                this.manager.reading.mode = 2;

                if (this.manager.callbackHandler != null)
                {
                    this.manager.callbackHandler.sendMessage(Message.obtain(null, 4, "Reconneting"));
                }

                gatt.disconnect();
                gatt.connect();
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.manager.operationPending = false;
        this.manager.runNextOperation();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On failure only markDisconnected runs; the GATT handle is neither closed nor
        // rediscovered.
        if (status == BluetoothGatt.GATT_SUCCESS) {
        
            GattOperationType operationType = GattOperationType.WriteCharacteristic;
        
            BluetoothGattService service = gatt.getService(manager.serviceUuid);
            if (service != null) {
                List characteristics = service.getCharacteristics();
                
                // Every characteristic whose UUID equals controlPointUuid gets a subscribe step.
                // The descriptor is looked up only to get back to that same characteristic.
                for(int i = 0; i < characteristics.size(); ++i) {
                    
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)characteristics.get(i);
                    if (characteristic.getUuid().compareTo(this.manager.controlPointUuid) == 0) {
                        
                        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(this.manager.clientConfigUuid);
                        
                        GattOperation op = new GattOperation(this.manager, null);
                        op.characteristic = clientConfig.getCharacteristic();
                        op.notify = true;
                        op.type = GattOperationType.SubscribeCharacteristic;
                        this.manager.operationQueue.add(op);
                    }
                }
                // deviceType 1 also queues writes of 1 to mode, 1 to data and 0 to flag, which run
                // after the subscription in that order.
                if (CalypsoBleManager.deviceType == 1) {
                    GattOperation op1 = new GattOperation(this.manager, null);
                    op1.characteristic = gatt.getService(this.manager.serviceUuid).getCharacteristic(this.manager.modeUuid);
                    op1.value = new byte[]{1};
                    op1.type = operationType;
            
                    this.manager.operationQueue.add(op1);
            
                    GattOperation op2 = new GattOperation(this.manager, null);
                    op2.characteristic = gatt.getService(this.manager.serviceUuid).getCharacteristic(this.manager.dataUuid);
                    op2.value = new byte[]{1};
                    op2.type = operationType;
                    
                    this.manager.operationQueue.add(op2);
            
                    GattOperation op3 = new GattOperation(this.manager, null);
                    op3.characteristic = this.manager.gatt.getService(this.manager.serviceUuid).getCharacteristic(this.manager.flagUuid);
                    op3.value = new byte[]{0};
                    op3.type = operationType;
            
                    this.manager.operationQueue.add(op3);
                }
        
                // Starts the first queued step; the rest follow from the completion callbacks.
                // connected becomes true only when the service was found, and a missing service
                // leaves it false with state 3.
                this.manager.runNextOperation();
                this.manager.connected = true;
        
                if (this.manager.state != 3) {
                    this.manager.state = 3;
                    this.manager.reading.mode = 3;
                    
                    if (this.manager.callbackHandler != null)
                    {
                        this.manager.callbackHandler.sendMessage(Message.obtain(null, 4, "Connected"));
                    }
                }
        
            }
        } else {
            this.manager.markDisconnected();
        }
    }

    /**
     * Sends what 13 with reading through the Messenger and what 1 with the same object through
     * callbackHandler, each only when it is set. It is called after every decoded notification.
     */
    public final void sendStatus() {
        if (this.manager.messenger != null)
        {
            Message message = CalypsoBleManager.createMessage(this.manager.reading, 13);
            
            try {
                this.manager.messenger.send(message);
            } catch (RemoteException ex) {
                Log.e("CalypsoServiceBtLE", ex.toString());
            }
        }
        if (this.manager.callbackHandler != null)
        {
    	    this.manager.callbackHandler.sendMessage(Message.obtain(null, 1, this.manager.reading));
        }
    }
}
