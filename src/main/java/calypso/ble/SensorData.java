/*
 * Holds one reading of wind direction and speed together with link state, mode, battery and
 * temperature. It renders a three-line text of time, direction and speed.
 */
package calypso.ble;

import java.util.Date;
import java.text.SimpleDateFormat;

import calypso.text.StringUtil;

public class SensorData {
	// connected, disconnected etc
	public int		state	= 0;
	public int		mode	= 0;
	public double	direction;	        // degree
	public double	speed;
	public int		rotation;
	public boolean	trueWind;
	public int		roll;
	public int		battery	= 0;
    public double temperature = 0;
	public boolean	batteryChanged	= false;
	public int		pitch;
	/**
	 * Each reading owns its formatter, which is not thread-safe.
	 */
	public SimpleDateFormat	timeFormat	= new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public SensorData(int status) {
		state = status;
		direction = 0;
		speed = 0;
		rotation = 0;
	}

	public String toString() {
		StringBuilder buf = StringUtil.newBuilder("Time ");
        // The time the reading is turned into text, in local time.
        buf.append(timeFormat.format(new Date()));
        buf.append("\n");
		buf.append("Direction ");
        // One decimal is kept, so 12.345 prints as 12.3; the 3 is only a minimum width.
        buf.append(String.format("%3.1f", direction));
        buf.append("°\n");
		buf.append("Speed ");
        buf.append(String.format("%3.1f", speed));
        buf.append(" kts\n");

		return buf.toString();
	}

}
