/*
 * An endless accept loop on one background thread hands each connection, with a ten-second read
 * timeout, to its own TCPPreloadThread. That thread reads a header, then checks the cache file and
 * free space. It answers FILE.EXIST, stays silent, or answers OK and copies the announced number
 * of bytes into the file.
 */
package cn.garlanix.multiscreeninteractionreceiver.multicast;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * 预加载: receives, side by side on threads of its own, the pictures that the phone sends ahead,
 * in the protocol and into the cache files of TCPReceiverCurrent, so that a later push of the
 * same picture answers FILE.EXIST. Only a lack of disk space (5) and a network error (4) reach
 * the handler.
 */
public class TCPReceiver extends TCPReceiverCurrent {

	public TCPReceiver(Context context, int port, Handler handler) throws IOException {
		super(context, port, handler);
	}

	@Override
	public void start() {
		new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						// An accept failure is only printed; the loop keeps listening.
						Socket client = listener.accept();
						client.setSoTimeout(10000);
						new TCPPreloadThread(client).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	class TCPPreloadThread extends Thread {
		Socket socket;

		public TCPPreloadThread(Socket s) {
			this.socket = s;
		}

		public void run() {
			File file = null;
			FileOutputStream fileWriter = null;
			try {
				InputStream theInstream = socket.getInputStream();
				OutputStream theOutstream = socket.getOutputStream();
				byte[] buffer = new byte[10240];
				int length = theInstream.read(buffer);
				// StringTokenizer treats each ':' as a delimiter, so "2::5120::0" yields 2, 5120
				// and 0, and only the first two are used. A short or non-numeric header throws and
				// ends in message 4.
				StringTokenizer tokenizer = new StringTokenizer(new String(buffer, 0, length), "::");
				String position = tokenizer.nextToken();
				int bytesToReceive = Integer.parseInt(tokenizer.nextToken());
				Log.i("devlog", "  -- preload: position " + position + " length: " + bytesToReceive);

				checkFilesToDetele();
				file = cacheFile(appendFilename(position, bytesToReceive).toString());
				if (file.exists() && file.length() >= bytesToReceive) {
					// Cleared so the catch block cannot delete a complete cached file.
					file = null;
					theOutstream.write("FILE.EXIST".getBytes());
				} else if (mContext.getExternalCacheDir().getUsableSpace() < bytesToReceive) {
					file = null;
					handler.sendEmptyMessage(5);
				} else {
					theOutstream.write("OK".getBytes());
					fileWriter = new FileOutputStream(file);
					int bytesReceived = 0;
					// Stops once at least bytesToReceive bytes are written; a close before that
					// throws, and the catch deletes the partial file.
					while (bytesReceived < bytesToReceive) {
						length = theInstream.read(buffer);
						if (length == -1) {
							throw new IOException("connection closed at " + bytesReceived);
						}
						fileWriter.write(buffer, 0, length);
						bytesReceived += length;
					}
					Log.i("devlog", "  -- preload complete: " + file.getAbsolutePath());
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (file != null)
					file.delete();
				// Read timeouts from the ten-second limit land here too.
				handler.sendEmptyMessage(4);
				Log.d("devlog", "-----------preload net work error-------------------");
			} finally {
				try {
					if (fileWriter != null)
						fileWriter.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
