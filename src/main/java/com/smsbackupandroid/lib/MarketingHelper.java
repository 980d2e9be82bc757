/*
 * Tells whether the app is still inside its trial window, counted from the package's first install
 * time.
 */
package com.smsbackupandroid.lib;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The trial period runs for TRIAL_PERIOD_DAYS from the app's first install.
 */
public class MarketingHelper
{
	public static final int TRIAL_PERIOD_DAYS = 7;

	public static boolean isTrialPeriod(Context context)
	{
		try
		{
			long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			// Seven days is 7 * 86,400,000 = 604,800,000 ms; the 24L keeps the product a long.
			return System.currentTimeMillis() - installed < TRIAL_PERIOD_DAYS * 24L * 60 * 60 * 1000;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package counts as outside the trial.
			return false;
		}
	}
}
