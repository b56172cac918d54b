/*
 * Checks ShowImageAct end to end under Robolectric. It covers the starting layout and the
 * double-Back exit, and the once-a-second presence announcement with its final leavegroup. It
 * checks the renderer's running flag and update receiver over the screen's lifetime. It runs the
 * update check against a local HTTP server that offers, downloads and fails to install a newer
 * version, or stays quiet. A last check covers UpdatePop's kerning. Each screen is destroyed at
 * the end so its threads and receivers stop.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.garlanix.multiscreeninteractionreceiver.dlna.DeviceInfo;
import cn.garlanix.multiscreeninteractionreceiver.dlna.DeviceUpdateBrocastFactory;
import cn.garlanix.multiscreeninteractionreceiver.multicast.MulticastManager;
import cn.garlanix.multiscreeninteractionreceiver.widget.UpdatePop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowImageActTest {

	/**
	 * Set by serveVersion; stopServer frees port 8765 after each test so the next can bind it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** The update server at test settings' update_tv, with an unsigned file as the APK. */
	private void serveVersion(final int versionCode) throws Exception {
		// A backlog of 0 lets the JDK pick its default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Any path ending in .apk gets 50000 zero bytes; every other path gets JSON naming
				// the given versionCode, version name 2.0 and the APK URL on this same server.
				byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? new byte[50000]
						: ("{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"url\":"
								+ "\"http://127.0.0.1:8765/fastimage/image_phone.apk\"}").getBytes();
				// Declaring the exact length lets the client know where the body ends.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	private static ActivityController<ShowImageAct> start() throws Exception {
		// the announcer of an earlier screen leaves first
		MulticastManager.MulticastThread t = MulticastManager.getInstance().getT();
		// MulticastManager.send starts a thread only when none is alive, so an old announcer still
		// running could leave the new screen without one. The join gives it up to 3 s to send
		// leavegroup and end.
		if (t != null)
			t.join(3000);
		return Robolectric.buildActivity(ShowImageAct.class).setup();
	}

	@Test
	public void startShowsLayoutAndSecondBackExits() throws Exception {
		ActivityController<ShowImageAct> controller = start();
		ShowImageAct act = controller.get();
		// update_tv of the test settings is no maker's address: the layout's background stays
		assertTrue(act.findViewById(R.id.rlBg).getBackground() instanceof ColorDrawable);
		assertEquals(View.INVISIBLE, act.findViewById(R.id.rlLoading).getVisibility());

		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first Back only shows a toast; the second finishes.
		assertEquals("再按一次退出唰唰", ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void presenceIsAnnouncedUntilTheScreenCloses() throws Exception {
		ActivityController<ShowImageAct> controller = start();
		DatagramSocket listener = new DatagramSocket(MulticastManager.PORT, InetAddress.getByName("127.0.0.1"));
		// Three seconds lets a missed announcement fail the test instead of hanging it.
		listener.setSoTimeout(3000);
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		long first = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			listener.receive(packet);
			assertEquals("UD_Box_ShuaShua", new String(packet.getData(), 0, packet.getLength()));
		}
		long took = System.currentTimeMillis() - first;
		// The three packets span two sleeps of about 1 s each, plus up to one more before the
		// first arrives; 1500 to 4000 ms allows for that.
		assertTrue("three in " + took + " ms", took > 1500 && took < 4000);
		controller.pause().stop().destroy();
		String msg;
		// Announcements already queued before leavegroup are skipped.
		do {
			listener.receive(packet);
			msg = new String(packet.getData(), 0, packet.getLength());
		} while (!"leavegroup".equals(msg));
		// 1.5 s is longer than the sender's 1 s pause, so any further packet would arrive in time
		// to fail the test.
		listener.setSoTimeout(1500);
		try {
			listener.receive(packet);
			throw new AssertionError("sent after leavegroup");
		} catch (SocketTimeoutException expected) {
		} finally {
			listener.close();
		}
	}

	@Test
	public void rendererRunsWhileTheScreenIsOpen() throws Exception {
		ActivityController<ShowImageAct> controller = start();
		DeviceInfo info = StartApplication.getInstance().getDevInfo();
		// The engine starts on MediaRenderProxy's background thread, so the flag is checked after
		// a wait.
		PushTest.idle(500);
		assertTrue(info.status);
		assertEquals("UD_Box_ShuaShua", info.dev_name);
		assertNotNull(info.uuid);
		Intent update = new Intent(DeviceUpdateBrocastFactory.DEV_UPDATE);
		// A DEV_UPDATE receiver is registered while the screen is open and is gone after destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update));
		controller.pause().stop().destroy();
		PushTest.idle(500);
		assertFalse(info.status);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update));
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndRefusedUnsigned() throws Exception {
		serveVersion(2);
		ActivityController<ShowImageAct> controller = start();
		PushTest.idle(2000);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(1280, popup.getWidth());
		TextView tips = (TextView) popup.getContentView().findViewById(R.id.tvUpdateTips);
		// Non-breaking spaces from the kerning are stripped before comparing; see
		// kerningSpacesEveryCharacter.
		assertEquals("发现新版本2.0\n需要立即更新吗？", tips.getText().toString().replace("\u00A0", ""));

		// a larger file of an earlier download is replaced
		FileOutputStream stale = new FileOutputStream(new File(controller.get().getExternalCacheDir(), "image_phone.apk"));
		// 80000 bytes, larger than the 50000 served, so a final length of 50000 shows the file was
		// replaced rather than kept or appended to.
		stale.write(new byte[80000]);
		stale.close();
		popup.getContentView().findViewById(R.id.btnConfirm).performClick();
		PushTest.idle(2000);
		assertFalse(popup.isShowing());
		View download = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("100%", ((TextView) download.findViewById(R.id.tvProgress)).getText().toString());
		assertEquals(50000, new File(controller.get().getExternalCacheDir(), "image_phone.apk").length());
		// Installing the zero-filled file fails its signature check, which is only logged.
		assertTrue(ShadowLog.getLogsForTag("aaron").toString().contains("signature mismatch"));
		controller.pause().stop().destroy();
	}

	@Test
	public void noPopupForTheSameVersionOrWithoutServer() throws Exception {
		serveVersion(1);
		ActivityController<ShowImageAct> controller = start();
		PushTest.idle(2000);
		// AppConstantS.versionCode holds 1, the value served, and no popup appears.
		assertEquals(1, AppConstantS.versionCode);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		controller.pause().stop().destroy();
		// With the server stopped, the check fails quietly and there is still no popup.
		server.stop(0);
		server = null;
		controller = start();
		PushTest.idle(2000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		controller.pause().stop().destroy();
	}

	@Test
	public void kerningSpacesEveryCharacter() {
		Spannable spaced = UpdatePop.applyKerning("新版", 0.8F, 0, 2);
		// Each character is followed by a no-break space, with one ScaleXSpan per character.
		assertEquals("新\u00A0版\u00A0", spaced.toString());
		assertEquals(2, spaced.getSpans(0, spaced.length(), android.text.style.ScaleXSpan.class).length);
		// A single character comes back without a trailing space.
		assertEquals("新", UpdatePop.applyKerning("新", 0.8F, 0, 1).toString());
		SpannableStringBuilder builder = new SpannableStringBuilder("ab");
		// A SpannableStringBuilder input is returned as the same object.
		assertSame(builder, UpdatePop.applyKerning(builder, 0.8F, 0, 2));
	}
}
