/*
 * Turns a raw file into a JPEG. It decodes a preview Bitmap through DCRawDecoder, then writes it
 * at full quality beside the source, or under a RawDecoder folder in external storage when that
 * first write fails with an IOException.
 */
package com.elrelia.dcraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DecoderHelper {
	
	protected static final int JPG_QUALITY = 100;

	/**
	 * Drops the last extension, adds _1, _2 and so on, and returns the first name not already on
	 * disk. For /x/a.b.nef and jpg it tries /x/a.b.jpg, then /x/a.b_1.jpg. With external set, the
	 * directory becomes the RawDecoder folder.
	 */
	protected static File generateFileName(File src, String extension, boolean external) {
		String fileName = src.getAbsolutePath();
		int appendix = 0;
		if(external) {
			String master = Environment.getExternalStorageDirectory() + "/RawDecoder/";
			File root = new File(master);
			root.mkdir();
			fileName = master + src.getName();
		}
		
		while(true) {
			String [] splitByDots = fileName.split("\\.");
			String nameWithoutExtension = "";
	
			for(int i = 0; i < splitByDots.length - 1; i++) {
				if(i != 0)
					nameWithoutExtension += ".";
				nameWithoutExtension += splitByDots[i];
			}
			
			if(appendix > 0) {
				nameWithoutExtension += "_" + appendix;
			}
			
			nameWithoutExtension += ".";
			
			nameWithoutExtension += extension;
			
			File f = new File(nameWithoutExtension);
			if(!f.exists()) {
				return f;
			}
			appendix++;
		}
	}

	public static File decodeRaw(Context context, File fileName, boolean detailedLog) {
		File jpgFileName = null;
		try {
			Bitmap bitmap = DCRawDecoder.decode(context, fileName.toString(), detailedLog, 2, null);
			if(bitmap == null) {
				// Returns before a file is opened, so a failure leaves no empty JPEG behind.
				return null;
			}

			try {
				jpgFileName = generateFileName(fileName, "jpg", false);
				FileOutputStream out = new FileOutputStream(jpgFileName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, out);
				out.close();
			} catch(IOException ioex) {
				jpgFileName = generateFileName(fileName, "jpg", true);
				FileOutputStream out = new FileOutputStream(jpgFileName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, out);
				out.close();
			}
		} catch(Throwable er) {
			// Every Throwable lands here, including a failure of the external-storage write, and
			// is reported as a null result.
			er.printStackTrace();
			return null;
		}
		
		return jpgFileName;
	}
	
}
