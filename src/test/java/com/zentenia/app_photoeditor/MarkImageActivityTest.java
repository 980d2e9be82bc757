/*
 * Robolectric tests of the squeeze and stretch editor. Most open MarkImageActivity on a 600x400
 * red-and-blue temporary photo passed in "uris" and give it window focus. They then check loading,
 * the default marks and dragging, the preview slider, saving, back navigation and ad visibility.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import com.quatalia.thinandtall.R;
import com.zentenia.TestPhotos;
import com.zentenia.views.MarkImageView;
import com.zentenia.views.StretchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkImageActivityTest
{
	/**
	 * Shared with WarpActivityTest; wraps the path as a file Uri in a one-element array, the same
	 * form CameraPreviewActivity sends.
	 */
	static Intent photoIntent(Class<?> screen, String path)
	{
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("uris",
				new Uri[] { Uri.fromFile(new File(path)) });
	}

	private static MarkImageActivity open(Intent intent)
	{
		// Every open also delivers window focus, and the tests read mBitmap and view sizes right
		// after it returns.
		return Robolectric.buildActivity(MarkImageActivity.class, intent).setup().windowFocusChanged(true).get();
	}

	private static MarkImageActivity openPhoto() throws Exception
	{
		return open(photoIntent(MarkImageActivity.class, TestPhotos.write(600, 400)));
	}

	private static int resId(View v)
	{
		// Gives the resource id the background was created from, so on and off icons can be told
		// apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void reportsMissingPathThenOpensPhotoFittedToViewThenLastSavedWithoutUris() throws Exception
	{
		// With no "uris", the screen is expected to log under CreateAndConfigurePreviewError,
		// leave mBitmap null and stay open.
		MarkImageActivity missing = open(new Intent(RuntimeEnvironment.getApplication(), MarkImageActivity.class));
		assertNull(missing.mBitmap);
		assertFalse(ShadowLog.getLogsForTag("CreateAndConfigurePreviewError").isEmpty());
		assertFalse(missing.isFinishing());

		MarkImageActivity a = openPhoto();
		MarkImageView view = a.findViewById(R.id.markImageView);
		// The 600x400 photo is fitted to the view's width, so its height should be width * 400 /
		// 600 within 1 pixel; a 480-wide view gives 320.
		assertEquals(view.getWidth(), a.mBitmap.getWidth());
		assertEquals(view.getWidth() * 400 / 600, a.mBitmap.getHeight(), 1);
		Bitmap shown = TestPhotos.shot(view);
		// The bitmap is centred vertically, so one pixel inside its top edge is red and two pixels
		// above it is empty.
		int top = (view.getHeight() - a.mBitmap.getHeight()) / 2;
		assertEquals(Color.RED, shown.getPixel(view.getWidth() / 8, top + 1));
		assertEquals(Color.TRANSPARENT, shown.getPixel(view.getWidth() / 8, top - 2));
		assertEquals(Color.BLUE, shown.getPixel(view.getWidth() * 7 / 8, view.getHeight() / 2));

		// Opened without "uris", the screen should show the same picture a loaded.
		MarkImageActivity again = open(new Intent(a, MarkImageActivity.class));
		assertTrue(again.mBitmap.sameAs(a.mBitmap));
	}

	@Test
	public void squeezeMarksThreeColumnsStretchFourRowsAndIconsSwap() throws Exception
	{
		MarkImageActivity a = openPhoto();
		MarkImageView view = a.findViewById(R.id.markImageView);
		View squeeze = a.findViewById(R.id.toolSqueeze), stretch = a.findViewById(R.id.toolStretch);
		// Squeeze mode starts with marks at a quarter, half and three quarters of the width.
		assertEquals(Arrays.asList(0.25f, 0.5f, 0.75f), view.getPercentPoints());
		assertEquals(R.drawable.thin_on, resId(squeeze));
		assertEquals(R.drawable.tall_off, resId(stretch));

		// Switching to stretch should set vertical mode with four row marks, the last at 0.8, and
		// swap both icons.
		stretch.performClick();
		List<Float> rows = view.getPercentPoints();
		assertEquals(MarkImageView.DIRECTION_MODE_VERTICAL, view.getMode());
		assertEquals(4, rows.size());
		assertEquals(0.8f, rows.get(3), 0.01f);
		assertEquals(R.drawable.thin_off, resId(squeeze));
		assertEquals(R.drawable.tall_on, resId(stretch));
	}

	@Test
	public void draggingMovesLineButNotTooNearAnotherOrTheEdge() throws Exception
	{
		MarkImageView view = openPhoto().findViewById(R.id.markImageView);
		float w = view.getWidth();
		TestPhotos.drag(view, w / 4, 100, w / 4 + 20, 100);
		assertEquals((w / 4 + 20) / w, view.getPercentPoints().get(0), 0.001f);

		// each step that would bring the line within the gap of the next line, or its anchor
		// over the edge, is refused
		int gap = view.getResources().getDrawable(R.drawable.thin).getIntrinsicWidth() / 2 + 4;
		// The first step toward the second mark at w/2 is refused inside gap of it; dragging to
		// x=2 stops near gap from the left edge, with 2 pixels of tolerance.
		TestPhotos.drag(view, w / 4 + 20, 100, w / 2 - 5, 100);
		float x = view.getPercentPoints().get(0) * w;
		assertTrue(x > w / 4 + 20 && x <= w / 2 - gap);
		TestPhotos.drag(view, x, 100, 2, 100);
		x = view.getPercentPoints().get(0) * w;
		assertTrue(x < w / 4 && x >= gap - 2);
	}

	@Test
	public void previewScalesInnerSlicesBySliderAndBackKeepsMode() throws Exception
	{
		MarkImageActivity a = openPhoto();
		int w = a.mBitmap.getWidth(), h = a.mBitmap.getHeight();
		StretchView preview = a.findViewById(R.id.stretchView);
		SeekBar slider = a.findViewById(R.id.scaleFactor);
		a.findViewById(R.id.activity_document_touch_next).performClick();
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.markImageView).getVisibility());
		assertEquals(w, preview.getStretchBitmap().getWidth());
		// With the three default columns, the slider's ends should change the width by a quarter
		// either way, within a pixel, with the height unchanged.
		slider.setProgress(100);
		assertEquals(w + w / 4, preview.getStretchBitmap().getWidth(), 1);
		slider.setProgress(0);
		assertEquals(w - w / 4, preview.getStretchBitmap().getWidth(), 1);
		assertEquals(h, preview.getStretchBitmap().getHeight());

		// Back from the preview returns to marking; in stretch mode a full slider should push the
		// height past 1.25h while the width stays.
		a.onBackPressed();
		a.findViewById(R.id.toolStretch).performClick();
		a.findViewById(R.id.activity_document_touch_next).performClick();
		slider.setProgress(100);
		assertEquals(w, preview.getStretchBitmap().getWidth());
		assertTrue(preview.getStretchBitmap().getHeight() > h * 1.25);

		a.onBackPressed();
		MarkImageView view = a.findViewById(R.id.markImageView);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.INVISIBLE, preview.getVisibility());
		assertEquals(MarkImageView.DIRECTION_MODE_VERTICAL, view.getMode());
		assertEquals(4, view.getPercentPoints().size());
	}

	@Test
	public void nextInPreviewSavesStretchedPictureAndOpensChooser() throws Exception
	{
		// AsyncTask work runs on the calling thread, so idling the main looper is enough to
		// deliver its results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MarkImageActivity a = openPhoto();
		View next = a.findViewById(R.id.activity_document_touch_next);
		next.performClick();
		((SeekBar) a.findViewById(R.id.scaleFactor)).setProgress(100);
		int width = ((StretchView) a.findViewById(R.id.stretchView)).getStretchBitmap().getWidth();
		next.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(ChooseProcessingActivity.class.getName(), chooser.getComponent().getClassName());
		// The chooser should get "start_markimage_activity" and the saved file in "uris", in the
		// photo folder and at the preview's stretched width; this screen finishes.
		assertTrue(chooser.getBooleanExtra("start_markimage_activity", false));
		Uri saved = (Uri) chooser.getParcelableArrayExtra("uris")[0];
		assertTrue(saved.getPath().contains(a.getString(R.string.photoFolder)));
		assertEquals(width, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertTrue(a.isFinishing());
	}

	@Test
	public void backGoesToCameraWhenStartedFromItElseHome() throws Exception
	{
		String photo = TestPhotos.write(60, 40);
		// With "start_from_camera" set, back should reopen the camera; without it,
		// SplashActivity's home screen.
		MarkImageActivity fromCamera = open(photoIntent(MarkImageActivity.class, photo).putExtra("start_from_camera", true));
		fromCamera.onBackPressed();
		assertEquals(CameraPreviewActivity.class.getName(),
				shadowOf(fromCamera).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fromCamera.isFinishing());

		MarkImageActivity other = open(photoIntent(MarkImageActivity.class, photo));
		other.onBackPressed();
		assertEquals(SplashActivity.getHomeScreenClass(other).getName(),
				shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adsShowUnlessRemovedOrInTrial() throws Exception
	{
		// Ads show by default and a Banner log is written; either remove_ads or an install time of
		// now, which is inside the seven-day trial, should hide them.
		MarkImageActivity a = openPhoto();
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		assertFalse(ShadowLog.getLogsForTag("Banner").isEmpty());

		ShadowLog.clear();
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("remove_ads", true).commit();
		assertEquals(View.GONE, openPhoto().findViewById(R.id.adView).getVisibility());
		// Clearing the settings leaves the trial as the only reason for the last hidden ad.
		PreferenceManager.getDefaultSharedPreferences(a).edit().clear().commit();
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).firstInstallTime =
				System.currentTimeMillis();
		assertEquals(View.GONE, openPhoto().findViewById(R.id.adView).getVisibility());
		assertTrue(ShadowLog.getLogsForTag("Banner").isEmpty());
	}
}
