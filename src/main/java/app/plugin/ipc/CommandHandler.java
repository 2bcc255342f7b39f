package app.plugin.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote interface of the host's plugin command handler
 */
public interface CommandHandler extends IInterface {

    // passes state, mode and text to the host
	public void execute(int gpsState, int gpsCommand, String params) throws RemoteException;
}
