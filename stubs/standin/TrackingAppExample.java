/*
 * Stand-in for the tracking app that loads this plug-in (another program these machines lack):
 * it opens the setup screen for a result and ticks "Use sensor" (and "Send compass" with
 * -Dsendcompass=true), binds PluginService, registers its receiver, calls the binder only through
 * transact, prints each answer and each call its receiver gets while the sensor stand-in
 * (-Dsensor.name, -Dsensor.address, -Dsensor.frames) sends frames, then unbinds and destroys.
 * Run: mvn -q test -Dtest=TrackingAppExample
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import de.dortetia.aftrack.plugin.calypso.PluginCalypso;
import de.dortetia.aftrack.plugin.calypso.PluginService;
import de.dortetia.aftrack.plugin.calypso.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingAppExample {

    public static final String SENSOR_OP = "de.dortetia.aftrack.plugin.gps.ISensorOp";
    public static final int ENABLE = 1, GET_SENSOR_STATE = 2, GET_USE_SENSOR = 3, ADD_RECEIVER = 4;

    /** The tracking app's command handler: reads what the plug-in's CommandHandlerProxy writes. */
    public static class Receiver extends Binder {
        public final List<String> calls = new ArrayList<>();
        public final boolean echo;

        public Receiver(boolean echo) {
            this.echo = echo;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("de.example.aftrack.plugin.gps.IPluginCommandHandler");
            int state = data.readInt();
            int mode = data.readInt();
            String text = data.readString().trim();
            calls.add(state + " " + mode + " " + text);
            if (echo)
                System.out.printf("receiver <- execute(%d, %d, %s)%n", state, mode, text);
            reply.writeNoException();
            return true;
        }
    }

    /** One call on the plug-in's binder; gives the int it answers, or 0 when it answers none. */
    public static int call(IBinder plugin, int code, IBinder receiver) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SENSOR_OP);
            if (receiver != null)
                data.writeStrongBinder(receiver);
            plugin.transact(code, data, reply, 0);
            reply.readException();
            return reply.dataAvail() > 0 ? reply.readInt() : 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Test
    public void run() throws Exception {
        SensorStandIn sensor = SensorStandIn.fromProperties();

        ActivityController<PluginCalypso> setup = Robolectric.buildActivity(PluginCalypso.class, new Intent()).setup();
        PluginCalypso screen = setup.get();
        screen.findViewById(R.id.cbUseSensor).performClick();
        if (Boolean.getBoolean("sendcompass"))
            screen.findViewById(R.id.cbSendCompass).performClick();
        screen.onBackPressed();
        Intent result = shadowOf(screen).getResultIntent();
        System.out.println("setup result " + shadowOf(screen).getResultCode() + ": useSensor=" + result.getBooleanExtra("useSensor", false)
                + " sensorType=" + result.getIntExtra("sensorType", 0));

        Intent bind = new Intent().setClassName(screen, PluginService.class.getName());
        ServiceController<PluginService> service = Robolectric.buildService(PluginService.class, bind).create();
        IBinder plugin = service.get().onBind(bind);
        Receiver receiver = new Receiver(true);
        call(plugin, ADD_RECEIVER, receiver);
        call(plugin, ENABLE, null);
        System.out.println("getSensorState -> " + call(plugin, GET_SENSOR_STATE, null));
        System.out.println("getUseSensor -> " + call(plugin, GET_USE_SENSOR, null));

        PluginLauncher.idle(16500 + 1000L * sensor.frames.size());
        System.out.println("unbind and destroy");
        service.unbind().destroy();
        PluginLauncher.idle(3000);
        System.out.println("receiver got " + receiver.calls.size() + " calls in all");
    }
}
