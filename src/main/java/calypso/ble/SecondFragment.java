package calypso.ble;

import androidx.fragment.app.Fragment;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

/**
 * Second page of the pager. Like DataFragment, it gets the activity through the static calypso.
 */
public class SecondFragment extends Fragment {

	public static PluginCalypso calypso;
}
