/*
 * Holds at most one live sender thread. send starts a new MulticastThread only when none exists or
 * the last one has ended, and getT hands it out so callers can change its message or wait for it.
 */
package cn.garlanix.multiscreeninteractionreceiver.multicast;

import android.util.Log;

import cn.garlanix.multiscreeninteractionreceiver.AppConstantS;
import cn.garlanix.multiscreeninteractionreceiver.util.ConfigureGetUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Announces the box to the phones on its network: the sender thread sends its message to the
 * multicast group about once a second, until it has sent "leavegroup".
 */
public class MulticastManager {

	public static final int PORT = 9898;

	private static MulticastManager mInstance;

	private MulticastThread t;

	public static synchronized MulticastManager getInstance() {
		if (mInstance == null) {
			mInstance = new MulticastManager();
		}
		return mInstance;
	}

	public synchronized void send() {
		if (t == null || !t.isAlive()) {
			t = new MulticastThread();
			t.start();
		}
	}

	public MulticastThread getT() {
		return t;
	}

	public class MulticastThread extends Thread {

		/**
		 * Volatile so that a setMsg from another thread is seen at the next loop pass; the initial
		 * value is read when the thread object is built.
		 */
		private volatile String msg = AppConstantS.displayName;

		public void setMsg(String msg) {
			this.msg = msg;
		}

		@Override
		public void run() {
			MulticastSocket socket = null;
			try {
				InetAddress group = InetAddress.getByName(ConfigureGetUtil
						.getNetConfigProperties().getProperty("multicast_ip"));
				socket = new MulticastSocket();
				while (true) {
					// Read once per pass so that the bytes sent and the leavegroup test use the
					// same value.
					String sent = msg;
					byte[] data = sent.getBytes();
					socket.send(new DatagramPacket(data, data.length, group, PORT));
					if ("leavegroup".equals(sent)) {
						break;
					}
					Thread.sleep(1000);
				}
				Log.i("multicast", "leavegroup sent");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
	}
}
