package cn.garlanix.multiscreeninteractionreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts a screen in Robolectric, its host here (run by JUnitCore, not as a test): -Dscreen=
 * ShowImageAct or MainActivity, -Dseconds= how long it runs, -Dkeys= remote keys sent one a
 * second from the third second on (F12,DPAD_DOWN,BACK,...). Then it writes target/screen.png
 * of all its windows and destroys the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// a TV box has no touch mode
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		Class<? extends Activity> screen = "MainActivity".equals(System.getProperty("screen"))
				? MainActivity.class : ShowImageAct.class;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Activity activity = controller.get();
		String keys = System.getProperty("keys", "");
		String[] names = keys.length() == 0 ? new String[0] : keys.split(",");
		long seconds = Long.getLong("seconds", 30);
		for (int tick = 0; tick < seconds * 10; tick++) {
			int key = tick / 10 - 3;
			if (tick % 10 == 0 && key >= 0 && key < names.length) {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + names[key]);
				System.out.println("key " + names[key]);
				// into the input queue of the top window (the screen, or a popup over it), which
				// moves the focus as on a device
				List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
				ViewRootImpl top = windows.get(windows.size() - 1).getViewRootImpl();
				long now = SystemClock.uptimeMillis();
				top.windowFocusChanged(true);
				top.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_DPAD));
				top.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_DPAD));
			}
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			int[] location = new int[2];
			window.getLocationOnScreen(location);
			canvas.save();
			canvas.translate(location[0], location[1]);
			window.draw(canvas);
			canvas.restore();
		}
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
		controller.pause().stop().destroy();
		PushTest.idle(2000);
		System.out.println("finished");
	}
}
