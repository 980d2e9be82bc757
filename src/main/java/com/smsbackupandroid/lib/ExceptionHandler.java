package com.smsbackupandroid.lib;

import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Reports an exception under the given name to the Android log and to Flurry.
 */
public class ExceptionHandler
{
	public ExceptionHandler(Throwable e, String name)
	{
		// String.valueOf turns a null message into the text "null", so both calls always get a
		// string.
		Log.e(name, String.valueOf(e.getMessage()), e);
		FlurryAgent.onError(name, String.valueOf(e.getMessage()), e);
	}
}
