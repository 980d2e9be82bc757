// Stand-in for the interstitial ad service: it shows no ad and only logs each call.
package com.zentenia.ad;

import android.app.Activity;
import android.util.Log;

public class Banner
{
	public static void show(Activity activity)
	{
		Log.i("Banner", "show");
	}

	public static void loadBanner(Activity activity, int count, String adUnitId, boolean test)
	{
		Log.i("Banner", "loadBanner " + adUnitId);
	}
}
