/*
 * Supplies view-pager pages that each show one image file with a line of camera details. For each
 * page, a background thread reads the metadata and tries the file's embedded JPEG preview. When
 * that preview is missing or under MIN_SIZE pixels, the thread decodes a raw preview instead and
 * adds a watermark. If that fails too, it decodes the file as an ordinary image subsampled near
 * MAX_IMAGE_SIZE. Finished bitmaps pass through keep and are then posted to the UI thread, where
 * the loading view hides and onUpdate runs.
 */
package com.jalmefen.rawdecoderfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelia.dcraw.DCRawDecoder;

import java.io.File;

/**
 * Each page decodes its file on its own thread. Results are kept in data by position, and only
 * while the page that started the decode is still shown at that position.
 */
public class ImageAdapter extends PagerAdapter {
	/**
	 * Pixel-count threshold passed to getJpgBitmap and also used by the ordinary-image sampling
	 * loop.
	 */
	private static final int MAX_IMAGE_SIZE = 4000000;
	/**
	 * Embedded previews under this many pixels are replaced by a raw decode.
	 */
	private static final int MIN_SIZE = 1000000;
	private final File[] files;
	private final ImageData[] data;
	/**
	 * Holds the page view currently shown at each position, or null once it is destroyed. keep
	 * compares against it, under the lock on data, to spot stale decodes.
	 */
	private final View[] views;
	private final Context context;
	private final Runnable onUpdate;

	public ImageAdapter(Context context, File[] files, Runnable onUpdate) {
		this.context = context;
		this.files = files;
		this.data = new ImageData[files.length];
		this.views = new View[files.length];
		this.onUpdate = onUpdate;
	}
	
	@Override
	public int getCount() {
		return files.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.view, null);
		// Set before the thread starts, so the check in keep finds this view.
		views[position] = view;
		
		final View loading = view.findViewById(R.id.loading);
		final TouchImageView imageView = (TouchImageView)view.findViewById(R.id.preview);
		final TextView exifView = (TextView)view.findViewById(R.id.exif);
		
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setMaxZoom(5);
		loading.setVisibility(View.VISIBLE);
		container.addView(view);

		new Thread() {
			public void run() {
				Exif exif = null;
				// A metadata failure leaves exif null, and decoding still goes ahead.
				try {
					exif = Exif.read(files[position]);
				} catch (Exception e2) {
				}
				
				try {
					Bitmap bitmap = DCRawDecoder.getJpgBitmap(files[position].getAbsolutePath(), MAX_IMAGE_SIZE);
					
					if(bitmap == null || bitmap.getWidth() * bitmap.getHeight() < MIN_SIZE) {
						bitmap = DCRawDecoder.decode(context, files[position].getAbsolutePath(), false, 0, null);
					}
					
					if(bitmap != null) {
						Log.d("decoder", "is raw true " + files[position].getName());
						bitmap = RawDecoder.addWatermark(context, bitmap);
						// isRaw is true for both the embedded preview and the raw decode, so
						// ImageData does not rotate them. A null from keep means the page was left
						// and the bitmap is already recycled.
						final Bitmap finalBitmap = keep(position, view, bitmap, true, exif);
						if(finalBitmap == null) {
							return;
						}
						imageView.post(new Runnable() {
							public void run() {
								loading.setVisibility(View.GONE);
								Log.d("setImageBitmap", files[position].getName());
								imageView.setImageBitmap(finalBitmap);
								onUpdate.run();
							}
						});
						renderExif(files[position], exif, exifView);
					} else {
						// Jumps to the ordinary-image fallback below.
						throw new Exception();
					}
				} catch (Exception e1) {
					try {
						// Uses the same sampling search as DCRawDecoder.getJpgBitmap: it decodes
						// with the sample size just before the first one whose bounds fall under
						// MAX_IMAGE_SIZE.
						for(int n = 1, previous = 1; true; previous = n++) {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inJustDecodeBounds = true;
							opts.inSampleSize = n;
							
							BitmapFactory.decodeFile(files[position].getAbsolutePath(), opts);
							int size = opts.outHeight * opts.outWidth; 
							
							if(size < MAX_IMAGE_SIZE) {
								BitmapFactory.Options o2 = new BitmapFactory.Options();
								o2.inSampleSize = previous;
								Bitmap jpgBitmap = BitmapFactory.decodeFile(files[position].getAbsolutePath(), o2);
								if(jpgBitmap != null) {
									Log.d("bitmap", files[position].getName() + " is jpg " + jpgBitmap.getWidth() + "x" + jpgBitmap.getHeight());
									final Bitmap finalBitmap = keep(position, view, jpgBitmap, false, exif);
									if(finalBitmap == null) {
										return;
									}
									imageView.post(new Runnable() {
										public void run() {
											loading.setVisibility(View.GONE);
											Log.d("setImageBitmap", files[position].getName());
											imageView.setImageBitmap(finalBitmap);
											onUpdate.run();
										}
									});
									renderExif(files[position], exif, exifView);
								} else {
									throw new Exception();
								}
								break;
							}
						}
					} catch (Throwable err) {
						// When the fallback fails, nothing is posted, so the page keeps showing
						// its loading view.
						err.printStackTrace();
					}
				}
			}
		}.start();
		
		return view;
	}
	
	/**
	 * Stores a decoded bitmap in data and returns the one to show, while view is still the page at
	 * position. A page left while decoding keeps nothing: the bitmap is recycled and null returned.
	 */
	private Bitmap keep(int position, View view, Bitmap bitmap, boolean isRaw, Exif exif) {
		synchronized(data) {
			if(views[position] != view) {
				bitmap.recycle();
				return null;
			}
			data[position] = new ImageData(bitmap, isRaw, exif);
			return data[position].bitmap;
		}
	}
	
	/**
	 * Keeps the first left and last right characters and replaces the rest with *, so ("ABCDEFGH",
	 * 2, 1, true) gives "AB*****H". With obf false, or when left + right covers the whole string,
	 * data comes back unchanged.
	 */
	private String obfuscate(String data, int left, int right, boolean obf) {
		if(!obf)
			return data;
		
		String result = "";
		int len = data.length();
		if(left + right >= len) {
			return data;
		}
		
		for(int i = 0; i < left; i++) {
			result += data.charAt(i);
		}
		
		for(int i = left; i < data.length() - right; i++) {
			result += "*";
		}
		
		for(int i = data.length() - right; i < data.length(); i++) {
			result += data.charAt(i);
		}
		
		return result;
	}
	
    /**
     * Returns null when the URL's extension has no known MIME type.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
           type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
	
	/**
	 * Builds one line of model, ISO, aperture, shutter and focal length, then a newline and the
	 * lens. trim removes the trailing space and, when no field is present, the lone newline, so
	 * the unavailable text shows instead. Text is set through post, so it runs on the UI thread
	 * even though this method is called from the decode thread.
	 */
	private void renderExif(final File file, final Exif exifData, final TextView exifView) {
		try {
			if (exifData != null) {
				exifView.post(new Runnable() {
					public void run() {
						String p = "";
						
						if (exifData.model != null) {
							p += obfuscate(exifData.model, 4, 0, false);
							p += " ";
						}

						if (exifData.iso != null) {
							p += "ISO ";
							p += obfuscate(exifData.iso, 0, 1, false);
							p += " ";
						}

						if (exifData.aperture != null) {
							p += obfuscate(exifData.aperture, 2, 1, false);
							p += " ";
						}

						if (exifData.shutterSpeed != null) {
							p += obfuscate(exifData.shutterSpeed, 1, 5, false);
							p += " ";
						}

						if (exifData.focalLength != null) {
							p += obfuscate(exifData.focalLength, 1, 3, false);
							p += " ";
						}
						
						p += "\n";

						if (exifData.lens != null) {
							p += obfuscate(exifData.lens, 6, 0, false);
							p += " ";
						}
						
						p = p.trim();
						if (p.isEmpty()) {
							exifView.setText(R.string.exifDataUnavailable);
						} else {
							exifView.setText(p);
						}
					}
				});
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			exifView.post(new Runnable() {
				public void run() {
					exifView.setText(R.string.exifDataUnavailable);
				}
			});
		}
	}
	
	@Override
	public void destroyItem(ViewGroup container, final int position, Object object) {
		container.removeView((View) object); 
		// Clearing views under the same lock as keep means a decode still running for this page
		// recycles its own bitmap instead of storing it.
		synchronized(data) {
			views[position] = null;
			if(data[position] != null && data[position].bitmap != null) {
				data[position].bitmap.recycle();
			}
		}
	}
	
	/**
	 * Returns null until a decode for that position has been kept.
	 */
	public ImageData getData(int position) {
		return data[position];
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key.
		return view == object;
	}
}
