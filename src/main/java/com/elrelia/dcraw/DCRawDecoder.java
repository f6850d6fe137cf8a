/*
 * Wraps a native raw-photo decoder whose results sit in static native state: a decode call fills
 * that state, argument-free getters read it, and releaseMemory is called once the results are
 * read. Public decode methods hold the shared lock around each such sequence, so threads do not
 * read another decode's results. Routes include a TIFF written to disk, an embedded JPEG preview
 * turned into a scaled and rotated Bitmap, a simple preview copied into an ARGB_8888 Bitmap, and
 * 16-bit pixels that the converters repack.
 */
package com.elrelia.dcraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DCRawDecoder {
	
	private static Lock lock = new ReentrantLock();

	static {
		System.loadLibrary("DCRaw");
	}	
	
	private native static byte[] getJpgBytes();
	
	private native static int decodeTiff(String src, String tiff, boolean detailedLog, int n, int quality); 
	
	private native static void releaseMemory(); 
	
	private native static int decodeBoundsNative(String src);
	
	private native static int decodeSimplePreview(String fileName, boolean detailedLog, int quality);
	
	/**
	 * Pixels come as groups of four 16-bit values, and the converters below read elements 0, 3 and
	 * 2 of each group.
	 */
	private native static short[] getPixels16();
	

	private native static int decodeThumb(String fileName);
	
	private native static int[] getPixels8();
	
	private native static void writeToBitmap(Bitmap bitmap);
	
	public native static int getBitmapWidth();
	
	public native static int getBitmapHeight();
	
	public native static int getWidth();
	
	public native static int getHeight();
	
	public native static int getOrientation();
	
	public native static float[] getRgbCam();

	public native static float[] getWBMultiplier();
	
	public native static float[] getDaylightMultiplier();
	
	public native static double[] getCamRgb();
	
	public native static void setCacheFile(String path);
	
	/**
	 * Element 0 goes to bits 32–47, element 3 to bits 16–31 and element 2 to bits 0–15, and
	 * element 1 is dropped. A group {1, 9, 3, 2} becomes 0x0000_0001_0002_0003. The 0xFFFF masks
	 * keep values above 32767 from turning negative.
	 */
	public static long[] getPixelsLong() {
		short[] pixels16 = getPixels16();
		long [] pixelsLong = new long[pixels16.length / 4]; 
		for(int i = 0, j = 0; i < pixels16.length && j < pixelsLong.length; i+=4, j++) {
			pixelsLong[j] = ((pixels16[i] & 0xFFFFl) << 32) + ((pixels16[i + 3] & 0xFFFFl) << 16) + (pixels16[i + 2] & 0xFFFF);
		}
		return pixelsLong;
	}
	
	/**
	 * Halves both dimensions after each OutOfMemoryError, so a 6000 by 4000 preview that fails is
	 * retried at 3000 by 2000. freeMemory, if given, runs before every attempt. Null comes back
	 * when the native size is not positive.
	 */
	private static Bitmap getRawBitmap(Runnable freeMemory) {
		int width = DCRawDecoder.getBitmapWidth();
		int height = DCRawDecoder.getBitmapHeight();
		
		if(width <= 0 || height <= 0) {
			return null;
		}
 		
		Bitmap bitmap;
		int n = 1;

		while(true) {
			try {
				Log.d("raw decoder", "creating bitmap in heap");
				if(freeMemory != null) {
					Log.d("rawdecoder", "calling free memory");
					freeMemory.run();
				}
				bitmap = Bitmap.createBitmap(width / n, height / n, Bitmap.Config.ARGB_8888);
				// This call is inside the try, so an OutOfMemoryError while copying also leads to
				// a smaller retry.
				writeToBitmap(bitmap);
				break;
			} catch (OutOfMemoryError ooem) {
				n *= 2;
				Log.d("raw decoder", "size scaled down factor " + n);
			}
		}
		return bitmap;
	}
	
	
	public static int[] getPixelsInt() {
		short[] pixels16 = getPixels16();
		int[] pixels = new int [pixels16.length];
		for(int i = 0; i < pixels16.length; i+=4) {
			pixels[i + 1] = pixels16[i] & 0xFFFF;
			pixels[i + 2] = pixels16[i + 3] & 0xFFFF;
			pixels[i + 3] = pixels16[i + 2] & 0xFFFF;
		}
		return pixels;
	}
	
	/**
	 * Scales by 1/65535, so 0xFFFF maps to 1.0. The output holds three floats per pixel of
	 * getWidth() by getHeight(), and the loop stops at whichever array ends first.
	 */
	public static float [] getPixelsFloat() {
		short[] pixels16 = getPixels16();
		float [] pixelsf = new float [getWidth() * getHeight() * 3];
		for(int i = 0, j = 0; i < pixels16.length && j < pixelsf.length; i+=4, j+=3) {
			pixelsf[j] = (pixels16[i] & 0xFFFF) / (float)0xFFFF;
			pixelsf[j + 1] = (pixels16[i + 3] & 0xFFFF) / (float)0xFFFF;
			pixelsf[j + 2] = (pixels16[i + 2] & 0xFFFF) / (float)0xFFFF;
		}

		
		return pixelsf;
	}

	/**
	 * Success needs both a zero native status and the TIFF file existing afterwards.
	 */
	public static boolean decode(String source, String tiff, boolean detailedLog, int n, int quality) {
		lock.lock();	
		int error = decodeTiff(source, tiff, detailedLog, n, quality);
		lock.unlock();
		if(error != 0) {
			return false;
		}
		return new File(tiff).exists();
	}
	
	public static Bitmap getJpgBitmap(String fileName, int threshold) {
		// Held through the thumbnail decode, the orientation read and the byte copy, and released
		// on every path before the slower BitmapFactory work.
		lock.lock();

		byte[] data = null;
		Log.d("jpg", "decodeThumb()");
		if(decodeThumb(fileName) == 0) {
			int orientation = getOrientation();
			try {
				Log.d("jpg", "getJpgBytes()");
				data = DCRawDecoder.getJpgBytes();
				Log.d("jpg", "data is ready");
				if(data == null) {
					lock.unlock();
					return null;
				}
			} catch (Throwable err) {
				releaseMemory();
				lock.unlock();
				return null;
			}
			releaseMemory();
			lock.unlock();
			
			// Finds the first sample size n whose bounds drop under threshold pixels, then decodes
			// with the size before it. For a 4000 by 3000 preview and a threshold of 4,000,000,
			// n=2 gives 3,000,000, so previous=1 decodes at full size. Unreadable bytes report -1
			// by -1, a size of 1, so null follows at once.
			for(int n = 1, previous = 1; true; previous = n++) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inSampleSize = n;
				
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				int size = opts.outHeight * opts.outWidth; 
				
				if(size < threshold) {
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = previous;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
					if(bitmap == null) {
						return null;
					}
					return rotateBitmap(bitmap, orientation);
				}
			}
		}
		
		lock.unlock();
		return null;
	}
	
	
	/**
	 * Orientation 3 turns 180 degrees, 6 turns 90 and 5 turns -90. Code 0 returns the same bitmap,
	 * and any other code yields an unrotated copy.
	 */
	private static synchronized Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		if(bitmap == null)
			return null;
		if(orientation == 0)
			return bitmap;
		
		Matrix mat = new Matrix();
		 if(orientation == 3){
			 mat.postRotate(180);
		 }
		 if(orientation==5){
			 mat.postRotate(-90);
		 }
		 if(orientation==6){
			mat.postRotate(90);
		 }

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);
	}

	public static Bitmap decode(Context context, String source, boolean detailedLog, int threshold, Runnable freeMemory) {
		lock.lock();
		try {
			File cacheFile = new File(context.getExternalCacheDir().getAbsolutePath(), "rawdecoder.tmp");
			setCacheFile(cacheFile.getAbsolutePath());
			// Checked after taking the lock, which may have waited for another decode, so a
			// cancelled caller skips the native work.
			if(Thread.currentThread().isInterrupted()) {
				return null;
			}
			
			int error = decodeSimplePreview(source, detailedLog, threshold);
			
			if(error != 0) {
				return null;
			}
	
			Bitmap bitmap = getRawBitmap(freeMemory);
			releaseMemory();
			return bitmap;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Unlike the Bitmap route, this path does not call releaseMemory after reading the pixels.
	 */
	public static short[] decode16(String source, boolean detailedLog, int n) {
		lock.lock();
		int error = decodeSimplePreview(source, detailedLog, n);
		
		if(error != 0) {
			lock.unlock();
			return null;
		}
		
		short [] pixels = getPixels16();
		lock.unlock();
		return pixels; 
	}
	
	public static int decodeBounds(String source) {
		lock.lock();
		int res = decodeBoundsNative(source);
		lock.unlock();
		return res;
	}
}
