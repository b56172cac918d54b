/*
 * Runs one HTTP GET on its own thread and, depending on the type code, either streams the response
 * into a file or reads it as JSON version data. Results go to the Handler: 9000 start, 9001
 * progress, 9002 finished and 9004 cancelled for file downloads, and 9003 with the raw text for
 * version data. A status other than 200 or 206, or any exception, sends no message. Cancellation
 * from another thread goes through setDownloadCancel, which the copy loop checks before every
 * read.
 */
package cn.garlanix.multiscreeninteractionreceiver.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.garlanix.multiscreeninteractionreceiver.AppConstantS;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class DownloadThread extends Thread {
	/**
	 * Sent as the User-Agent header of each request.
	 */
	static final String sUSER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; MI 2 Build/JRO03L) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.59 Mobile Safari/537.36";

	private String mUrl;
	private String mPath;
	private Handler mHandler;
	private int mType = 0;  //2001：下载文件   2002：获取dataurl中内容（如版本信息等）
	private boolean mRunning = true;
	private boolean mCancel = false;



	public DownloadThread(String url, String apkPath,Handler handler,int type) {
		this.mUrl = url;
		this.mPath = apkPath;
		this.mHandler = handler;
		this.mType  = type;
	}
	
	private void setParams(HttpClient httpClient){
		HttpProtocolParams.setUserAgent(httpClient.getParams(), sUSER_AGENT);
        HttpProtocolParams.setVersion(httpClient.getParams(),HttpVersion.HTTP_1_1);
		HttpConnectionParams.setTcpNoDelay(httpClient.getParams(),true);
		// Both the socket read timeout and the connect timeout are 15 seconds (5 * 1000 * 3 ms).
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5*1000*3);
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5*1000*3);
	}

	@Override
	public void run() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		setParams(httpClient);
		// Retries follow httpRetryMethod below, so a GET can be executed up to four times before
		// its IOException reaches the catch block.
		httpClient.setHttpRequestRetryHandler(httpRetryMethod);
		RandomAccessFile downloadFile = null;
		BufferedInputStream httpInputStream = null;
		boolean fileUrl = false;
		ByteArrayOutputStream fileBaos = null;
		BufferedReader reader = null;
		// Stays 0 before the request, so the file is truncated to empty and the reported total
		// equals the entity's content length.
		long downloadIndex = 0;
		try {
			HttpGet httpget = new HttpGet(mUrl);
			HttpResponse response = httpClient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK ||
					statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				Log.i("devlog", "HttpStatus.SC_OK");
				HttpEntity httpEntity = response.getEntity();
				// getContentLength returns -1 when the server sends no length, so arg2 of messages
				// 9000 and 9001 is then -1.
				long fileSize = httpEntity.getContentLength() + downloadIndex;
				httpInputStream = new BufferedInputStream(httpEntity.getContent());
				final byte[] tmp = new byte[8192];
				if(mType==2001){
					// Mode "rwd" writes each chunk's content to storage synchronously.
					downloadFile = new RandomAccessFile(mPath, "rwd");
					downloadFile.setLength(downloadIndex);
					Message startMsg = Message.obtain();
					startMsg.what = 9000;
					startMsg.arg1 = (int)downloadIndex;
					startMsg.arg2 = (int)fileSize;
					mHandler.sendMessage(startMsg);
					int bufferRead = 0;
					while (mRunning && !mCancel) {
						Log.i("devlog", "current/total: "+downloadIndex+"/"+fileSize);
						// A progress message goes out before each read, including the read that
						// hits end of stream, so the last 9001 carries the full byte count.
						Message progressMsg = Message.obtain();
						progressMsg.what = 9001;
						progressMsg.arg1 = (int)downloadIndex;
						progressMsg.arg2 = (int)fileSize;
						mHandler.sendMessage(progressMsg);
						bufferRead = httpInputStream.read(tmp);
						if (bufferRead == -1) {
							break;
						}
						downloadFile.write(tmp, 0, bufferRead);
						downloadIndex += bufferRead;
					}
					// Without cancellation, end of stream reports 9002 with the file path; a
					// cancelled download reports 9004 with the same path, and the partial file
					// stays on disk.
					if(!mCancel){
						Message completeMsg = new Message();
						completeMsg.what = 9002;
						completeMsg.obj = mPath;
						mHandler.sendMessage(completeMsg);
					}else{
						Message msg = new Message();
						msg.what = 9004;
						msg.obj = mPath;
						mHandler.sendMessage(msg);
					}
				}else if(mType==2002){
					// The body is decoded as GBK and its lines are joined without separators
					// before JSON parsing; invalid JSON throws to the outer catch and no 9003 is
					// sent.
					reader = new BufferedReader(
							new InputStreamReader(httpInputStream,"GBK"));
					String line;
					StringBuilder configStr = new StringBuilder();
					while ((line=reader.readLine())!=null) {  
						configStr.append(line);
					} 
					Log.i("devlog", "configStr: "+configStr.toString());
					JSONObject json = new JSONObject(configStr.toString());		
					// Each key is optional and copied into the static AppConstantS fields; an
					// error on one key skips the later ones, but 9003 is still sent.
					try{
						if(json.has("versionCode")){
							AppConstantS.versionCode =  json.getInt("versionCode");
						}
						if(json.has("versionName")){
							AppConstantS.versionName = json.getString("versionName");
						}
						if(json.has("url")){
							AppConstantS.apkUrl = json.getString("url");
						}
					}catch(Exception ex){
						
					}
					Message completeMsg = new Message();
					completeMsg.what = 9003;
					completeMsg.obj = configStr.toString();
					mHandler.sendMessage(completeMsg);
				}
			} else {
				Log.i("devlog", "connect server fail.");
			}
		} catch (Exception e) {
			Log.e("DownloadThread", "抛了个异常....");
		} finally {
			try {
				// Every close here runs even after a failed transfer, and any close error is
				// ignored.
				httpClient.getConnectionManager().shutdown();
				if (httpInputStream != null) {
					httpInputStream.close();
				}
				if (downloadFile != null) downloadFile.close();
				if (fileUrl) fileBaos.close();
				if (reader != null) reader.close();
			} catch (Exception ignored) {

			}
		}
	}
	/**************************************************************************
	*	description: 设置重试方式，若请求成功或重试次数大于等于4次，则不会再尝试连接。
	*
	*	parameter:
	*
	*	return value: 无
	***************************************************************************/
	private static HttpRequestRetryHandler httpRetryMethod = new HttpRequestRetryHandler() {

		@Override
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
            // No further attempt is made once four executions have happened.
            if (executionCount >= 4) {
                return false;
            }
            
			if (exception instanceof NoHttpResponseException) {
				return false;
			}

			HttpRequest request = (HttpRequest) context
					.getAttribute("http.request");
			// Only requests without an entity body, such as the GET used here, count as repeatable
			// and are retried.
			boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

			if (idempotent) {
				return true;
			}

			return false;
		}
	};

	/**
	 * Called from another thread; the copy loop checks this flag before each read and then sends
	 * 9004 instead of 9002.
	 */
	public void setDownloadCancel(boolean cancel){
		mCancel = cancel;
	}

}
