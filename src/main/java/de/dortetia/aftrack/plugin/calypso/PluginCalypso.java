/*
 * Setup screen for the sensor plugin, plus the shared-preference accessors that PluginService also
 * reads. onCreate locks the orientation, asks for fine location and fills a ViewPager; the static
 * reader owned by PluginService is reconnected after location is granted, and is closed in
 * finish() under some conditions. The menu's send action writes a logcat dump to external storage,
 * zips the matching log files and hands the archive to a send intent. Permission request codes tie
 * the parts together: 100 is for location and 101 is for storage, which retries the log export
 * once it is granted.
 */
package de.dortetia.aftrack.plugin.calypso;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import calypso.ble.DataFragment;
import calypso.ble.EmptyPageListener;
import calypso.ble.LogFileFilter;
import calypso.ble.SectionsPagerAdapter;
import calypso.ble.SensorData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Activity for Setup
 * 
 */
public class PluginCalypso extends FragmentActivity {

	/**
	 * Assigned in onCreate; onRequestPermissionsResult uses its current item to look up the
	 * visible page.
	 */
	public ViewPager pager;

	public SectionsPagerAdapter pagerAdapter;

	public SensorData sensorData = new SensorData(2);

	/**
	 * True only when the launching intent's action is ACTION_MAIN; finish() then closes the shared
	 * reader even if the sensor is enabled.
	 */
	public boolean launchedFromMain;

	/**
	 * Gets Sensor id
	 * 
	 * @return calypso id (use plugins own preferences store for this)
	 */
	public static String getCalypsoId(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getString("calypsoid", "");
	}

	/**
	 * Gets using sensor yes/no flag (use plugins own preferences store for this)
	 * 
	 * @return the flag
	 */
	public static boolean getUseSensor(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to false when never stored; PluginService checks this flag on bind and on every
		// sensor event.
		return sp.getBoolean("useSensor", false);
	}

	/**
	 * Sets Sensor id
	 * 
	 * @param calypsoid
	 *            (use plugins own preferences store for this)
	 */
	public static void setCalypsoId(Context c, String calypsoid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		Editor ed = sp.edit();
		ed.putString("calypsoid", calypsoid);
		// commit writes the change synchronously on the calling thread, so the value is stored
		// before this method returns.
		ed.commit();
	}

	/**
	 * Sets send compass sensor data to aftrack yes/no
	 * 
	 * @param full
	 *            (use plugins own preferences store for this)
	 */
	public static void setSendCompass(Context c, boolean full) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		Editor ed = sp.edit();
		// PluginService reads this key into sendFullNmea only in onBind, so a change takes effect
		// on the next bind.
		ed.putBoolean("sendcompass", full);
		ed.commit();
	}

	/**
	 * Sets using sensor yes/no flag
	 * 
	 * @param useSensor
	 *            (use plugins own preferences store for this)
	 */
	public static void setUseSensor(Context c, boolean useSensor) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		Editor ed = sp.edit();
		ed.putBoolean("useSensor", useSensor);
		ed.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_send:
			// If writeLogcat returns false because it just requested storage permission, the
			// export is repeated from onRequestPermissionsResult with code 101.
			if (writeLogcat()) {
				String fn = zipLogFiles();
				sendLogMail(fn);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void finish() {
		// The reader is shut down and cleared only when the screen was opened from the launcher or
		// the sensor is disabled; otherwise the service keeps its connection.
		if (null != PluginService.reader) {
			if (launchedFromMain || !PluginCalypso.getUseSensor(getApplicationContext())) {
				PluginService.reader.close();
				PluginService.reader.close();
				PluginService.reader = null;
			}
		}

		Intent answer = new Intent();
		// The caller gets the current sensor flag and a sensor type of 2 with RESULT_OK.
		answer.putExtra("useSensor", getUseSensor(getApplicationContext()));
		answer.putExtra("sensorType", 2);
		setResult(RESULT_OK, answer);
		// finish() can be reached again from onStop and onBackPressed; the isFinishing check lets
		// super.finish run only once.
		if (!isFinishing())
			super.finish();
	}

	@Override
	public void onBackPressed() {
		// finish() below sets the result again with the extras, replacing this plain RESULT_OK.
		setResult(RESULT_OK);
		getOnBackPressedDispatcher().onBackPressed();
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// lock the current orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// lock the current orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// request location permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The answer arrives in onRequestPermissionsResult under request code 100.
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 100);
			}
		}

		Intent intent = getIntent(); // check the intent
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) {
			launchedFromMain = true;
		}

		pagerAdapter = new SectionsPagerAdapter(PluginCalypso.this, getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		// Set up the ViewPager with the sections adapter.
		pager.setAdapter(pagerAdapter);
		// The page listener is given this activity as its context.
		pager.setOnPageChangeListener(new EmptyPageListener(this));
		// set startpage
		pager.setCurrentItem(0);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping always ends the screen, so leaving it also runs the reader cleanup in finish().
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 100: {
			// When location is granted while a DataFragment page is shown and a reader exists, the
			// reader is asked to connect again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Fragment page = pagerAdapter.getItem(pager.getCurrentItem());
				if (page instanceof DataFragment) {
					if (null != PluginService.reader) {
						PluginService.reader.connect(null);
					}
				}
			} else {
				// location permission denied
				Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();

			}
		}
			return;
		case 101: {
			// Storage granted: run the same export as the menu action.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (writeLogcat()) {
					String fn = zipLogFiles();
					sendLogMail(fn);
				}
			} else {
				// storage permission denied
				Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();

			}
		}
		return;
		}
	}

	/**
	 * creates a logcat file on sdcard
	 * 
	 * @return success or failure
	 */
	public final boolean writeLogcat() {
		// Screen, memory and device details are logged first so that they appear in the logcat
		// dump written below.
		Display display = getWindowManager().getDefaultDisplay();

		int h = display.getWidth();
		int v = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int densityDpi = dm.densityDpi;
		Log.i("", "screen: " + h + " x " + v + " dpi " + densityDpi);

		// Values are in KiB, for example a 268435456-byte maximum is logged as 262144k.
		long maxMem = Runtime.getRuntime().maxMemory() / 1024;
		long allocMem = Runtime.getRuntime().totalMemory() / 1024;
		long freeMem = Runtime.getRuntime().freeMemory() / 1024;
		Log.i("", "memory: max " + maxMem + "k total " + allocMem + "k free " + freeMem + "k");

		StringBuilder sb = new StringBuilder();
		sb.append(Build.BRAND);
		sb.append(" ");
		sb.append("model: ");
		sb.append(Build.MODEL);
		sb.append(" system: ");
		sb.append(Build.VERSION.RELEASE);
		sb.append(" sdk: ");
		sb.append(Build.VERSION.SDK_INT);
		sb.append(" ");

		Log.i("", "carrier: " + sb.toString());

		// Without storage permission nothing is written: the permission is requested unless a
		// rationale should be shown, and false stops the caller.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// chk permission
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// should app be explained?
				boolean explain = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					explain = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				if (!explain) {
					final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						validateRequestPermissionsRequestCode(101);// request permission
						requestPermissions(permissions, 101);
					} else {
						Handler uiHandler = new Handler(Looper.getMainLooper());
						uiHandler.post(() -> ActivityCompat.requestPermissions(PluginCalypso.this, permissions, 101));
					}
				}
				return false;
			}
		}

		Process p = null;
		try {
			// logcat -d dumps the current buffer and exits, -f writes it to log.txt under external
			// storage; waitFor blocks this thread until the dump is done, and true is returned
			// whatever the exit code.
			p = Runtime.getRuntime().exec("logcat -d -v time  -f " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/aftrack/log.txt  ");
			p.waitFor();
			return true;
		} catch (InterruptedException ex) {
			Log.e("", "logcat ", ex);
		} catch (IOException ex) {
			Log.e("", "logcat ", ex);
		} catch (Exception ex) {
			Log.e("", "logcat ", ex);
		}
		// Reached only when starting or waiting for logcat threw.
		return false;
	}

	/**
	 * sends the file by mail
	 * 
	 * @param fileName
	 *            the file
	 */
	public final void sendLogMail(String fileName) {
		// The archive is attached as a file URI to a plain-text send intent with a fixed
		// recipient, subject and body.
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Plugin error report");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Log comes here");
		Uri uri;
		try {
			uri = Uri.parse(new URI("file", "//" + fileName, null).toASCIIString());
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If the chooser cannot be started, the send intent is started directly; if that fails
			// too, the failure is logged.
			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_mail)));
		} catch (Exception e) {
			Log.e("PluginCalpso", "log export", e);
			try {
				startActivity(sendIntent);
			} catch (Exception e2) {
				Log.e("PluginCalpso", "log export", e2);
			}
		}
	}

	/**
	 * finds the log files, zips them to one archive and deletes them
	 * 
	 * @return The zip file name
	 */
	public final String zipLogFiles() {

		// The trailing asterisk does not match anything; the path is only used for its parent
		// directory, and LogFileFilter chooses the files.
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/aftrack/log.txt*";
		File f = new File(fileName);
		File logDir = f.getParentFile();
		ArrayList<File> fileList = new ArrayList<File>();
		try {
			// listFiles returns null when the directory can't be read; Arrays.asList then throws,
			// and the catch leaves fileList empty.
			File[] af = logDir.listFiles(new LogFileFilter(this));
			List<File> al = Arrays.asList(af);
			fileList.addAll(al);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<String> res = new ArrayList<String>();

		Iterator<File> it = fileList.iterator();
		while (it.hasNext()) {
			res.add(it.next().getAbsolutePath());
		}

		// The ANR traces file is archived when present but is not in fileList, so it is never
		// deleted.
		File traces = new File("/data/anr/traces.txt");
		if (traces.exists()) {
			res.add("/data/anr/traces.txt");
		}

		int i = 0;

		String fnResult = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/aftrack/pluginlog.zip";

		File zipFile = new File(fnResult);
		// A free name is found by counting: if pluginlog.zip and pluginlog_0.zip exist, the
		// archive becomes pluginlog_1.zip.
		while (zipFile.exists()) {
			fnResult = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/aftrack/pluginlog_" + i + ".zip";
			zipFile = new File(fnResult);
			i++;
		}

		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(fnResult);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte[] data = new byte[2048];

			// i is reused here as the index into res.
			for (i = 0; i < res.size(); i++) {
				try {
					FileInputStream fi = new FileInputStream(res.get(i));
					origin = new BufferedInputStream(fi, 2048);

					// Each entry is named after the text following the last slash, for example
					// "/data/anr/traces.txt" becomes "traces.txt".
					ZipEntry entry = new ZipEntry(res.get(i).substring(res.get(i).lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, 2048)) != -1) {
						out.write(data, 0, count);
					}

					origin.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}

			out.close();
		} catch (Exception e1) {
			e1.printStackTrace();
			// The log files are kept when the archive could not be written.
			return fnResult;
		}
		// delete all the log files
		Iterator<File> it1 = fileList.iterator();
		while (it1.hasNext()) {
			File f1 = it1.next();
			f1.delete();
		}

		return fnResult;

	}
}
