/*
 * Activity form of the GTP client, using itself as the Context. connectToPlayer binds to the
 * engine service by action, the connection callback stores the engine interface and calls the
 * onConnect hook, and sendGTP forwards commands under a one-permit semaphore. Subclasses call the
 * protected connect methods and override onConnect and onDisconnect, and the binding is released
 * when the activity is destroyed.
 */
package org.dalbevia.gtp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class GtpAccessActivity extends Activity implements IGtpAccess {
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

	@Override
	public boolean canEstimateTerritory() {
		boolean result = false;
		try {
			result = mGnuGo != null && mGnuGo.canEstimateTerritory();
		} catch (RemoteException e) {
			// don't care
		}
		
		return result;
	}
	
	protected boolean connectToPlayer() {
		return connectToPlayer(GTP_ACTION);
	}

	protected boolean connectToPlayer(GtpPlayerInfo player) {
		return connectToPlayer(player.action);
	}

	protected boolean connectToPlayer(String action) {
		boolean result = true;
		// When already bound this returns true at once; otherwise true only means the bind was
		// requested, and mGnuGo stays null until onServiceConnected runs.
		if (mGnuGo == null) {
			Log.d("igo", "Gtp: Connecting to: " + action);
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addFlags(Context.BIND_AUTO_CREATE);
			result = this.bindService(intent, mConnection,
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

	protected void onConnect() {
	}

	@Override
	public void onDestroy() {
		// The superclass teardown runs first, and unbinding then fails quietly if no bind was
		// made.
		super.onDestroy();
		try {
			unbindService(mConnection);
		} catch (Exception e) {
			// that's fine...
		}
	}

	protected void onDisconnect() {
	}

	@Override
	public synchronized String sendGTP(String command) {
		if (isConnected()) {
			try {
				lock();
				return mGnuGo.sendGTP(command);
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				unlock();
			}
		}
		return null;
	}

	@Override
	public synchronized String sendGTP(String command, int id) {
		if (isConnected()) {
			try {
				lock();
				// Prefixes the numeric GTP id, so id 3 with "name" sends "3 name"; null comes back
				// when disconnected or on a remote error.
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
