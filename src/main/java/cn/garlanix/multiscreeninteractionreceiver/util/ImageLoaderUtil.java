/*
 * Shared display settings for the universal image loader. loader is its singleton, and options
 * keep decoded bitmaps in memory in RGB_565. animateFirstListener fades an image in only the first
 * time its URI finishes loading.
 */
package cn.garlanix.multiscreeninteractionreceiver.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The image loader that shows a received picture; StartApplication initialises it.
 */
public class ImageLoaderUtil {

	public static ImageLoader loader = ImageLoader.getInstance();

	/**
	 * RGB_565 takes two bytes per pixel instead of four, halving memory but dropping alpha and
	 * some colour depth.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	// 第一次显示的图片淡入
	public static ImageLoadingListener animateFirstListener = new SimpleImageLoadingListener() {
		private List<String> displayedImages = new ArrayList<String>();

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Null bitmaps are skipped and not recorded, so a later successful load still fades
			// in.
			if (loadedImage != null && !displayedImages.contains(imageUri)) {
				FadeInBitmapDisplayer.animate((ImageView) view, 500);
				displayedImages.add(imageUri);
			}
		}
	};
}
