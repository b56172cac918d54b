/*
 * Runs a receiving screen that shows images pushed to it over the network. onCreate announces the
 * device through MulticastManager and starts two TCP receivers on background threads. It also
 * schedules a version check and starts the render engine through MediaRenderProxy. The receivers
 * and the download thread get the shared handler, which turns their Message codes into progress,
 * image display or error toasts. onDestroy undoes this in order: it sends the leave-group message,
 * stops the engine, then unregisters the device broadcast listener.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.garlanix.multiscreeninteractionreceiver.dlna.DeviceInfo;
import cn.garlanix.multiscreeninteractionreceiver.dlna.DeviceUpdateBrocastFactory;
import cn.garlanix.multiscreeninteractionreceiver.dlna.center.MediaRenderProxy;
import cn.garlanix.multiscreeninteractionreceiver.dlna.util.DlnaUtils;
import cn.garlanix.multiscreeninteractionreceiver.multicast.MulticastManager;
import cn.garlanix.multiscreeninteractionreceiver.multicast.TCPReceiver;
import cn.garlanix.multiscreeninteractionreceiver.multicast.TCPReceiverCurrent;
import cn.garlanix.multiscreeninteractionreceiver.util.ConfigureGetUtil;
import cn.garlanix.multiscreeninteractionreceiver.util.DownloadThread;
import cn.garlanix.multiscreeninteractionreceiver.util.ImageLoaderUtil;
import cn.garlanix.multiscreeninteractionreceiver.widget.UpdatePop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**  
 * @ClassName: ShowImageAct
 * @Description: 显示图片
 */
public class ShowImageAct extends BaseActivity implements DeviceUpdateBrocastFactory.IDevUpdateListener {
	

	private ImageView ivReceiver;
	private ProgressBar pbLoading;
	private RelativeLayout rlLoading;
	// 设备更新广播
	private DeviceUpdateBrocastFactory mBrocastFactory;
	private StartApplication mApplication;
	private MediaRenderProxy mRenderProxy;
	private long exitTime;
	/**
	 * A 10000 ms countdown that ticks every 1000 ms; when it finishes it hides the loading panel
	 * and shows the time-out toast.
	 */
	private MyCount mCount = new MyCount(10000, 1000);
	/**
	 * Last totals taken from a progress message: arg1 is the expected byte count and arg2 is the
	 * count received so far.
	 */
	private int bytesToReceive;
	private int bytesReceived;
	private RelativeLayout rlBg;
	
	// 定义Handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pbLoading.setProgress(0);
				rlLoading.setVisibility(View.VISIBLE);
				break;
			case 2:
				rlLoading.setVisibility(View.VISIBLE);
				bytesToReceive = msg.arg1;
				bytesReceived = msg.arg2;
				// The percentage is computed in double math, so 500 of 2000 bytes gives 0.25 * 100
				// = 25. If arg1 is 0 the result is Infinity, or NaN when arg2 is also 0, which
				// casts to Integer.MAX_VALUE or 0.
				int p = (int) (bytesReceived / (bytesToReceive * 1.0) * 100);
				pbLoading.setProgress(p);
				break;
			case 3:
				String file = (String) msg.obj;
				Log.i("receiver", "file's path is  " + file);
				ImageLoaderUtil.loader.displayImage("file://" + file, ivReceiver,ImageLoaderUtil.options, ImageLoaderUtil.animateFirstListener);
				rlBg.setBackgroundResource(R.drawable.rl_bg_second);
				rlLoading.setVisibility(View.INVISIBLE);
				pbLoading.setProgress(0);
				break;
			case 999:
				checkVersionInfo();
				break;
			case 9003:
				// The update prompt opens only when the fetched version code is strictly greater
				// than the installed one.
				if (AppConstantS.versionCode > AppConstantS.localVersionCode) {
					new UpdatePop(ShowImageAct.this).showUpdateTipsPop();
				}
				break;
			case 4:
				System.out.println("---------------------time out------------------------");
				pbLoading.setProgress(0);
				rlLoading.setVisibility(View.INVISIBLE);
				Toast.makeText(ShowImageAct.this.getApplicationContext(), "唰唰连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				System.out.println("---------------------time out------------------------");
				pbLoading.setProgress(0);
				rlLoading.setVisibility(View.INVISIBLE);
				Toast.makeText(ShowImageAct.this.getApplicationContext(), "磁盘空间不足", Toast.LENGTH_SHORT).show();
				break;
			case 9005:
				rlLoading.setVisibility(View.INVISIBLE);
				Toast.makeText(ShowImageAct.this.getApplicationContext(), "唰唰连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * The update_tv entry from the network config; onCreate uses it to pick the background, and
	 * checkVersionInfo downloads from it.
	 */
	private String configUrl = ConfigureGetUtil.getNetConfigProperties().getProperty("update_tv");
	

	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show_img);
		findViewByIds();	
		// When neither known value matches, the layout's own background stays.
		if("http://update.example/fastimage/checkVersionTV.txt".equals(configUrl)){
			rlBg.setBackgroundResource(R.drawable.rl_bg_first);
		}else if("http://update.example/fastimage/test/checkVersionTV_test.txt".equals(configUrl)){
			rlBg.setBackgroundResource(R.drawable.rl_bg_first_test);
		}
		
		MulticastManager.getInstance().send();
		// The receivers are built and started off the UI thread. A failure in construction or
		// start is only logged and does not stop the activity.
		new Thread() {
			@Override
			public void run() {
				Log.i("receiver", "send1");
				try {
					TCPReceiver preLoad = new TCPReceiver(getApplicationContext(), 3457,
							handler);
					preLoad.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				try {
					TCPReceiverCurrent tcpReceiverCurrent = new TCPReceiverCurrent(
							getApplicationContext(), 3458, handler);
					tcpReceiverCurrent.start();
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("receiver", "IOException");
				}
			}
		}.start();
		
		// The version check runs 1000 ms later, through message 999 on the handler.
		handler.sendEmptyMessageDelayed(999, 1000); // 延迟检查版本更新
		// initData must run before start(), because start uses the mRenderProxy that initData
		// assigns.
		initData();
		start();
	}
	
	/**
	 * Writes the bitmap as a PNG at quality 100 into path/photoName and creates missing folders
	 * first. It returns the file only when compress reports success; a null bitmap or a failed
	 * compress returns null. An exception deletes the file, and the stream is closed in finally
	 * either way.
	 */
	public static File  savePhotoToSDCard(Bitmap photoBitmap, String path,
            String photoName) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File photoFile = new File(path, photoName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(photoFile);
            if (photoBitmap != null) {
                if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        fileOutputStream)) {
                    fileOutputStream.flush();
                    return photoFile;
                }
            }
        } catch (FileNotFoundException e) {
            photoFile.delete();
            e.printStackTrace();

        } catch (IOException e) {
            photoFile.delete();
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
	@Override
	protected void onDestroy() {
		// The leave-group message is set before the engine stops and the listener is unregistered.
		MulticastManager.getInstance().getT().setMsg("leavegroup");
		stop();
		unInitData();
		super.onDestroy();
	}

	private void findViewByIds() {
		ivReceiver = (ImageView) findViewById(R.id.ivReceiver);
		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		rlBg=(RelativeLayout)findViewById(R.id.rlBg);
	}

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			System.out.println("---------------------time out------------------------");
			rlLoading.setVisibility(View.INVISIBLE);
			Toast.makeText(ShowImageAct.this.getApplicationContext(), "唰唰连接超时，请检查网络", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			System.out.println("---间隔-");

		}
	}

	private void checkVersionInfo() {
		// The download result is posted to the shared handler with the code 2002.
		DownloadThread download = new DownloadThread(configUrl,
				"", handler, 2002);
		download.start();
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// exitTime starts at 0, so the first Back press always shows the toast. A second press
		// within 2000 ms, such as at t+1500 after a press at t, finishes the activity. Back key-up
		// events return false without reaching super, and every other key goes to super.
		boolean ret = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出唰唰",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
					ret = true;
				} else {
					finish();
				}
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	private void start() {

		mRenderProxy.startEngine();
	}

	private void reset() {

		mRenderProxy.restartEngine();
	}

	private void stop() {
		mRenderProxy.stopEngine();
	}

	private void initData() {
		mApplication = StartApplication.getInstance();
		mRenderProxy = MediaRenderProxy.getInstance();
		// DeviceUpdateBrocastFactory is given this activity as listener, so onUpdate is called
		// after register.
		mBrocastFactory = new DeviceUpdateBrocastFactory(this);
		// 使用固定的设备名字
		DlnaUtils.setDevName(this, "UD_Box_ShuaShua");
		updateDevInfo(mApplication.getDevInfo());
		mBrocastFactory.register(this);
	}

	private void unInitData() {
		mBrocastFactory.unregister();
	}

	private void updateDevInfo(DeviceInfo info) {
		// Builds the status, name and uuid text from the DeviceInfo fields; status true prints
		// open.
		String devInfo="status: " + (info.status ? "open" : "close") + "\n"
				+ "friend name: " + info.dev_name + "\n" + "uuid: " + info.uuid;
	}

	@Override
	public void onUpdate() {
		updateDevInfo(mApplication.getDevInfo());
	}
}
