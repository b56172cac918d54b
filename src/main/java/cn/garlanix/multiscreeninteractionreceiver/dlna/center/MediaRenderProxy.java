/*
 * Runs renderer start, stop and restart as tasks on one background thread, so they never overlap
 * and run in the order requested. A start reads the stored name and uuid and asks RenderEngine to
 * start. On a return of 0 it copies both into the application's shared DeviceInfo, marks it
 * running and broadcasts DEV_UPDATE. A stop marks it stopped and broadcasts, whatever RenderEngine
 * returns.
 */
package cn.garlanix.multiscreeninteractionreceiver.dlna.center;

import android.util.Log;

import cn.garlanix.multiscreeninteractionreceiver.StartApplication;
import cn.garlanix.multiscreeninteractionreceiver.dlna.DeviceInfo;
import cn.garlanix.multiscreeninteractionreceiver.dlna.DeviceUpdateBrocastFactory;
import cn.garlanix.multiscreeninteractionreceiver.dlna.jni.RenderEngine;
import cn.garlanix.multiscreeninteractionreceiver.dlna.util.DlnaUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts and stops the renderer engine off the UI thread, one call after another.
 */
public class MediaRenderProxy {

	private static MediaRenderProxy mInstance;

	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static synchronized MediaRenderProxy getInstance() {
		if (mInstance == null) {
			mInstance = new MediaRenderProxy();
		}
		return mInstance;
	}

	public void startEngine() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}

	/**
	 * Stop then start in one task, so no other queued call can run between them.
	 */
	public void restartEngine() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				stop();
				start();
			}
		});
	}

	public void stopEngine() {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				stop();
			}
		});
	}

	private void start() {
		StartApplication app = StartApplication.getInstance();
		String name = DlnaUtils.getDevName(app);
		String uuid = DlnaUtils.getUuid(app);
		int ret = RenderEngine.startMediaRender(name, uuid);
		Log.i("MediaRenderProxy", "startEngine: " + ret);
		// Any nonzero result leaves DeviceInfo untouched and sends no broadcast.
		if (ret == 0) {
			DeviceInfo info = app.getDevInfo();
			info.dev_name = name;
			info.uuid = uuid;
			info.status = true;
			DeviceUpdateBrocastFactory.sendDevUpdateBrocast(app);
		}
	}

	private void stop() {
		StartApplication app = StartApplication.getInstance();
		Log.i("MediaRenderProxy", "stopEngine: " + RenderEngine.stopMediaRender());
		app.getDevInfo().status = false;
		DeviceUpdateBrocastFactory.sendDevUpdateBrocast(app);
	}
}
