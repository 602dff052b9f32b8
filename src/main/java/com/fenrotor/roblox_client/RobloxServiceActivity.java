/*
 * Base activity that binds to RobloxService when created and exchanges Messenger messages with it.
 * Message code 1 registers this client with a replyTo Messenger, code 2 unregisters it, and code 3
 * carries a notification with two int arguments in either direction. Notifications sent before the
 * connection exists are queued and flushed once it arrives. onCreate also records whether Google
 * Play services is available, and onDestroy unregisters, stops the service and unbinds.
 */
package com.fenrotor.roblox_client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class RobloxServiceActivity extends Activity{
	protected static final String TAG = "RobloxServiceActivity";
	
	// -- common service stuff
	private static String SERVICETAG="robloxservice";
	private Messenger mRobloxService = null;
	/**
	 * Replies from the service arrive here; the service learns this Messenger from the replyTo of
	 * the register and unregister messages.
	 */
	private Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Filled by doNotifyService while no service Messenger exists, and emptied by
	 * onServiceConnected after each entry has been sent.
	 */
	private List<Message> mPendingMessages = new ArrayList<Message>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous, so mRobloxService stays null until the connection callback runs
		// and any earlier doNotifyService calls are queued.
		doBindService();
		
		int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (res != ConnectionResult.SUCCESS) {
			Log.w(TAG, "isGooglePlayServicesAvailable: No");
		} else {
			mGooglePlayServicesAvailable = true;
		}
		
	}
	
	// -- google play services
	
	boolean mGooglePlayServicesAvailable = false;
	
	protected boolean isGooglePlayServicesAvailable() {
		return mGooglePlayServicesAvailable;
	}
	
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        // Code 3 is the same notification layout doNotifyService sends: arg1 is the
	        // notification and arg2 its data.
	        case 3: // notification from the service
                onServiceNotification(msg.arg1, msg.arg2);
                Log.i(SERVICETAG, String.format("onServiceNotification %d %d", msg.arg1, msg.arg2));
                break;
	        default:
	            super.handleMessage(msg);
	        }
	    }
	}
	
	/**
	 * Hook for subclasses; the base class ignores service notifications.
	 */
	protected void onServiceNotification(int notification, int data) {
		// nothing yet
	}
	
	private ServiceConnection mRobloxServiceConnection = new ServiceConnection(){

		public void onServiceConnected(ComponentName className,
				   IBinder service) {
			mRobloxService = new Messenger(service);
			try {
				// register this client with the service
				Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
				mRobloxService.send(msg);
				Log.i(SERVICETAG, "RobloxServiceActivity.onServiceConnected success");
				
				// notify we're ready
				doNotifyService(1, 0);
						
				// mRobloxService is already set, so the ready notification above goes out directly
				// and reaches the service ahead of anything this flush sends from the queue.
				RobloxServiceActivity.this.onServiceConnected();
			} catch (RemoteException e) {
				// A failed register send skips both the ready notification and the flush, so
				// queued messages stay in the list.
				Log.e(SERVICETAG, "RobloxServiceActivity.onServiceConnected failed");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// With the Messenger cleared, later doNotifyService calls queue again until the next
			// connection.
			mRobloxService = null;
			RobloxServiceActivity.this.onServiceDisconnected();
		}
	};
	
	/**
	 * Overridable; an override that does not call super leaves the queue unflushed.
	 */
	public void onServiceConnected() {
		// flush messages that occurred while not connected
		for (Message msg : mPendingMessages) {
			try {
				// Each queued message gets one attempt; a failed send is logged and the message is
				// still dropped by the clear below.
				mRobloxService.send(msg);
			} catch (RemoteException e) {
				Log.e(SERVICETAG, Utils.format("RobloxActivity.doNotifyService failed service dead"));
			}
		}
		mPendingMessages.clear();
	}
	
	public void onServiceDisconnected() {
		Log.w(SERVICETAG, "RobloxServiceActivity: onServiceDisconnected");
	}
	

	
	protected void doBindService() {
		
		Intent intent = new Intent(this, RobloxService.class);
		
		// check if the debugger was attached to the launcher
	    boolean debuggerAttached = Debug.isDebuggerConnected();
	    // Tells the service whether a debugger was attached to this process at bind time.
	    intent.putExtra("roblox_launcher_debugger_attached", debuggerAttached);
	    
		// BIND_AUTO_CREATE creates the service if it is not running; a false return means the bind
		// request failed.
		boolean isOk = bindService(intent, mRobloxServiceConnection,  Context.BIND_AUTO_CREATE);
		if (!isOk) {
			Log.e(SERVICETAG, Utils.format("RobloxActivity.doBindService failed"));
		}
	}
	
	protected void doUnbindService() {
		// Null means never connected or already disconnected; then there is no client to unregister.
		if (mRobloxService != null) {
		    try {
		        // unregister this client from the service
		        Message msg = Message.obtain(null, 2);
		        msg.replyTo = mMessenger;
		        mRobloxService.send(msg);
		    } catch (RemoteException e) {
		    	Log.e(SERVICETAG, Utils.format("RobloxActivity.doUnbindService wtf service already dead."));
		    }
		    
		    // Detach our existing connection.
		    Intent stopIntent = new Intent (this, RobloxService.class);
		    stopService (stopIntent);
		}
		else {
			Log.e(SERVICETAG, Utils.format("RobloxActivity.doUnbindService service not connected"));
		}
		// The binding stands from bindService on, connected or not.
		unbindService(mRobloxServiceConnection);
	}
	
	protected void doNotifyService(int notify, int data) {
		// Code 3 with notify in arg1 and data in arg2, the layout IncomingHandler reads.
		Message msg = Message.obtain(null, 3, notify, data);
		if (mRobloxService == null) {
			mPendingMessages.add(msg);
		}
		else {
			try {
				mRobloxService.send(msg);
			} catch (RemoteException e) {
				Log.e(SERVICETAG, Utils.format("RobloxActivity.doNotifyService failed service dead"));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unbinding runs before super.onDestroy while the activity is still fully alive.
		doUnbindService();
		super.onDestroy();
	}
}
