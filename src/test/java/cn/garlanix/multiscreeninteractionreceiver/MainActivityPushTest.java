/*
 * Pushes pictures to MainActivity over the local receiver ports and checks what its ImageView
 * shows: a direct push, a picture sent ahead then pushed, and a large one scaled down.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pictures pushed to MainActivity, in a JVM of their own: the receivers keep their ports. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPushTest {

	@Test
	public void pushedPicturesAreShownInTurn() throws Exception {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView ivReceiver = (ImageView) act.findViewById(R.id.ivReceiver);
		assertEquals("OK", PushTest.push(3458, "1", PushTest.jpeg(64, 48), "1"));
		assertEquals(64, PushTest.shownWidth(ivReceiver));
		// The loading overlay is gone, not just invisible, once the picture shows.
		assertEquals(View.GONE, act.findViewById(R.id.rlLoading).getVisibility());
		byte[] preloaded = PushTest.jpeg(40, 60);
		assertEquals("OK", PushTest.push(3457, "2", preloaded, "0"));
		// Same position and length as the preload, so the cached file is found and no data is
		// sent.
		assertEquals("FILE.EXIST", PushTest.push(3458, "2", preloaded, "1"));
		PushTest.idle(500);
		assertEquals(40, PushTest.shownWidth(ivReceiver));
		// a large square picture is shown at half size
		assertEquals("OK", PushTest.push(3458, "3", PushTest.jpeg(3840, 3840), "1"));
		PushTest.idle(500);
		assertEquals(1920, PushTest.shownWidth(ivReceiver));
	}
}
