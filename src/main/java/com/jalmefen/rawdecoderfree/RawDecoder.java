package com.jalmefen.rawdecoderfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.google.android.gms.ads.AdRequest;

/**
 * Helpers shared by the screens: the full-version check and its dialogs, the ad request and the
 * watermark of the free version.
 */
public class RawDecoder {
	private static final String FULL_PACKAGE = "com.jalmefen.rawdecoder";

	/**
	 * The full version is a separate paid app. It counts only while that package is installed.
	 */
	public static boolean isFull(Context context) {
		try {
			context.getPackageManager().getPackageInfo(FULL_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showFullVersion(final Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(R.string.fullVersionOnly);
		b.setPositiveButton(R.string.checkOut, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FULL_PACKAGE)));
			}
		});
		b.setNegativeButton(R.string.noThanks, null);
		b.show();
	}

	public static void showFreePremium(Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(R.string.freePremiumInfo);
		b.setPositiveButton(R.string.close, null);
		b.show();
	}

	public static AdRequest getAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * The free version draws the app's name in the lower left corner of a mutable copy. The full
	 * version returns the bitmap itself.
	 */
	public static Bitmap addWatermark(Context context, Bitmap bitmap) {
		if (isFull(context)) {
			return bitmap;
		}
		Bitmap marked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		paint.setTextSize(Math.max(10, marked.getHeight() / 15));
		new Canvas(marked).drawText(context.getString(R.string.app_name), paint.getTextSize() / 2,
				marked.getHeight() - paint.getTextSize() / 2, paint);
		return marked;
	}
}
