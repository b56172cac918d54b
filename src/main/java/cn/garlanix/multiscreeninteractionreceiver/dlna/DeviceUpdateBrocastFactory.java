/*
 * Wraps one BroadcastReceiver for the DEV_UPDATE action. register wires a listener to it on the
 * given Context, and unregister removes it. sendDevUpdateBrocast fires the action limited to this
 * app's package; MediaRenderProxy calls it after a successful start and after each stop.
 */
package cn.garlanix.multiscreeninteractionreceiver.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the renderer's device state changes.
 */
public class DeviceUpdateBrocastFactory {

	public static final String DEV_UPDATE = "cn.garlanix.multiscreeninteractionreceiver.dlna.DEV_UPDATE";

	public interface IDevUpdateListener {
		void onUpdate();
	}

	private Context mContext;
	private BroadcastReceiver mReceiver;

	public DeviceUpdateBrocastFactory(Context context) {
		mContext = context;
	}

	public void register(final IDevUpdateListener listener) {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.onUpdate();
			}
		};
		mContext.registerReceiver(mReceiver, new IntentFilter(DEV_UPDATE));
	}

	public void unregister() {
		// The null check makes a second unregister, or one without a register, do nothing.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public static void sendDevUpdateBrocast(Context context) {
		Intent intent = new Intent(DEV_UPDATE);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
