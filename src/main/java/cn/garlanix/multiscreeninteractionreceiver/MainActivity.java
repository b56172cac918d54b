/*
 * Displays received image files and runs a key-driven info menu. onCreate binds views, wires
 * listeners and fills texts, then a background thread calls MulticastManager send and starts two
 * TCP receivers, on ports 3457 and 3458, that share one Handler with this activity. Through that
 * Handler, message 1 starts a spinning loader, message 2 updates a progress bar from arg1 and
 * arg2, and message 3 hides the loader and shows the image at the path in obj. F12 opens the menu
 * and BACK closes it, and a vertical seek bar scrolls the usage text line by line.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garlanix.multiscreeninteractionreceiver.multicast.MulticastManager;
import cn.garlanix.multiscreeninteractionreceiver.multicast.TCPReceiver;
import cn.garlanix.multiscreeninteractionreceiver.multicast.TCPReceiverCurrent;
import cn.garlanix.multiscreeninteractionreceiver.util.TwoDimensionCodeUtil;
import cn.garlanix.multiscreeninteractionreceiver.widget.VerticalSeekBar;

import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class MainActivity extends Activity {
	private ImageView ivReceiver;
	private ImageView ivQvcode;
	private ProgressBar pb;
	
	private int bytesToReceive;
	private int bytesReceived;

	private ImageView iv_load;
	
	private Bitmap mBm;
	
	private RelativeLayout rlLoading;
	
	/**
	 * Same object as this; used for the toast and the package manager lookup.
	 */
	private Context context = this;
	
	
	private ImageButton ivVersionInfo;
	private ImageButton ivUseInfo;
	private ImageButton ivExit;
	private RelativeLayout rlVersionInfo;
	private RelativeLayout rlUseInfo;
	private TextView tvUseInfo;
	private TextView tvVersionInfo;
	private LinearLayout llMenu;
	private VerticalSeekBar vsb;
	private RelativeLayout rlParent;
	
	/**
	 * True between showMenu and hideMenu; onKeyDown reads it so F12 opens the menu only once and
	 * BACK closes the menu instead of leaving the activity.
	 */
	private boolean isShowMenu = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		//获取屏幕
		WindowManager wm = (WindowManager) this.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// These sizes are only printed; the static AppConstantS.ScreenWidth and ScreenHeight are
		// not set here.
		int ScreenWidth = dm.widthPixels;
		int ScreenHight = dm.heightPixels; 
		System.out.println("屏幕宽：" + ScreenWidth);
		System.out.println("屏幕高：" + ScreenHight); 
		
		// Order matters: initListener and initViewValue dereference the view fields that
		// findViewByIds assigns.
		findViewByIds();
		initListener();
		initViewValue();
		
		// Network setup runs off the main thread. An IOException from any step skips the rest, so
		// if send throws, neither receiver is started.
		new Thread() {
			public void run() {
				try {
					MulticastManager.getInstance().send();
					// Both receivers get the same Handler, created on the main thread, so their
					// messages reach handleMessage on the UI thread.
					TCPReceiver tcpReceiver = new TCPReceiver(getApplicationContext(), 3457, handler);
					tcpReceiver.start();
					
					TCPReceiverCurrent tcpReceiverCurrent = new TCPReceiverCurrent(getApplicationContext(), 3458, handler);
					tcpReceiverCurrent.start();
					
				} catch (IOException e) {
					e.printStackTrace();
				}

			};
		}.start();
		
		try {
			// Encodes a fixed URL as a 500 by 500 code image and writes it as code.png in the
			// external storage root; the returned File is not used.
			Bitmap bitmap = TwoDimensionCodeUtil.Create2DCode("http://www.baidu.com",500,500);
			savePhotoToSDCard(bitmap, Environment.getExternalStorageDirectory().getAbsolutePath(), "code.png");
		} catch (WriterException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Passes the string leavegroup to setMsg on the object returned by getT().
		MulticastManager.getInstance().getT().setMsg("leavegroup");
		
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				 AnimationSet as = new AnimationSet(false);
				 
				 RotateAnimation myAnimation_Rotate = new RotateAnimation(0.0f,360.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				 myAnimation_Rotate.setDuration(2000);
				 myAnimation_Rotate.setRepeatCount(Animation.INFINITE);
				 myAnimation_Rotate.setFillAfter(true);
				 myAnimation_Rotate.setFillBefore(true);
				 myAnimation_Rotate.setInterpolator(new LinearInterpolator());
				 
				 as.addAnimation(myAnimation_Rotate);
				 
				 iv_load.startAnimation(as);
				 
				 iv_load.setVisibility(View.VISIBLE);
				break;
			case 2:
				pb.setVisibility(View.VISIBLE);
				// arg1 carries the total byte count and arg2 the count received so far.
				bytesToReceive = msg.arg1;
				bytesReceived = msg.arg2;
				// The double cast avoids integer division: 250 of 1000 bytes gives 0.25 times 100,
				// so 25. A zero total gives Infinity, cast to Integer.MAX_VALUE, or NaN when
				// nothing was received either, cast to 0.
				int progress = (int) ((double) bytesReceived / bytesToReceive * 100.0);
				pb.setProgress(progress);
				
					
				break;
			case 3:
				iv_load.clearAnimation();
				iv_load.setVisibility(View.GONE);
				
				rlLoading.setVisibility(View.GONE);
				
				// obj must be a String holding the file path; any other type makes this cast throw
				// ClassCastException.
				String path = (String) msg.obj;
				Log.i("ReceiverLog", "file's path is  "+path);
				// Decodes with the sample size chosen by getimage; the bitmap is null if the file
				// cannot be decoded.
				mBm = getimage(path);
				
				ivReceiver.setImageBitmap(mBm);
				pb.setVisibility(View.INVISIBLE);
				
				
				break;

			default:
				break;
			}
		}
	};
	
	
	
	/**
	 * Seek bar position from the previous onProgressChanged call; the change since then, in lines,
	 * sets how far the usage text scrolls.
	 */
	private int preProgress;
	
	/**
	 * 初始化控件
	 */
	private void findViewByIds() {
		ivReceiver = (ImageView) findViewById(R.id.ivReceiver);
		ivQvcode = (ImageView) findViewById(R.id.ivQvcode);
		pb = (ProgressBar) findViewById(R.id.pb);
		iv_load = (ImageView) findViewById(R.id.iv_load);
		
		rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
		
		rlParent = (RelativeLayout) findViewById(R.id.rlParent);
		
		ivVersionInfo = (ImageButton) findViewById(R.id.ivVersionInfo);
		ivUseInfo = (ImageButton) findViewById(R.id.ivUseInfo);
		ivExit = (ImageButton) findViewById(R.id.ivExit);
		rlVersionInfo = (RelativeLayout) findViewById(R.id.rlVersionInfo);
		rlUseInfo = (RelativeLayout) findViewById(R.id.rlUseInfo);
		tvUseInfo = (TextView) findViewById(R.id.tvUseInfo);
		tvVersionInfo = (TextView) findViewById(R.id.tvVersionInfo);
		llMenu = (LinearLayout) findViewById(R.id.llMenu);
		vsb = (VerticalSeekBar) findViewById(R.id.vsb);
	}
	
	private void initViewValue() {
		// The asset text fills the usage panel; a failed read leaves it empty, since
		// getFromAsserts then returns an empty string.
		String str = getFromAsserts("user_protocol.txt");
		tvUseInfo.setText(str);
		try {
			// Flag 0 asks for no extra package details; only versionName is shown.
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			String versionName = packageInfo.versionName;
			tvVersionInfo.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	//子控件监听器设置
	private void initListener() {
		ivVersionInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 // Focus on the version button shows the code image and version panel and hides
				 // the usage panel; losing focus hides the code image and version panel again.
				 if(hasFocus){
					 ivQvcode.setVisibility(View.VISIBLE);
					 rlVersionInfo.setVisibility(View.VISIBLE);
					 rlUseInfo.setVisibility(View.GONE);
				 }else{
					 ivQvcode.setVisibility(View.INVISIBLE);
					 rlVersionInfo.setVisibility(View.GONE);
				 }
			}
		});
		
		ivUseInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 if(hasFocus){
					 ivQvcode.setVisibility(View.INVISIBLE);
					 rlUseInfo.setVisibility(View.VISIBLE);
					 rlVersionInfo.setVisibility(View.GONE);
					// Posted so the count is read after the text is laid out, since a TextView
					// without a layout reports 0 lines. The bar's range is one step per line.
					tvUseInfo.post(new Runnable() {
						
						@Override
						public void run() {
							 System.out.println("----vsb.setMax(tvUseInfo.getLineCount()):" + tvUseInfo.getLineCount());
							 vsb.setMax(tvUseInfo.getLineCount());
						}
					});
				 	vsb.setProgress(0);
				 }
			}
		});
		
		ivExit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 if(hasFocus){
					 // Focusing Exit closes whichever info panel is open; a click then ends the
					 // activity.
					 rlUseInfo.setVisibility(View.GONE);
					 rlVersionInfo.setVisibility(View.GONE);
				 }
			}
		});
		
		ivExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 finish();
			}
		});
	
		vsb.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(VerticalSeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				// Scrolls by the change in lines times the line height: moving from 2 to 6 scrolls
				// down 4 lines, and then back to 0 scrolls up 6.
				tvUseInfo.scrollBy(0, (progress - preProgress) * tvUseInfo.getLineHeight());
				preProgress = progress;
			}
		});
		
		vsb.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isFocus = false;
				// Any key but DPAD_RIGHT makes the three menu buttons unfocusable so focus stays
				// on the bar; UP and DOWN move it by 2 lines. Returning false leaves the key to
				// default handling.
				if(keyCode != KeyEvent.KEYCODE_DPAD_RIGHT){
					ivUseInfo.setFocusable(false);
					ivExit.setFocusable(false);
					ivVersionInfo.setFocusable(false);
					if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
						vsb.setProgress(vsb.getProgress() - 2);
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
						vsb.setProgress(vsb.getProgress() + 2);
					}
				}else{
					// DPAD_RIGHT hands focus back to the use-info button and consumes the key.
					// preProgress is zeroed before the bar, so the reset itself produces no
					// scroll.
					ivUseInfo.setFocusable(true);
					ivExit.setFocusable(true);
					ivVersionInfo.setFocusable(true);
					ivUseInfo.requestFocus();
					isFocus = true;
					preProgress = 0;
					vsb.setProgress(0);
				}
				return isFocus;
			}
		});
		
	}
	
	/**
	 * 图片保存在本地
	 */
	public static File savePhotoToSDCard(Bitmap photoBitmap, String path,
			String photoName) {
		// A directory that still can't be created makes the FileOutputStream below throw
		// FileNotFoundException, which deletes photoFile and returns null.
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File photoFile = new File(path, photoName);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(photoFile);
			// Returns the file only when the bitmap is non-null and compress reports success;
			// otherwise control falls through to return null. PNG is lossless, so the quality 100
			// has no effect.
			if (photoBitmap != null && photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
					fileOutputStream)) {
				fileOutputStream.flush();
				return photoFile;
			}
		} catch (FileNotFoundException e) {
			photoFile.delete();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			photoFile.delete();
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early returns, so an opened stream is always
			// closed.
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
	
	/**
	 * 读取assets 写的文件
	 */
	private String getFromAsserts(String fileName) {
		String result = "";
		try {
			// The buffer is sized from available() and filled by one read, then decoded as UTF-8;
			// any exception leaves result as the empty string.
			InputStream in = getResources().getAssets().open(fileName);
			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据写入到字节数组中
			in.read(buffer);
			in.close();
			result = EncodingUtils.getString(buffer, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 显示菜单栏
	 */
	private void showMenu(){
		isShowMenu = true;
		llMenu.setVisibility(View.VISIBLE);
		// Requesting focus on the version button fires its focus listener, which shows the version
		// panel and code image.
		ivVersionInfo.requestFocus();
	}
	
	private void hideMenu(){
		isShowMenu = false;
		llMenu.setVisibility(View.GONE);
		// Both info panels are hidden too, since either can be visible while the menu is open.
		rlUseInfo.setVisibility(View.GONE);
		rlVersionInfo.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;
		// F12 shows a toast each time; if the menu is already open it returns false without
		// passing the key to super, otherwise it opens the menu and falls through to super.
		if(keyCode == KeyEvent.KEYCODE_F12){
			Toast.makeText(context, "再按一次返回退出程序", Toast.LENGTH_SHORT).show();
			if(isShowMenu){
				return isKeyDown;
			}
			showMenu();
		}else if(keyCode == KeyEvent.KEYCODE_BACK && isShowMenu){
			hideMenu();
			return isKeyDown;
		}
		isKeyDown = super.onKeyDown(keyCode, event);
		return isKeyDown;
	}
	
	
	private Bitmap getimage(String srcPath) {  
        BitmapFactory.Options newOpts = new BitmapFactory.Options();  
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了  
        newOpts.inJustDecodeBounds = true;  
        // With inJustDecodeBounds true, decodeFile fills only outWidth and outHeight. A file that
        // can't be decoded leaves them at -1, so be stays 1 and the second decode returns null
        // too.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath,newOpts);//此时返回bm为空  
          
        newOpts.inJustDecodeBounds = false;  
        int w = newOpts.outWidth;  
        int h = newOpts.outHeight;  
        Log.i("ReceiverLog", "w:" + w + "  h: " + h);
        
        float hh = 1920f;
        float ww = 1920f;
        int be = 1;//be=1表示不缩放  
        // The sample size is the integer quotient of the longer side by 1920. For example,
        // 4000x3000 gives 2, while 3000 high gives 1. Square images scale by their width.
        if (w >= h && w > ww) {//如果宽度大的话根据宽度固定大小缩放  
            be = (int) (newOpts.outWidth / ww);  
        } else if (w < h && h > hh) {//如果高度高的话根据宽高度定大小缩放  
            be = (int) (newOpts.outHeight / hh);  
        }  
        Log.i("ReceiverLog", "be:"+be);
        if (be <= 0)  
            be = 1;  
        // The decoder rounds inSampleSize down to a power of two, so 7000 wide gives be 3 but
        // decodes at half size, 3500 wide.
        newOpts.inSampleSize = be;//设置比例后再读入  
        bitmap = BitmapFactory.decodeFile(srcPath,newOpts);  
        return bitmap;    
    }  
	
}
