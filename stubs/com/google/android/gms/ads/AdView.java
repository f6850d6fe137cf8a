// Stand-in for Google Mobile Ads, which is not rebuilt here: a banner that shows a plain grey box once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(0xFFDDDDDD);
	}
}
