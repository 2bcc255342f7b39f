/*
 * Builds the data page and makes sure a reader exists that reports to it. onCreate gives an
 * existing reader a DataHandler for this fragment and reconnects it, or creates, wires and
 * connects a new one. onCreateView inflates the layout, restores both checkbox settings and stores
 * the views that DataHandler later writes to.
 */
package calypso.ble;

import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;
import de.dortetia.aftrack.plugin.calypso.PluginService;
import de.dortetia.aftrack.plugin.calypso.R;

public class DataFragment extends Fragment {

	/**
	 * Assigned by SectionsPagerAdapter.getItem before the fragment is created; onCreateView always
	 * reads its resources.
	 */
	public static PluginCalypso	calypso;
	public ImageView	bootImage;
	public Button connectButton;
	public ProgressBar progressBar;
	/**
	 * Static so DataHandler reaches them through the class; they refer to the views of the most
	 * recently inflated layout.
	 */
	public static TextView	stateText;
	public static TextView	speedText;
	public static TextView	directionText;
	public TextView	typeText;
	public TextView	batteryText;
	public TextView	tempText;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After this branch the reader is non-null, so the second check is skipped.
		if (PluginService.reader != null) {
			PluginService.reader.setCallbackHandler(new DataHandler(this, null));
			PluginService.reader.connect(null);
		}

		if(PluginService.reader == null) {
			PluginService.reader = new CalypsoBleManager(getActivity(), calypso
					.sensorData, PluginService.sensorListener);
			PluginService.reader.setCallbackHandler(new DataHandler(this, null));
			PluginService.reader.connect(null);
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_data, container, false);

		CheckBox useSensor = (CheckBox) v.findViewById(R.id.cbUseSensor);
		// The listener is attached before the stored value is set, so restoring a checked state
		// also runs UseSensorListener.
		useSensor.setOnCheckedChangeListener(new UseSensorListener(this));

		useSensor
				.setChecked(PluginCalypso.getUseSensor(getActivity()));

		CheckBox sendCompass = (CheckBox) v.findViewById(R.id.cbSendCompass);
		sendCompass.setOnCheckedChangeListener(new SendCompassListener(this));

		SharedPreferences prefs = PreferenceManager
				. getDefaultSharedPreferences(getActivity());

		// A missing key reads as false; as with useSensor, a stored true fires the listener.
		sendCompass.setChecked(prefs.getBoolean("sendcompass", false));

		connectButton = (Button) v.findViewById(R.id.bconnect);
		connectButton.setClickable(true);
		connectButton.setOnClickListener(new ConnectListener(this));
		// Starts disabled; DataHandler enables it once data arrives and the reader is not
		// connected.
		connectButton.setEnabled(false);

		stateText = (TextView) v.findViewById(R.id.textState);

		speedText = (TextView) v.findViewById(R.id.textSpeed);
		batteryText = (TextView) v.findViewById(R.id.tvBattery);
		tempText = (TextView) v.findViewById(R.id.tvTemp);
		speedText.setText("0 kts");
		directionText = (TextView) v.findViewById(R.id.textDir);
		directionText.setText("0°");

		typeText = (TextView) v.findViewById(R.id.textType);
		typeText.setText("AW");

		progressBar = (ProgressBar) v.findViewById(R.id.circular_progress_bar);
		// With max 360 one unit is one degree, and only a 4-degree mark is filled. Direction is
		// shown by turning the whole bar, which starts at -92 and is set by DataHandler to
		// direction minus 92, so 90 degrees gives -2.
		progressBar.setMax(360);
		progressBar.setProgress(4);
		progressBar.setRotation(-92.0f);

		bootImage = (ImageView) v.findViewById(R.id.imageBoot);
		Drawable boot = calypso.getResources().getDrawable(R.drawable.boot_big);
		// Multiplying by black and adding black sets every colour channel to zero, leaving a black
		// silhouette; alpha 50 of 255 makes it faint.
		boot.setColorFilter(new LightingColorFilter(0xFF000000, 0xFF000000));
		boot.setAlpha(50);
		bootImage.setImageDrawable(boot);
		bootImage.setRotation(0f);

		ImageView imageCali = (ImageView) v.findViewById(R.id.calibration);
		imageCali.setOnClickListener(new CalibrateListener(this, v));

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
