/*
 * Holds a page's bitmap and whether it came from the raw path. When exif is present and isRaw is
 * false, the bitmap is turned into a new filtered copy: orientation 3 turns 180 degrees, 6 turns
 * 90 and 8 turns -90. Any other value keeps the bitmap as given.
 */
package com.jalmefen.rawdecoderfree;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class ImageData {
	public Bitmap bitmap;
	public boolean isRaw;
	public ImageData(Bitmap bitmap, boolean isRaw, Exif exif) {
		this.bitmap = bitmap;
		this.isRaw = isRaw;
		
		if(exif != null && bitmap != null && !isRaw) {
			Matrix mat = new Matrix();
			if(exif.orientation == 3){
				mat.postRotate(180);
			}
			if(exif.orientation == 6){
				mat.postRotate(90);
			}
			if(exif.orientation == 8){
				mat.postRotate(-90);
			}
			
			if(!mat.isIdentity()) {
				this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			}
			
			Log.d("orientation", exif.orientation + "");
		}
	}
}
