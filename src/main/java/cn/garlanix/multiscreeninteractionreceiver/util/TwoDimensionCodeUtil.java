/*
 * Renders text as a QR code Bitmap by copying each module of ZXing's BitMatrix into an ARGB pixel
 * array.
 */
package cn.garlanix.multiscreeninteractionreceiver.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class TwoDimensionCodeUtil {

	/**
	 * 生成二维码: a black on white QR code of the given size.
	 */
	public static Bitmap Create2DCode(String text, int width, int height) throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index: for width 500, x 3 and y 2 give 1003; set modules become opaque
				// black, the others opaque white.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
