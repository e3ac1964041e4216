/*
 * Client side of a bound GTP engine service held for a caller-supplied Context. connectToPlayer
 * starts an asynchronous bind, the connection callback stores the engine interface and runs
 * onConnect, and sendGTP forwards command strings once connected. Callers must wait for the
 * connection before commands go through, since sendGTP returns null until then. A semaphore around
 * each remote call serializes commands, and onDestroy unbinds.
 */
package org.dalbevia.gtp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class GtpAccess implements IGtpAccess {
    public static final String GTP_ACTION = "org.dalbevia.gtp.GtpPlayer";

    private IGtpClient mGnuGo;
    private final Semaphore mGtpLock = new Semaphore(1);
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            mGnuGo = IGtpClient.Stub.asInterface(service);
            onConnect();
        }

        public void onServiceDisconnected(ComponentName name) {
            mGnuGo = null;
            onDisconnect();
        }
    };
    /**
     * Held weakly so this object does not keep the Context alive; once it is collected, connecting
     * returns false and onDestroy does nothing.
     */
    private final WeakReference<Context> mContext;

    public GtpAccess(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    public boolean canEstimateTerritory() {
        boolean result = false;
        try {
            result = mGnuGo != null && mGnuGo.canEstimateTerritory();
        } catch (RemoteException e) {
            // A failing remote call is reported as no estimate.
            result = false;
        }

        return result;
    }

    public boolean connectToPlayer() {
        return connectToPlayer(GTP_ACTION);
    }

    public boolean connectToPlayer(GtpPlayerInfo player) {
        return connectToPlayer(player.action);
    }

    public boolean connectToPlayer(String action) {
        boolean result = true;
        Context context = mContext.get();
        // Already connected means true without rebinding; otherwise the result only says whether
        // the bind request was accepted, not that the engine is ready.
        if (mGnuGo == null) {

            if (context == null)
                return false;

            Log.d("igo", "Gtp: Connecting to: " + action);
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addFlags(Context.BIND_AUTO_CREATE);
            result = context.bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE);
        }

        return result;
    }

    @Override
    public boolean isConnected() {
        return mGnuGo != null;
    }

    /**
     * Grab the GTP lock
     */
    private void lock() {
        mGtpLock.acquireUninterruptibly();
    }

    /**
     * Called when the GTP server connects
     */
    protected void onConnect() {
        // by default, we want to release the lock
        unlock();
    }

    public void onDestroy() {
        try {
            Context context = mContext.get();
            if (context != null) {
                // Errors from unbinding, such as when no bind was made, are swallowed.
                context.unbindService(mConnection);
            }
        } catch (Exception e) {
            // that's fine...
        }
    }

    protected void onDisconnect() {
    }

    public synchronized String sendGTP(String command) {
        if (isConnected()) {
            try {
                lock();
                // Returns null when not connected or when the remote call throws; the finally
                // block releases the lock in every case.
                return mGnuGo.sendGTP(command);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unlock();
            }
        }
        return null;
    }

    /**
     * Send a GTP command with the specified ID
     */
    public synchronized String sendGTP(String command, int id) {
        if (isConnected()) {
            try {
                lock();
                // The id is prefixed as the GTP command id, so id 7 with "genmove b" sends "7
                // genmove b".
                return mGnuGo.sendGTP(String.format("%d %s", id, command));
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unlock();
            }
        }
        return null;
    }

    /**
     * Release the GTP lock
     */
    private void unlock() {
        mGtpLock.release();
    }
}
