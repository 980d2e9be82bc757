// Stand-in for the Google Mobile Ads banner view, which no registry here serves: a plain View
// that the layouts hold; it shows nothing and only logs each ad request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest)
	{
		Log.i("AdView", "loadAd");
	}
}
