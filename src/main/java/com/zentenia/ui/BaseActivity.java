package com.zentenia.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

/**
 * Base of the editor screens: shows the layout for the current orientation and starts Flurry with
 * the screen's key.
 */
public abstract class BaseActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The orientation is read once, when the screen is created.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(landscape ? getLandscapeLayout() : getPortraitLayout());
		// Flurry starts with the key the subclass supplies, after the layout is set.
		new FlurryAgent.Builder().build(this, getFlurryKey());
	}

	protected abstract int getRootLayout();

	protected abstract int getPortraitLayout();

	protected abstract int getLandscapeLayout();

	protected abstract String getFlurryKey();

	protected abstract boolean isFullVersion();
}
