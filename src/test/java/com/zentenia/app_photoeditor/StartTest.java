/*
 * Walks the whole start-up flow in Robolectric. The launcher hands off to the camera screen, and a
 * photo is written where the capture intent asks. A successful result opens the chooser, and the
 * squeeze button leads to MarkImageActivity with the camera flag and the red-and-blue photo.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.quatalia.thinandtall.R;
import com.zentenia.TestPhotos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherTakesPhotoThenChooserOpensSqueezeScreenWithIt() throws Exception
	{
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		Intent home = shadowOf(splash).getNextStartedActivity();
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, home).setup().get();

		// The camera screen asks for a capture in onCreate, so the test writes a 600x400 PNG at
		// EXTRA_OUTPUT before reporting RESULT_OK.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		TestPhotos.write(output.getPath(), 600, 400);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		assertTrue(camera.isFinishing());

		Activity chooser = Robolectric.buildActivity(ChooseProcessingActivity.class,
				shadowOf(camera).getNextStartedActivity()).setup().get();
		chooser.findViewById(R.id.squeezeStretch).performClick();
		Intent edit = shadowOf(chooser).getNextStartedActivity();
		// The flag set by the camera screen survives because the chooser copies all extras.
		assertTrue(edit.getBooleanExtra("start_from_camera", false));

		MarkImageActivity mark = Robolectric.buildActivity(MarkImageActivity.class, edit).setup()
				.windowFocusChanged(true).get();
		// A red left edge and a blue right edge show the captured file was the one loaded.
		assertEquals(Color.RED, mark.mBitmap.getPixel(0, 0));
		assertEquals(Color.BLUE, mark.mBitmap.getPixel(mark.mBitmap.getWidth() - 1, 0));
	}
}
