/*
 * Handles the Stop button of the calibration dialog by clearing the keep-screen-on flag, taking
 * the reader out of calibration mode and dismissing the dialog.
 */
package calypso.ble;

import android.content.DialogInterface;

import de.dortetia.aftrack.plugin.calypso.PluginService;

public class StopCalibrationListener implements DialogInterface.OnClickListener {

	public final CalibrateListener owner;

	public StopCalibrationListener(CalibrateListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.calibrationView.setKeepScreenOn(false);
		PluginService.reader.setCalibrationMode(false);
		dialog.dismiss();
	}

}
