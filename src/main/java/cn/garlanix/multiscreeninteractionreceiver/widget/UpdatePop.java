/*
 * Shows a full-screen prompt offering an update and, on confirm, starts a DownloadThread that
 * reports back through the handler. The handler opens a progress popup, updates it, and on
 * completion dismisses it and hands the file to installAPK. installAPK only launches the system
 * package installer when the downloaded archive's signatures equal the running app's. The progress
 * bar and text fields are set by showDownloadWait and read by changeProgress, so changeProgress
 * needs showDownloadWait to have run first.
 */
package cn.garlanix.multiscreeninteractionreceiver.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.garlanix.multiscreeninteractionreceiver.AppConstantS;
import cn.garlanix.multiscreeninteractionreceiver.R;
import cn.garlanix.multiscreeninteractionreceiver.util.DownloadThread;

import java.io.File;
import java.util.Arrays;

public class UpdatePop {
	private PopupWindow mPopupWindow;
	private PopupWindow mDownloadPopupWindow;

	private Activity act;

	public UpdatePop(Activity act) {
		this.act = act;
	}

	public void showUpdateTipsPop() {
		View view = LayoutInflater.from(act).inflate(
				R.layout.dialog_update_layout, null);

		mPopupWindow = new PopupWindow(view, AppConstantS.ScreenWidth,
				AppConstantS.ScreenHeight);

		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

		mPopupWindow.setFocusable(true);

		mPopupWindow.showAtLocation(act.getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);

		TextView tvUpdateTips = (TextView) view
				.findViewById(R.id.tvUpdateTips);
		Button btnCancel = (Button) view
				.findViewById(R.id.btnCancel);
		Button btnConfirm = (Button) view
				.findViewById(R.id.btnConfirm);
		String updateTips = "发现新版本" + AppConstantS.versionName
				+ "\n需要立即更新吗？";

		CharSequence tipsText = applyKerning(updateTips, 0.8F, 0,
				updateTips.length());

		tvUpdateTips.setText(tipsText);

		// Confirm takes focus first, so a key press without moving focus starts the download.
		btnConfirm.requestFocus();

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				mPopupWindow.dismiss();
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The archive is written into the app's external cache directory, and progress
				// messages are posted to the handler below.
				downloadThread = new DownloadThread(AppConstantS.apkUrl,
						act.getExternalCacheDir() + "/image_phone.apk",
						handler, 2001);
				downloadThread.start();

				// The prompt closes right after the thread starts, while the download continues in
				// the background.
				mPopupWindow.dismiss();
			}
		});
	}

	private DownloadThread downloadThread;
	private ProgressBar pcDownload;
	private TextView tvProgress;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs UpdatePop, so the
	 * popup and view updates below run on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9000:
				System.out.println("下载开始。。。。");
				// arg1 and arg2 carry the current and total amounts, as in the progress case.
				showDownloadWait(msg.arg1, msg.arg2);
				break;
			case 9001:
				int current = msg.arg1;
				int total = msg.arg2;
				changeProgress(current, total);
				System.out.println("下载中。。。。current：" + current + "total:"
						+ total);
				break;
			case 9002:
				System.out.println("下载完成。。。。");

				if (mDownloadPopupWindow != null)
					mDownloadPopupWindow.dismiss();

				// The message object is expected to hold the downloaded file path, which is
				// converted with toString.
				String apkPath = msg.obj.toString();
				Log.i("aaron", "apkPath: " + apkPath);
				installAPK(apkPath, act);
				break;
			case 9004:
				mDownloadPopupWindow.dismiss();
				Toast.makeText(act, "已经取消更新", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	public boolean installAPK(String path, Context context) {
		Log.i("aaron", "installAPK: " + path);
		File file = new File(path);
		boolean result = false;
		// A missing, unreadable or differently signed archive returns false without starting the
		// installer.
		if (!hasAppSignature(path, context)) {
			Log.i("aaron", "installAPK: signature mismatch " + path);
			return result;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			// Any exception from startActivity is logged and leaves the result false.
			context.startActivity(intent);
			result = true;
		} catch (Exception e) {
			Log.i("aaron", e.getMessage());
		}

		return result;
	}

	private static boolean hasAppSignature(String path, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path,
					PackageManager.GET_SIGNATURES);
			// An archive the package manager cannot parse, or one with no signatures, is rejected
			// here.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element in order, so the sets
			// must match in both count and order.
			return installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void showDownloadWait(int current, int total) {
		View view = LayoutInflater.from(act).inflate(
				R.layout.download_wait_layout, null);

		int ScreenWidth = AppConstantS.ScreenWidth;
		int ScreenHeight = AppConstantS.ScreenHeight;

		mDownloadPopupWindow = new PopupWindow(view, ScreenWidth, ScreenHeight);

		mDownloadPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mDownloadPopupWindow.setFocusable(true);
		mDownloadPopupWindow.showAtLocation(act.getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);
		mDownloadPopupWindow.setOutsideTouchable(false);

		pcDownload = (ProgressBar) view
				.findViewById(R.id.pcDownload);
		tvProgress = (TextView) view
				.findViewById(R.id.tvProgress);

		pcDownload.setProgress(current);
		pcDownload.setMax(total);
		// Worked example: current 512 of total 2048 gives 25.0, shown as "25%" after truncation to
		// int.
		float per = (float) current / (float) total * 100;
		tvProgress.setText(String.valueOf((int) per) + "%");
	}

	/**
	 * 修改进度
	 * 
	 * @param current
	 */
	public void changeProgress(int current, int total) {
		pcDownload.setProgress(current);
		float per = (float) current / (float) total * 100;
		tvProgress.setText(String.valueOf((int) per) + "%");

		// Once the count reaches the total, the update prompt is also dismissed if it was ever
		// created.
		if (current >= total && mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * Inserts a non-breaking space after each character in the range and scales each space
	 * horizontally by the given factor. For example, "ab" with start 0 and end 2 becomes "a",
	 * space, "b", space. Text shorter than two characters is returned unchanged, wrapped as a
	 * Spannable if needed. A SpannableStringBuilder passed in is modified in place.
	 */
	public static Spannable applyKerning(CharSequence text,
			float kerningPemPixel, int start, int end) {
		SpannableStringBuilder builder = null;

		if (text == null)
			return null;

		int length = text.length();

		if (length < 2) {
			if (text instanceof Spannable)
				return (Spannable) text;
			else
				return new SpannableString(text);
		}

		if (text instanceof SpannableStringBuilder)
			builder = (SpannableStringBuilder) text;
		else
			builder = new SpannableStringBuilder(text);

		// The loop walks backward from end, so each insertion only shifts text to its right and
		// lower indices stay valid.
		for (int i = end; i > start; i--) {
			builder.insert(i, "\u00A0");
			builder.setSpan(new ScaleXSpan(kerningPemPixel), i, i + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return builder;
	}

}
