package cn.garlanix.multiscreeninteractionreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts a screen in Robolectric, its host here (run by JUnitCore, not as a test): -Dscreen=
 * ShowImageAct or MainActivity, -Dseconds= how long it runs, -Dkeys= remote keys sent one a
 * second from the second second on (F12,DPAD_DOWN,BACK,...). Then it writes target/screen.png
 * and destroys the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Class<? extends Activity> screen = "MainActivity".equals(System.getProperty("screen"))
				? MainActivity.class : ShowImageAct.class;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Activity activity = controller.get();
		String keys = System.getProperty("keys", "");
		String[] names = keys.length() == 0 ? new String[0] : keys.split(",");
		long seconds = Long.getLong("seconds", 30);
		for (int tick = 0; tick < seconds * 10; tick++) {
			int key = tick / 10 - 1;
			if (tick % 10 == 0 && key >= 0 && key < names.length) {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + names[key]);
				System.out.println("key " + names[key]);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
		if (!activity.isFinishing()) {
			controller.pause().stop().destroy();
		}
		for (int tick = 0; tick < 20; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		System.out.println("finished");
	}
}
