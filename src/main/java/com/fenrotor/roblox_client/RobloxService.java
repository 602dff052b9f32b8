/*
 * Keeps a list of client Messengers and relays the launch notification from a bound client to
 * every registered one. Clients register with what 1 and their replyTo before they can receive
 * anything. All messages are handled on the main thread, where the service and its Handler were
 * created.
 */
package com.fenrotor.roblox_client;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound by RobloxServiceActivity. What 1 registers msg.replyTo, 2 unregisters it, 3 carries a
 * notification in arg1 and its data in arg2.
 */
public class RobloxService extends Service {
	private static final String TAG = "robloxservice";

	/**
	 * Touched only from IncomingHandler, so every access happens on one thread.
	 */
	private final List<Messenger> mClients = new ArrayList<Messenger>();
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mClients.add(msg.replyTo);
				break;
			case 2:
				mClients.remove(msg.replyTo);
				break;
			case 3:
				onNotification(msg.arg1, msg.arg2);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void onNotification(int notification, int data) {
		// Notification values other than 1 and 3 are ignored.
		switch (notification) {
		case 1:
			Log.i(TAG, "Client ready");
			break;
		case 3:
			// Launch place: tell the clients, which start the game for the place they asked for.
			for (Messenger client : mClients) {
				try {
					// The reply has what 3 and arg1 3, the same shape as the incoming launch
					// notification, with the place data in arg2.
					client.send(Message.obtain(null, 3, 3, data));
				} catch (RemoteException e) {
					// The loop goes on to the remaining clients.
					Log.e(TAG, "Client gone");
				}
			}
			break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
