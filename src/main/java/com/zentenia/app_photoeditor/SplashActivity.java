/*
 * Launch entry point that forwards straight to the home screen and finishes, so it does not stay
 * on the back stack.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the home screen and finishes.
 */
public class SplashActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, getHomeScreenClass(this)));
		finish();
	}

	/**
	 * Returns the camera screen for every context.
	 */
	public static Class<?> getHomeScreenClass(Context context)
	{
		return CameraPreviewActivity.class;
	}
}
