/*
 * Receives image files over TCP, caches them in the app's external cache directory and reports
 * progress to a Handler. start() blocks forever accepting connections. Each new client signals the
 * previous worker to stop through its flag and gets a fresh TCPCurrentThread. The worker reads a
 * colon-separated header, prunes old cached images, replies whether the file is already cached,
 * then streams the body to disk. Handler message codes 1 to 4 mark start, progress, completion and
 * network failure, and changeFlag is reset whenever a fresh download begins.
 */
package cn.garlanix.multiscreeninteractionreceiver.multicast;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class TCPReceiverCurrent {
	
	/**
	 * Holds at most one worker after each accept, since earlier ones are told to stop and the list
	 * is cleared before the new one is added.
	 */
	private List<TCPCurrentThread> threads = new ArrayList<TCPReceiverCurrent.TCPCurrentThread>();
	public boolean changeFlag = false;
	Handler handler;
	ServerSocket listener;
	/**
	 * Static, so the count is shared by all instances; it is only logged.
	 */
	static int clientIndex = 1;
	int port;
	Context mContext;
	/**
	 * Pruning begins once the cache holds this many .jpg files, and then DELETE_COUNT of the
	 * oldest entries are removed.
	 */
	public final static int MAX_COUNT = 10;
	public final static int DELETE_COUNT = 6;
	
	public TCPReceiverCurrent(Context context,int port, Handler handler) throws IOException {
		
		this.handler = handler;
		this.port = port;
		this.mContext = context;
		// Binding happens here, so a port already in use makes the constructor throw rather than
		// start().
		listener = new ServerSocket(port);
	}

	/**
	 * Synchronized read-or-write of changeFlag: with save true it stores flag first, and either
	 * way it returns the current value.
	 */
	public synchronized boolean changeCurrent(boolean save,boolean flag){
		if(save)
			changeFlag = flag;
		return changeFlag;
	}
	
	/**
	 * Never returns, so it must run off the main thread; errors during accept or setup are printed
	 * and the loop continues.
	 */
	public void start() {
		while (true) {
			try {
				Socket client = listener.accept();
				clientIndex++;
				Log.i("devlog", "client Index: " + clientIndex);
				// Any read that waits more than 10 seconds throws, which sends the worker into its
				// error path.
				client.setSoTimeout(10000);
				for(TCPCurrentThread t:threads){
					// Stopping is cooperative: an old worker notices the flag only between reads,
					// so it may still be blocked in a read until data or its timeout arrives.
					t.stopThread();
				}
				threads.clear();
				TCPCurrentThread cThread = new TCPCurrentThread(client);
				threads.add(cThread);
				cThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class TCPCurrentThread extends Thread {
		int bytesReceived;
		int bytesToReceive;
		FileOutputStream fileWriter;
		InputStream theInstream;
		OutputStream theOutstream;
		Socket socket;
		String position;
		String prePosition;
		int currentItem;
		/**
		 * Volatile because start() sets it from the accepting thread while run() polls it.
		 */
		volatile boolean stopFlag = false;
		String initString;
		byte[] buffer;
		int length;
		private File file;

		public TCPCurrentThread(Socket s) {
			this.socket = s;
			buffer = new byte[10240];
		}
		
		public void stopThread(){
			stopFlag = true;
		}

		public void run() {
			try {
				Message startMsg = new Message();
				theInstream = socket.getInputStream();
				theOutstream = socket.getOutputStream();
				
				// A second read is tried when the first returns -1; if both return -1, the worker
				// exits without replying.
				length = theInstream.read(buffer);
				if(length==-1){
					length = theInstream.read(buffer);
				}
				if(length==-1){
					return;
				}
				initString = new String(buffer, 0, length);
				// The delimiter argument is a set of characters, so each ':' splits; a header such
				// as "abc:2048:1" gives position "abc", 2048 bytes and flag 1. The whole header
				// must arrive in this one read, and a missing token throws into the catch block.
				StringTokenizer tokenizer = new StringTokenizer(initString, "::");
				length = 0;
				bytesReceived = 0;
				bytesToReceive = 0;
				prePosition = tokenizer.nextToken();
				position = prePosition;
				bytesToReceive = new Integer(tokenizer.nextToken());
				currentItem= new Integer(tokenizer.nextToken());//是否是图片浏览过程的首张图片
				if(currentItem==1){
					startMsg.what = 1;
					handler.sendMessage(startMsg);
				}
				Log.i("devlog",
						"  -- Expecting to receive2: position. " + position
								+ " length: " + bytesToReceive + " bytes" +" currentItem: " + currentItem);
				
				// Old images are pruned before the cache lookup below, so an earlier copy of this
				// same file can be removed here and then received again.
				checkFilesToDetele();

				// The cache name is the position followed by the byte count, e.g. "abc" and 2048
				// give "abc2048.jpg", so a changed size yields a different file.
				StringBuilder sb = appendFilename(position, bytesToReceive);
				file = cacheFile(sb.toString());
				Log.i("devlog", "file.exists()2: " + file.exists()+"--file.length(): "+file.length()+"  --bytesToReceive:"+bytesToReceive);
				// A cached file at least as long as announced is reused: the client is told
				// FILE.EXIST and no body is read.
				if (file.exists() && file.length() >= bytesToReceive) {
					theOutstream.write("FILE.EXIST".getBytes());
				} else {
					// A shorter leftover file is deleted so that FileOutputStream starts from an
					// empty file.
					file.delete();
					file = cacheFile(sb.toString());	
					theOutstream.write("OK".getBytes());
					fileWriter = new FileOutputStream(file);
					changeCurrent(true, false);
					// Ends once the announced count is reached or the worker is stopped; a closed
					// stream throws, so partial data is handled in the catch block.
					while ((bytesReceived < bytesToReceive)&&!stopFlag) {
						length = theInstream.read(buffer);
						if (length != -1) {
							fileWriter.write(buffer, 0, length);
							bytesReceived += length;
							// Progress messages carry the total in arg1 and the bytes received so
							// far in arg2, and are sent only for a transfer flagged with item 1.
							if(currentItem==1){
								Message msg = new Message();
								msg.what = 2;
								msg.arg1 = bytesToReceive;
								msg.arg2 = bytesReceived;
								handler.sendMessage(msg);
							}
						} else {
							throw new IOException("connection closed at " + bytesReceived);
						}
					}
					length = 0;
					bytesReceived = 0;
					bytesToReceive = 0;
				}
				
				// Reached both after a fresh receive and after reusing a cached copy, so a flagged
				// item that was not stopped reports message 3 with the path either way.
				if(currentItem==1){
					if(!stopFlag){
						Message msg = new Message();
						msg.what = 3;
						msg.obj = file.getAbsolutePath();
						handler.sendMessage(msg);
						Log.i("devlog", "  ------------------------------ File transfer complete2.   ");
					}else{
						if(file.exists())
							file.delete();
						Log.i("devlog", "  ------------------------------ File transfer not complete2.   ");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();		
				length = 0;
				bytesReceived = 0;
				bytesToReceive = 0;
				if(file!=null&&file.exists())
					file.delete();
				// A worker replaced by a newer client fails quietly; otherwise every cached entry
				// is wiped and message 4 signals the network error.
				if(!stopFlag){
					clearFiles();
					handler.sendEmptyMessage(4);
				}
				Log.d("devlog", "-----------net work  error2-------------------");
			}finally{
				try {
					if(fileWriter!=null){
						fileWriter.close();
					}
					if(socket!=null){
						socket.shutdownInput();
						socket.shutdownOutput();
						socket.close();
					}
					
					if(theOutstream!=null){
						theOutstream.close();
					}
					
					if(theInstream!=null){
						theInstream.close();
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}

	}

	/**
	 * Resolves a name inside the external cache directory and throws IOException for any name
	 * whose canonical path leaves it, such as one containing "../".
	 */
	File cacheFile(String name) throws IOException {
		String basePath = new File(mContext.getExternalCacheDir() + "/").getCanonicalPath();
		File f = new File(mContext.getExternalCacheDir() + "/" + name);
		if (!f.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return f;
	}

	StringBuilder appendFilename(String position, int bytesToReceive) {
		StringBuilder sb = new StringBuilder();
		sb.append(position);
		sb.append(bytesToReceive);
		sb.append(".jpg");
		return sb;
	}
	/**
	 * 检查之前存储的图片，看是否超过了存储的最大数量
	 */
	void checkFilesToDetele(){
		File file = mContext.getExternalCacheDir();
		File[] files = file.listFiles();
		
		if(checkFilesCount(files)){
			deleteFiles(files);
		}
	}
	private void clearFiles(){
		File file = mContext.getExternalCacheDir();
		File[] files = file.listFiles();
		for(File f:files){
			f.delete();
		}
	}
	
	private boolean checkFilesCount(File[] files){
		boolean to_delete = false;
		int count = 0;
		//判断是否是图片，是图片计算一次，如果超过最大值，则设置为需要删除图片
		for(File f:files){
			String filename = f.getName();
			// A name without a dot yields the whole name here, since lastIndexOf returns -1; only
			// an exact lowercase "jpg" extension counts.
			String st = filename.substring(filename.lastIndexOf(".")+1);
			if(st.equals("jpg"))
				count++;
			// Returns true as soon as the count reaches MAX_COUNT, ending the scan early.
			if(count>=MAX_COUNT){
				to_delete = true;
				Log.i("filelog","files's count is "+count);
				return to_delete;
			}
		}
		Log.i("filelog","files's count is "+count);
		return to_delete;
	}
	
	private Date getLastModifyTime(File file){
		Long time = file.lastModified();
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		System.out.println(calendar.getTime());	
		return calendar.getTime();
	}
	//图片排序，由前到后，图片的最后修改时间由小到大
	public File[] sort(File[] files){
		
		// Sorts in place and returns the same array: for each i, any later entry with an earlier
		// modification time is swapped into slot i, leaving the oldest first. Each comparison
		// re-reads both times, and getLastModifyTime prints them.
		for(int i=0;i<files.length;i++){
			for(int j=i;j<files.length;j++){
				if(getLastModifyTime(files[i]).after(getLastModifyTime(files[j]))){
					File temp = files[i];
					files[i] = files[j];
					files[j] = temp;
				}
			}
		}
		return files;
	}
	
	private void deleteFiles(File[] files){
		Log.i("filelog","deleteFiles");
		// The sort covers every cache entry, not only .jpg files; the count check ensures at least
		// ten entries, so indices 0 to 5 exist.
		File[] temp = sort(files);
		for(int i = 0;i<MAX_COUNT;i++){
			Log.i("filelog","the deleted filepah is "+temp[i].getAbsolutePath()+" date: "+getLastModifyTime(temp[i]));	
			temp[i].delete();
			// Breaking at i = DELETE_COUNT - 1 removes six entries, below the MAX_COUNT loop
			// bound.
			if(i>=DELETE_COUNT-1)
				break;
		}
	}
}
