/*
 * Drives MainActivity with remote keys, touches and clicks under Robolectric. It covers the menu
 * that F12 opens and its version and usage pages. It checks scrolling the usage text by keys and
 * by the vertical bar, and the exit paths. It also checks the QR code image written at startup and
 * the options menu.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.garlanix.multiscreeninteractionreceiver.widget.VerticalSeekBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Dispatches a key down without its key up.
	 */
	private static void key(MainActivity act, int keyCode) {
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void remoteMenuShowsVersionAndScrollsUsageText() throws Exception {
		// a TV box has no touch mode
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		View llMenu = act.findViewById(R.id.llMenu);
		TextView tvUseInfo = (TextView) act.findViewById(R.id.tvUseInfo);
		VerticalSeekBar vsb = (VerticalSeekBar) act.findViewById(R.id.vsb);

		key(act, KeyEvent.KEYCODE_F12);
		// F12 shows a toast and opens the menu with the version item focused.
		assertEquals("再按一次返回退出程序", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, llMenu.getVisibility());
		assertTrue(act.findViewById(R.id.ivVersionInfo).isFocused());
		assertEquals(View.VISIBLE, act.findViewById(R.id.rlVersionInfo).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.ivQvcode).getVisibility());
		assertEquals("1.0", ((TextView) act.findViewById(R.id.tvVersionInfo)).getText().toString());

		// Focusing the usage item switches the visible page; the idle lets posted work run.
		act.findViewById(R.id.ivUseInfo).requestFocus();
		PushTest.idle(200);
		assertEquals(View.VISIBLE, act.findViewById(R.id.rlUseInfo).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.rlVersionInfo).getVisibility());
		assertTrue(tvUseInfo.getText().toString().startsWith("唰唰电视端使用说明"));
		assertTrue(tvUseInfo.getLineCount() > 10);
		// The bar's maximum equals the text's line count, so one step of progress stands for one
		// line.
		assertEquals(tvUseInfo.getLineCount(), vsb.getMax());

		// Up at the top does nothing; Down and Up move the text by two lines
		vsb.requestFocus();
		key(act, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, tvUseInfo.getScrollY());
		key(act, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2 * tvUseInfo.getLineHeight(), tvUseInfo.getScrollY());
		// While the bar holds focus, the usage item is made unfocusable.
		assertFalse(act.findViewById(R.id.ivUseInfo).isFocusable());
		key(act, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, tvUseInfo.getScrollY());
		key(act, KeyEvent.KEYCODE_DPAD_DOWN);
		key(act, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(act.findViewById(R.id.ivUseInfo).isFocused());
		// After Right moves focus back, the bar's progress reads 0.
		assertEquals(0, vsb.getProgress());
		// a touch half way down the bar scrolls the text to its middle line
		vsb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, vsb.getHeight() / 2, 0));
		vsb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, vsb.getHeight() / 2, 0));
		// A touch at y = height/2 maps to max*(height/2)/height; for max 25 and an even height
		// that is 12, equal to 25/2. ACTION_DOWN alone sets it, since it falls through to the move
		// case.
		assertEquals(vsb.getMax() / 2, vsb.getProgress());
		// The text scroll follows the bar: progress times line height.
		assertEquals(vsb.getMax() / 2 * tvUseInfo.getLineHeight(), tvUseInfo.getScrollY());

		// Back closes the menu without finishing; only the exit button finishes.
		key(act, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, llMenu.getVisibility());
		assertFalse(act.isFinishing());
		act.findViewById(R.id.ivExit).performClick();
		assertTrue(act.isFinishing());
	}

	@Test
	public void qrCodeOfTheAddressIsWritten() throws Exception {
		// Setup alone writes code.png to external storage.
		Robolectric.buildActivity(MainActivity.class).setup();
		Bitmap code = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "code.png").getPath());
		assertEquals(500, code.getWidth());
		assertEquals(500, code.getHeight());
		int[] pixels = new int[500 * 500];
		code.getPixels(pixels, 0, 500, 0, 0, 500, 500);
		// Read back with ZXing's QR reader, so the test checks that the image decodes and not just
		// its size.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(500, 500, pixels)));
		assertEquals("http://www.baidu.com", new QRCodeReader().decode(image).getText());
	}

	@Test
	public void optionsMenuHasItsItem() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(act);
		// true means the menu is shown; action_settings must have been inflated into it.
		assertTrue(act.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
	}
}
