/*
 * Starts calibration when its view is tapped. If a reader exists and accepts calibration mode, it
 * keeps the screen on and shows a dialog built on the shared PluginCalypso.
 * StopCalibrationListener handles that dialog's Stop button through this object's calibrationView.
 * A refused request leaves the screen untouched.
 */
package calypso.ble;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.View;

import de.dortetia.aftrack.plugin.calypso.PluginService;
import de.dortetia.aftrack.plugin.calypso.R;

public class CalibrateListener implements View.OnClickListener {

    public final View calibrationView;

    public CalibrateListener(DataFragment fragment, View calibrationView) {
        this.calibrationView = calibrationView;
    }

    @Override
    public void onClick(View v) {
        if (PluginService.reader != null) {
            if (!PluginService.reader.setCalibrationMode(true)) {
                return;
            }
            calibrationView.setKeepScreenOn(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(DataFragment.calypso);
            Resources res = DataFragment.calypso.getResources();
            builder.setTitle(res.getString(R.string.calibration))
                    .setMessage(res.getString(R.string.cal_txt))
                    .setPositiveButton(R.string.stop,
                            new StopCalibrationListener(this))
                    .setIcon(R.drawable.btn_startgoto);
            AlertDialog dialog = builder.create();
            // Neither back nor an outside tap closes the dialog, so only Stop clears the screen
            // flag and calibration mode.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

}
