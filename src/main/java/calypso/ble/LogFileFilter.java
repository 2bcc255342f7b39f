package calypso.ble;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts visible regular files whose lowercased name starts with an entry of extensions.
 */
public class LogFileFilter implements FileFilter {
	public String[]	extensions;
	
	public LogFileFilter(PluginCalypso calypso) {
		this.extensions = new String[] {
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
		String tmp =  f.getName().toLowerCase();
		for(String extension : extensions) {
			// This is a prefix match: "Log.txt.1" is accepted, while "a.log.txt" is not.
			if(tmp.startsWith(extension)) {
				return true;
			}
		}
		return false;
	}
	
}
