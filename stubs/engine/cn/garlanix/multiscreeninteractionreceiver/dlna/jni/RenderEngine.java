/*
 * Stand-in for the native UPnP media renderer engine (a renderer, not rebuilt here): it keeps its
 * state and logs what it does. Each call answers 0 on success, -1 otherwise.
 */
package cn.garlanix.multiscreeninteractionreceiver.dlna.jni;

import android.util.Log;

public class RenderEngine {

	private static boolean running = false;

	public static synchronized int startMediaRender(String friendName, String uuid) {
		if (running) {
			Log.i("RenderEngine", "already running");
			return -1;
		}
		running = true;
		Log.i("RenderEngine", "media render started: " + friendName + " uuid: " + uuid);
		return 0;
	}

	public static synchronized int stopMediaRender() {
		if (!running) {
			return -1;
		}
		running = false;
		Log.i("RenderEngine", "media render stopped");
		return 0;
	}
}
