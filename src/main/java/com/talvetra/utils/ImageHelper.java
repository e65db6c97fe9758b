/*
 * Collects static bitmap helpers for an Android app: fetching images over HTTP (full decode or
 * bounds only), trimming black bands from the top and bottom, pixel filters, scaling and cropping,
 * encoding to JPEG or PNG bytes or files, and a small size cache in SharedPreferences. The only
 * shared state is the blackRange threshold used by the band detector and the preferences file
 * named by IMAGE_MAP_PREF_NAME, which recordImageSize, searchImageRecord and clearImageRecord all
 * open. scaleMethod computes a clamped ratio through setScaleRatio and hands the target size to
 * scaleToBitmap. The one-argument-size clipBitmap centers its window before delegating to the form
 * that takes x and y.
 */
package com.talvetra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelper {

	/**
	 * Name of the preferences file that holds the width,height records; it is not final, so
	 * changing it at run time makes later calls read and write a different file.
	 */
	public static String IMAGE_MAP_PREF_NAME = "img_map_pref";

	/**
	 * Returns the decoded bitmap, or null when any step throws or BitmapFactory cannot decode the
	 * stream; the input stream is closed in finally on every path.
	 */
	public static Bitmap downloadImage(String stringUrl) {
		URL url = null;
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			// The URL first goes through NetHelper.encodeUrl, then any spaces left in its result
			// become %20 before the URL object is built.
			String imgUrl = NetHelper.encodeUrl(stringUrl);
			imgUrl = imgUrl.replaceAll(" ", "%20");
			url = new URL(imgUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36");
			urlConn.connect();

			int response = urlConn.getResponseCode();
			// Any 301 or 302 still returned is followed by hand: each pass opens a new connection
			// to the Location header, and the loop repeats until the status is something else;
			// these follow-up connections are opened without the User-agent header.
			while (response == 301 || response == 302) {
				String location = urlConn.getHeaderField("Location");

				URL redirectUrl = new URL(location);

				urlConn = (HttpURLConnection) redirectUrl.openConnection();
				urlConn.connect();
				response = urlConn.getResponseCode();
			}

			inputStream = urlConn.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			Log.e("talveTra", "Could not load Bitmap from: " + stringUrl);
		} finally {
			ImageHelper.closeStream(inputStream);
		}
		return bitmap;
	}

	/**
	 * Fetches the same way as downloadImage but without NetHelper.encodeUrl and with a shorter
	 * User-agent, and decodes only the image header: because inJustDecodeBounds is true,
	 * decodeStream fills outWidth and outHeight without allocating pixels. The options object is
	 * returned on success and null when anything throws.
	 */
	public static BitmapFactory.Options decodeImageSize(String stringUrl) {
		URL url = null;
		Bitmap bitmap = null;
		InputStream inputStream = null;
		BitmapFactory.Options bmpOpt = new BitmapFactory.Options();
		bmpOpt.inJustDecodeBounds = true;
		try {
			url = new URL(stringUrl.replaceAll(" ", "%20"));
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setRequestProperty("User-agent", "Mozilla/4.0");
			urlConn.connect();

			int response = urlConn.getResponseCode();
			while (response == 301 || response == 302) {
				String location = urlConn.getHeaderField("Location");

				URL redirectUrl = new URL(location);

				urlConn = (HttpURLConnection) redirectUrl.openConnection();
				urlConn.connect();
				response = urlConn.getResponseCode();
			}

			inputStream = urlConn.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream, null, bmpOpt);
			// decodeStream returns null in bounds-only mode, so this guard only matters if a
			// bitmap comes back anyway.
			if ((bitmap != null) && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			urlConn.disconnect();
			return bmpOpt;
		} catch (Exception e) {
			Log.e("talveTra", "Could not load Bitmap from: " + stringUrl);
		} finally {
			ImageHelper.closeStream(inputStream);
		}
		return null;
	}

	/**
	 * Closes a possibly null stream and logs, rather than rethrows, an IOException; the
	 * InputStream overload below behaves the same way.
	 */
	public static void closeStream(OutputStream input) {
		try {
			if (input != null)
				input.close();
		} catch (IOException ex) {
			Log.e("talveTra", ex.getMessage());
		}
	}

	public static void closeStream(InputStream input) {
		try {
			if (input != null)
				input.close();
		} catch (IOException ex) {
			Log.e("talveTra", ex.getMessage());
		}
	}

	/**
	 * True only when all three channels are below 20: (16,16,16) counts as black-like, (20,0,0)
	 * does not. This bound is stricter than the blackRange of 30 used by the row scan.
	 */
	public static boolean likeBlack(int color) {
		boolean ret = false;
		int rangeBlack = 20;

		if (Color.red(color) < rangeBlack && Color.green(color) < rangeBlack
				&& Color.blue(color) < rangeBlack) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Inclusive upper bound for a channel to count as black in checkIsBlack; it is package-visible
	 * and mutable, so changing it alters every later cutBlackArea call.
	 */
	static int blackRange = 30;

	/**
	 * Reads row h into a width-sized array and tests every fifth pixel (indices 0, 5, 10, ...),
	 * returning false at the first sample with any channel above blackRange; pixels between
	 * samples are never examined.
	 */
	private static boolean checkIsBlack(Bitmap bmp, int h) {

		boolean ret = true;

		int[] pixels = new int[bmp.getWidth()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, h, bmp.getWidth(), 1);
		for (int i = 0; i < pixels.length; i += 5) {
			if (Color.red(pixels[i]) > blackRange
					|| Color.green(pixels[i]) > blackRange
					|| Color.blue(pixels[i]) > blackRange) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * Crops dark bands off the top and bottom and recycles the source when the crop succeeds. Each
	 * side first jumps 10 rows at a time toward the middle while rows are black, then walks one
	 * row at a time to the boundary. If anything throws, including createBitmap rejecting a
	 * non-positive height, the source is returned unrecycled.
	 */
	public static Bitmap cutBlackArea(Bitmap bmp) {
		try {
			int blackY1 = 0;
			int blackY2 = 0;
			boolean isCheckAllImg = false;

			// Upside: step down by 10 rows while black, at most to the middle
			while (true) {
				if (checkIsBlack(bmp, blackY1)) {
					blackY1 += 10;
					if (blackY1 < bmp.getHeight() / 2) {
						continue;
					}
					// On reaching the middle, one extra check is made at exactly height/2; if that
					// row is black too, the scan stops there.
					if (!isCheckAllImg) {
						isCheckAllImg = true;
						blackY1 = bmp.getHeight() / 2;
						continue;
					}
				} else {
					// Having landed on a non-black row, step back to the nearest black row;
					// blackY1 ends on the last top band row, or -1 when row 0 is not black.
					// Example, height 100 with rows 0 to 14 black: rows 0 and 10 are black, 20 is
					// not, and the walk back stops at 14.
					while (--blackY1 >= 0 && !checkIsBlack(bmp, blackY1)) {
					}
				}
				break;
			}

			// Bottom: step up by 10 rows while black, at most to the middle
			isCheckAllImg = false;
			blackY2 = bmp.getHeight() - 1;
			while (true) {
				if (!checkIsBlack(bmp, blackY2)) {
					// Walk down to the first black row below the content; when the last row is not
					// black this ends at bmp.getHeight(). With rows 90 to 99 black in a height-100
					// image, 99 is black, 89 is not, and the walk stops at 90.
					do {
						blackY2++;
					} while (blackY2 <= bmp.getHeight() - 1 && !checkIsBlack(bmp, blackY2));
				} else {
					blackY2 -= 10;
					if (blackY2 > bmp.getHeight() / 2) {
						continue;
					}
					if (!isCheckAllImg) {
						isCheckAllImg = true;
						blackY2 = bmp.getHeight() / 2;
						continue;
					}
				}
				break;
			}

			// The height simplifies to blackY2 - blackY1 - 2, starting at row blackY1+1; for the
			// two examples above that is 90 - 14 - 2 = 74 rows starting at row 15.
			Bitmap bmpNew = Bitmap.createBitmap(bmp, 0, blackY1+1, bmp
					.getWidth(), bmp.getHeight()- (blackY1+1) -( bmp.getHeight() -(blackY2-1)));
			try {
				bmp.recycle();
			} catch (Exception ex) {
			}
			return bmpNew;

		} catch (Exception ex) {
			return bmp;
		}
	}

	/**
	 * Accepts only sizes with both sides in 100 to 1280 and a width/height ratio from 0.5 to 3
	 * inclusive; 1200x300 has ratio 4 and is rejected, while 600x400 (1.5) passes.
	 */
	public static boolean isImageValid(int width, int height) {
		boolean ret = false;
		if (width < 100 || height < 100 || width > 1280 || height > 1280) {
			return false;
		}
		float rat = (float) width / (float) height;

		if (rat > 3 || rat < 0.5) {
			return false;
		}

		ret = true;
		return ret;
	}

	/**
	 * Builds a new bitmap of the same size and config, keeping alpha and replacing each RGB
	 * channel c with 255 - c. It works through getPixel and setPixel, so cost grows with width
	 * times height, and the source is left unchanged.
	 */
	public static Bitmap invert(Bitmap src) {
		// create output bitmap
		Bitmap bmOut = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				src.getConfig());
		// color components
		int A, R, G, B;

		int pixelColor;
		// get image size
		int height = src.getHeight();
		int width = src.getWidth();

		// scan through every pixel
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixelColor = src.getPixel(x, y);
				A = Color.alpha(pixelColor);
				R = 255 - Color.red(pixelColor);
				G = 255 - Color.green(pixelColor);
				B = 255 - Color.blue(pixelColor);
				bmOut.setPixel(x, y, Color.argb(A, R, G, B));
			}
		}
		return bmOut;
	}

	/**
	 * Draws the source onto a new ARGB_8888 bitmap through a colour matrix with saturation 0,
	 * which removes colour while keeping brightness; a null source gives null.
	 */
	public static Bitmap convertToGrayscale(Bitmap bmpOriginal) {
		Bitmap bmpGrayscale = null;
		if (bmpOriginal == null) {
			return bmpGrayscale;
		}

		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);

		return bmpGrayscale;
	}

	/**
	 * Encodes as JPEG at quality 100; returns null for a null bitmap and also when closing the
	 * byte stream throws.
	 */
	public static byte[] convertToByte(Bitmap bitmap){
		byte[] returnByte = null;
		if (bitmap == null) {
			return returnByte;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return returnByte;
		}
		return byteArray;
	}
	
	/**
	 * Matches one side to the target and scales both sides by that ratio, keeping aspect. bmP is
	 * height over width: with isLargerFit a tall image matches targetHeight and a wide or square
	 * one matches targetWidth, and without it the choice is swapped. Example: 400x800 with target
	 * 200x200 and isLargerFit gives 200/800 = 0.25, raised to 0.5 by setScaleRatio, so the result
	 * is 200x400.
	 */
	public static Bitmap scaleMethod(Bitmap bm, int targetWidth, int targetHeight, boolean isLargerFit) {
		if (bm == null) {
			return null;
		}
		float scaleRatio = 1;
		Bitmap bitmap = null;
		
		int bmW = bm.getWidth();
		int bmH = bm.getHeight();
		float bmP = (float)(bmH / (bmW * 1.0));

		if(isLargerFit)
		{
			if (bmP > 1){
				scaleRatio = (float)(targetHeight / (bmH * 1.0));
				scaleRatio = setScaleRatio(scaleRatio);
			}else{
				scaleRatio = (float)(targetWidth / (bmW * 1.0));
				scaleRatio = setScaleRatio(scaleRatio);
			}
		}else{
			if (bmP < 1)
			{
				scaleRatio = (float)(targetHeight / (bmH * 1.0));
				scaleRatio = setScaleRatio(scaleRatio);
			}else{
				scaleRatio = (float)(targetWidth / (bmW * 1.0));
				scaleRatio = setScaleRatio(scaleRatio);
			}
		}

		bitmap = scaleToBitmap(bm, (int)(bm.getWidth() * scaleRatio),(int)(bm.getHeight() * scaleRatio), true);

		return bitmap;
	
	}
	
	/**
	 * Clamps a ratio: above 5.5 becomes 5.5, below 0.2 becomes 0.2, and from 0.2 up to 0.5 becomes
	 * 0.5; anything else is kept. So 0.1 gives 0.2, 0.3 gives 0.5 and 2.0 stays 2.0.
	 */
	private static float setScaleRatio(float scaleRatio){
		float r = 1.0f;
		if (scaleRatio > 5.5f){
			r = 5.5f;			
		}else if (scaleRatio < 0.2f){
			r = 0.2f;		
		}else if (scaleRatio < 0.5f){
			r = 0.5f;			
		}else{
			r = scaleRatio;
		}
		return r;
	}

	/**
	 * Returns null for a null or recycled bitmap and the input itself for a zero-size one. With
	 * expand, the width ratio is applied to both axes. Without it, the smaller of the two ratios
	 * is used so the result fits inside the requested box. Non-positive ratios become 1, and on
	 * OutOfMemoryError the unscaled input is returned.
	 */
	public static Bitmap scaleToBitmap(Bitmap bitmap, int newBitmapWidth, int newBitmapHeight, boolean expand) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		if (bitmapWidth <= 0 || bitmapHeight <= 0) {
			return bitmap;
		}

		if (expand) {
			float scaleWidth = ((float) newBitmapWidth) / bitmapWidth;
			if (scaleWidth <= 0) {
				scaleWidth = 1;
			}
			float scaleHeight = ((float) newBitmapHeight) / bitmapHeight;
			try {
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleWidth);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			} catch (OutOfMemoryError e) {
				System.gc();
				e.printStackTrace();
			}
			return bitmap;
		}

		float scaleWidth = ((float) newBitmapWidth) / bitmapWidth;
		if (scaleWidth <= 0) {
			scaleWidth = 1;
		}
		float scaleHeight = ((float) newBitmapHeight) / bitmapHeight;
		if (scaleHeight <= 0) {
			scaleHeight = 1;
		}
		float scaleValue = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
		try {
			Matrix matrix = new Matrix();
			matrix.postScale(scaleValue, scaleValue);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			System.gc();
			e.printStackTrace();
		} catch (Exception e) {
			System.gc();
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Centers the crop window: on a 300x200 bitmap, a 100x100 clip starts at x = 150 - 50 = 100
	 * and y = 100 - 50 = 50. The bitmap must not be null, because its size is read before the
	 * other overload's null check.
	 */
	public static Bitmap clipBitmap(Bitmap bitmap, int newBitmapWidth, int newBitmapHeight) {
		int bitmapWidth = bitmap.getWidth() / 2 - newBitmapWidth / 2;
		int bitmapHeight = bitmap.getHeight() / 2 - newBitmapHeight / 2;
		return clipBitmap(bitmap, newBitmapWidth, newBitmapHeight, bitmapWidth, bitmapHeight);
	}

	/**
	 * Shrinks the requested size to the bitmap's own and returns the bitmap unchanged if a side is
	 * then zero or negative. It then slides x and y so the window lies inside the image. On
	 * OutOfMemoryError the uncropped bitmap is returned; on other exceptions, null.
	 */
	public static Bitmap clipBitmap(Bitmap bitmap, int newBitmapWidth, int newBitmapHeight, int x, int y) {
		if (bitmap == null) {
			return null;
		}
		if (newBitmapWidth > bitmap.getWidth()) {
			newBitmapWidth = bitmap.getWidth();
		}
		if (newBitmapHeight > bitmap.getHeight()) {
			newBitmapHeight = bitmap.getHeight();
		}
		if (newBitmapWidth <= 0 || newBitmapHeight <= 0) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		matrix.setScale(1, 1);
		if (x + newBitmapWidth > bitmap.getWidth()) {
			x = bitmap.getWidth() - newBitmapWidth;
		}
		if (x < 0) {
			x = 0;
		}
		if (y + newBitmapHeight > bitmap.getHeight()) {
			y = bitmap.getHeight() - newBitmapHeight;
		}
		if (y < 0) {
			y = 0;
		}
		try {
			bitmap = Bitmap.createBitmap(bitmap, x, y, newBitmapWidth, newBitmapHeight, matrix, true);
		} catch (OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		} catch (Exception e) {
			System.gc();
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Writes JPEG at quality 90 to the given path; returns true whenever no exception is thrown,
	 * and closes the file stream in either case.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String strFile) {
		boolean isSave = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(strFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			isSave = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSave;
	}

	/**
	 * PNG is lossless, so the quality value 70 has no effect on the output.
	 */
	public static byte[] bitmapToBinary(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);
		byte[] bArray = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bArray;
	}
	
	/**
	 * Stores "width,height" (for example "640,480") under the key ConvertToMD5 returns for the
	 * url; commit writes synchronously before returning.
	 */
	public static void recordImageSize(Context context, String url, int width, int height){
		String _url = MD5Utils.ConvertToMD5(url);
		String ptStr = "" + width + "," + height;
		SharedPreferences settings = context.getSharedPreferences(IMAGE_MAP_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(_url, ptStr);
		editor.commit();
	}
	
	/**
	 * Returns the stored size as a Point, or null when no record exists for this url; it splits on
	 * the comma that recordImageSize writes.
	 */
	public static Point searchImageRecord(Context context, String url){
		Point pt = null;
		String _url = MD5Utils.ConvertToMD5(url);
		SharedPreferences settings = context.getSharedPreferences(IMAGE_MAP_PREF_NAME, Context.MODE_PRIVATE);
		String ptStr = settings.getString(_url, null);
		if (ptStr != null){
			String[] token = ptStr.split(",");
			int w = Integer.valueOf(token[0]);
			int h = Integer.valueOf(token[1]);
			pt = new Point(w, h);
		}
		return pt;
	}
	
	/**
	 * Removes every record from the image-size preferences file, not just one url.
	 */
	public static void clearImageRecord(Context context){
		SharedPreferences settings = context.getSharedPreferences(IMAGE_MAP_PREF_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
}
