package cn.garlanix.multiscreeninteractionreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Pictures pushed on 3458 and sent ahead on 3457 to ShowImageAct, in a JVM of their own: the
 * receivers keep their ports.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Runs the main looper for about ms milliseconds of real and looper time. */
	static void idle(long ms) throws InterruptedException {
		for (long i = 0; i < ms; i += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff2080c0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Connects once the receiver, started on a thread of the screen, listens. */
	static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 100) throw e;
				idle(100);
			}
		}
	}

	/** Sends the header, then after "OK" the first sent bytes of data; returns the answer. */
	static String push(int port, String header, byte[] data, int sent) throws Exception {
		Socket socket = connect(port);
		OutputStream out = socket.getOutputStream();
		out.write(header.getBytes());
		byte[] buffer = new byte[64];
		String answer = new String(buffer, 0, Math.max(0, socket.getInputStream().read(buffer)));
		if ("OK".equals(answer)) {
			out.write(data, 0, sent);
			out.flush();
			idle(500);
		}
		socket.close();
		return answer;
	}

	static String push(int port, String position, byte[] data, String currentItem) throws Exception {
		return push(port, position + "::" + data.length + "::" + currentItem, data, data.length);
	}

	static int shownWidth(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void pushedAndPreloadedPicturesShowAndErrorsAreReported() throws Exception {
		ShowImageAct act = Robolectric.buildActivity(ShowImageAct.class).setup().get();
		ImageView ivReceiver = (ImageView) act.findViewById(R.id.ivReceiver);
		View rlLoading = act.findViewById(R.id.rlLoading);
		ProgressBar pbLoading = (ProgressBar) act.findViewById(R.id.pbLoading);

		// a push half sent shows the overlay at about 50%, then the picture
		byte[] first = jpeg(64, 48);
		Socket socket = connect(3458);
		socket.getOutputStream().write(("1::" + first.length + "::1").getBytes());
		assertEquals('O', socket.getInputStream().read());
		socket.getOutputStream().write(first, 0, first.length / 2);
		idle(500);
		assertEquals(View.VISIBLE, rlLoading.getVisibility());
		assertEquals(first.length / 2 * 100 / first.length, pbLoading.getProgress());
		socket.getOutputStream().write(first, first.length / 2, first.length - first.length / 2);
		idle(1500);
		socket.close();
		assertEquals(View.INVISIBLE, rlLoading.getVisibility());
		assertEquals(64, shownWidth(ivReceiver));

		// sent ahead on 3457, then pushed on 3458: answered FILE.EXIST and shown
		byte[] second = jpeg(40, 60);
		assertEquals("OK", push(3457, "2", second, "0"));
		assertEquals(64, shownWidth(ivReceiver));
		assertEquals("FILE.EXIST", push(3458, "2", second, "1"));
		idle(1500);
		assertEquals(40, shownWidth(ivReceiver));

		// a bad header and a preload or a push cut short bring the timeout toast, and receiving goes on
		push(3458, "hello", second, 0);
		idle(500);
		assertEquals("唰唰连接超时，请检查网络", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertEquals("OK", push(3457, "3::" + second.length + "::0", second, 10));
		idle(500);
		assertEquals("唰唰连接超时，请检查网络", ShadowToast.getTextOfLatestToast());
		File cache = act.getExternalCacheDir();
		assertFalse(new File(cache, "3" + second.length + ".jpg").exists());
		ShadowToast.reset();
		assertEquals("OK", push(3458, "3::" + second.length + "::1", second, 10));
		idle(500);
		assertEquals("唰唰连接超时，请检查网络", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, rlLoading.getVisibility());

		// ten cached pictures: the next push prunes the oldest six
		for (int i = 0; i < 10; i++) {
			File old = new File(cache, "old" + i + ".jpg");
			old.createNewFile();
			old.setLastModified(1000000000000L + i * 1000);
		}
		assertEquals("OK", push(3458, "4", first, "1"));
		String[] left = cache.list();
		Arrays.sort(left);
		assertEquals("[4" + first.length + ".jpg, old6.jpg, old7.jpg, old8.jpg, old9.jpg]", Arrays.toString(left));

		// a push that overtakes one still under way keeps its picture when the first is closed
		Socket slow = connect(3458);
		slow.getOutputStream().write(("5::" + first.length + "::1").getBytes());
		assertEquals('O', slow.getInputStream().read());
		slow.getOutputStream().write(first, 0, 10);
		assertEquals("OK", push(3458, "6", second, "1"));
		slow.close();
		idle(500);
		assertEquals("FILE.EXIST", push(3458, "6", second, "1"));
	}
}
