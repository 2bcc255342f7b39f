package calypso.ble;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts visible regular files whose lowercased name starts with an entry of prefixes.
 */
public class LogFileFilter implements FileFilter {
	public String[]	prefixes;
	
	public LogFileFilter(PluginCalypso calypso) {
		this.prefixes = new String[] {
				"log.txt"};
	}
	
	@Override
	public boolean accept(File f) {
		if(f.isDirectory()) {
			return false;
		}
		if(f.isHidden()) {
			return false;
		}
		String name =  f.getName().toLowerCase();
		for(String prefix : prefixes) {
			// This is a prefix match: "Log.txt.1" is accepted, while "a.log.txt" is not.
			if(name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
}
