/*
 * Bound service that owns the static BLE reader, formats wind readings as NMEA sentences, and
 * forwards them to a remote command handler. onBind creates and connects the reader when the
 * useSensor preference is set, closing any earlier one first, and reads the sendcompass flag.
 * onSensorData turns each reading into a checksummed sentence and passes it, with state and mode,
 * to dispatchToHandler, which drops it while no handler is present. The reader is shared with
 * PluginCalypso, which may close or reconnect it.
 */
package de.dortetia.aftrack.plugin.calypso;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import app.plugin.ipc.CommandHandler;
import calypso.ble.CalypsoBleManager;
import calypso.ble.SensorBinder;
import calypso.ble.SensorData;
import calypso.ble.ServiceHandler;

import java.util.Locale;

/**
 * 
 * Background Calypso Service
 * 
 */
public class PluginService extends Service {

	/**
	 * Static so PluginCalypso can reach the same connection; both classes null it after closing.
	 */
	public static CalypsoBleManager reader;

	public SensorData sensorData = new SensorData(2);

	/**
	 * Reused buffers, cleared with delete before each sentence is built.
	 */
	public final StringBuilder s = new StringBuilder(128);
	public final StringBuilder s2 = new StringBuilder(128);

	public boolean sendFullNmea = false;

	public static ServiceHandler sensorListener;
	public final SensorBinder binder = new SensorBinder(this);

	public static CommandHandler commandHandler;

	// calculates the NMEA checksum, skipping '$' and '*'
	public static String sum(String text) {
		// Example: "$AB*" skips '$' and '*' and XORs 0x41 with 0x42, giving "03".
		int length = text.length();
		int checksum = 0;
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if ((c != '$') && (c != '*')) {
				checksum = checksum == 0 ? (byte) c : checksum ^ (byte) c;
			}
		}

		return String.format("%02X", checksum);

	}

	/**
	 * Sensor events
	 * 
	 * @param Data
	 */
	public void onSensorData(SensorData Data) {
		// Only state 2 is handled; mode 4 produces sentences, mode -1 sends the text "no use",
		// other modes send nothing.
		if (Data.state == 2) {
			if (4 == Data.mode) {
				// only when the sensor is in use
				if (!PluginCalypso.getUseSensor(getApplicationContext()))
					return;

				sensorData.direction = Data.direction;
				sensorData.speed = Data.speed;
				sensorData.mode = Data.mode;
				sensorData.trueWind = Data.trueWind;
				// From here sensorData is the incoming object itself, so rotation, pitch and roll
				// below are read from Data.
				sensorData = Data;

				s.delete(0, s.length());

				// mwv: wind angle and speed
				if (CalypsoBleManager.deviceType == 1) {
					s.append("$CUMWV,");
				} else {
					s.append("$CCMWV,");
				}

				// Locale.US keeps a decimal point, since a comma would split the NMEA field; 45.25
				// becomes "45.3".
				s.append(String.format(Locale.US, "%3.1f", sensorData.direction));
				if (sensorData.trueWind)
					s.append(",T,");
				else
					s.append(",R,");

				// wind speed
				s.append(String.format(Locale.US, "%3.1f", sensorData.speed * 1.9438444375991821));
				// knots
				s.append(",N,A*");

				// The checksum covers the text between '$' and '*', which is exactly what has been
				// built so far.
				String sumStr = sum(s.toString());
				s.append(sumStr).append("\n");
				dispatchToHandler(sensorData.state, sensorData.mode, s.toString());

				if (sendFullNmea) {
					if (CalypsoBleManager.deviceType == 1) {
						// magnetic heading
						s2.delete(0, s2.length());
						s2.append(String.format("$IIHDM,%d.0,M*", sensorData.rotation));
						sumStr = sum(s2.toString());
						s2.append(sumStr).append("\n");
						dispatchToHandler(sensorData.state, sensorData.mode, s2.toString());

						// pitch
						s2.delete(0, s2.length());
						s2.append(String.format("$IIXDR,A,%d,D,PITCH*", sensorData.pitch));
						sumStr = sum(s2.toString());
						s2.append(sumStr).append("\n");
						dispatchToHandler(sensorData.state, sensorData.mode, s2.toString());

						// roll
						s2.delete(0, s2.length());
						s2.append(String.format("$IIXDR,A,%d,D,ROLL*", sensorData.roll));
						sumStr = sum(s2.toString());
						s2.append(sumStr).append("\n");
						dispatchToHandler(sensorData.state, sensorData.mode, s2.toString());
					}

				}

			} else if (-1 == Data.mode) {
				// no hardware present

				dispatchToHandler(sensorData.state, sensorData.mode, "no use");
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind installs a new static listener, which the new reader receives.
		sensorListener = new ServiceHandler(this, null);
		if (!PluginCalypso.getUseSensor(getApplicationContext())) {
			// no use bluetooth
			reader = null;
		} else {
			try {
				// Any earlier reader is closed first so only one connection is open.
				if (reader != null)
					reader.close();
				reader = null;
				if (PluginCalypso.getUseSensor(getApplicationContext())) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Read only here, so changing the preference takes effect on the next bind.
					sendFullNmea = sp.getBoolean("sendcompass", false);
					reader = new CalypsoBleManager(getApplicationContext(), sensorData, sensorListener);
					reader.connect(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return binder;
	}

	@Override
	public void onDestroy() {
		if (null != reader)
			reader.close();
		// The handler is told "finito" after the reader is closed, if a handler is still set.
		dispatchToHandler(sensorData.state, sensorData.mode, "finito");
		reader = null;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		ensureStarted();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		ensureStarted();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (null != reader)
			reader.close();
		// Clearing the handler makes later dispatches drop their messages.
		commandHandler = null;
		return super.onUnbind(intent);
	}

	public static void dispatchToHandler(int gpsState, int gpsCommand, String params) {
		// Copied to a local so a concurrent clear in onUnbind cannot null it between the check and
		// the call.
		CommandHandler handler = commandHandler;

		if (handler != null) {
			try {
				handler.execute(gpsState, gpsCommand, params);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public final void ensureStarted() {
	}
}
