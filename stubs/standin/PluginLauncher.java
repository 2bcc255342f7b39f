/*
 * The launcher start: opens the setup screen with a MAIN intent, as the launcher does, beside the
 * sensor stand-in (-Dsensor.name, -Dsensor.address, -Dsensor.frames), runs the clock through the
 * scan, the connection and each frame and prints the data page; then prints the sensor's write
 * log, saves a screenshot to target/launcher.png and sends the error report from the menu.
 * Run: mvn -q test -Dtest=PluginLauncher
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;
import de.dortetia.aftrack.plugin.calypso.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginLauncher {

    PluginCalypso screen;

    void print(String when) {
        System.out.printf("%-16s state=%s speed=%s dir=%s type=%s battery=%s temp=%s connect=%s%n", when,
                text(R.id.textState), text(R.id.textSpeed), text(R.id.textDir), text(R.id.textType),
                text(R.id.tvBattery), text(R.id.tvTemp), screen.findViewById(R.id.bconnect).isEnabled() ? "enabled" : "disabled");
    }

    String text(int id) {
        return "\"" + ((TextView) screen.findViewById(id)).getText() + "\"";
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        SensorStandIn sensor = SensorStandIn.fromProperties();
        // This intent carries only ACTION_MAIN, whereas an Android home-screen launcher also adds
        // CATEGORY_LAUNCHER and FLAG_ACTIVITY_NEW_TASK when it starts an app.
        screen = Robolectric.buildActivity(PluginCalypso.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle(0);
        print("opened");
        idle(15500);
        print("scan ended");
        idle(1000);
        print("linked");
        for (int i = 1; i <= sensor.frames.size(); i++) {
            idle(1000);
            print("frame " + i);
        }
        System.out.println("sensor writes: " + sensor.writes);

        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/launcher.png");

        shadowOf(screen).clickMenuItem(R.id.action_send);
        System.out.println("send report asks for storage, code " + shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(101, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("started " + chooser.getAction() + " of " + mail.getAction() + " with " + mail.getParcelableExtra(Intent.EXTRA_STREAM));
        File zip = new File(Environment.getExternalStorageDirectory(), "data/aftrack/pluginlog.zip");
        try (ZipFile z = new ZipFile(zip)) {
            for (java.util.zip.ZipEntry e : Collections.list(z.entries()))
                new String(z.getInputStream(e).readAllBytes()).lines().filter(l -> l.contains("I/"))
                        .forEach(l -> System.out.println(e.getName() + ": " + l));
        }
    }
}
