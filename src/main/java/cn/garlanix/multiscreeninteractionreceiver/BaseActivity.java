/*
 * Each time an activity of this type or a subclass is created, copies the default display's pixel
 * size and this package's version code and name into static fields of AppConstantS, so later code
 * can read them without a Context.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Fills the screen size and the installed version into AppConstantS.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		AppConstantS.ScreenWidth = dm.widthPixels;
		AppConstantS.ScreenHeight = dm.heightPixels;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			AppConstantS.localVersionCode = packageInfo.versionCode;
			AppConstantS.localVersinName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only logged; the version fields keep whatever they held before.
			e.printStackTrace();
		}
	}
}
