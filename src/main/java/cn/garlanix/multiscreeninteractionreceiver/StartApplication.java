/*
 * Keeps the running Application in a static field for code that has no Context, starts the image
 * loader with default settings, and holds one DeviceInfo that every caller of getDevInfo shares.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import android.app.Application;

import cn.garlanix.multiscreeninteractionreceiver.dlna.DeviceInfo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class StartApplication extends Application {

	private static StartApplication mInstance;

	private DeviceInfo mDeviceInfo = new DeviceInfo();

	public static StartApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		mInstance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public DeviceInfo getDevInfo() {
		return mDeviceInfo;
	}
}
