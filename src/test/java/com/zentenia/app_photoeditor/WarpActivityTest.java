/*
 * Robolectric tests of the warp editor, opened through MarkImageActivityTest.photoIntent. The test
 * photo is red on its left half and blue on its right, so the colour just left or right of the
 * view's middle shows which way the mesh moved the border. The helpers read that colour and drag a
 * finger vertically past the middle.
 */
package com.zentenia.app_photoeditor;

import static com.zentenia.app_photoeditor.MarkImageActivityTest.photoIntent;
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
import android.view.View;
import android.widget.ImageView;

import com.quatalia.thinandtall.R;
import com.zentenia.TestPhotos;
import com.zentenia.views.WarpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WarpActivityTest
{
	private static WarpActivity open(Intent intent)
	{
		return Robolectric.buildActivity(WarpActivity.class, intent).setup().windowFocusChanged(true).get();
	}

	private static WarpActivity openPhoto(int w, int h) throws Exception
	{
		return open(photoIntent(WarpActivity.class, TestPhotos.write(w, h)));
	}

	private static int icon(WarpActivity a, int id)
	{
		// Tool state is read from the ImageView's drawable, not its background.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The colour shown at dx from the photo's middle, where its red half meets its blue half. */
	private static int shownAt(WarpView view, int dx)
	{
		// The photo fills the view's width and is centred, so the middle pixel sits on the
		// red-blue border.
		return TestPhotos.shot(view).getPixel(view.getWidth() / 2 + dx, view.getHeight() / 2);
	}

	/** A finger dragged down from just above to just below the middle, at dx from it. */
	private static void dragDown(WarpView view, int dx)
	{
		float x = view.getWidth() / 2 + dx, y = view.getHeight() / 2;
		TestPhotos.drag(view, x, y - 20, x, y + 20);
	}

	@Test
	public void reportsMissingPathThenOpensPhotoFromUrisThenLastSavedWithout() throws Exception
	{
		// As on the squeeze screen, a missing "uris" is logged and leaves the screen open with no
		// bitmap.
		WarpActivity missing = open(new Intent(RuntimeEnvironment.getApplication(), WarpActivity.class));
		assertNull(missing.mBitmap);
		assertFalse(ShadowLog.getLogsForTag("CreateAndConfigurePreviewError").isEmpty());
		assertFalse(missing.isFinishing());

		WarpActivity a = openPhoto(600, 400);
		WarpView view = a.findViewById(R.id.warpView);
		assertEquals(view.getWidth(), a.mBitmap.getWidth());
		assertEquals(Color.RED, shownAt(view, -view.getWidth() / 4));
		assertEquals(Color.BLUE, shownAt(view, view.getWidth() / 4));

		WarpActivity again = open(new Intent(a, WarpActivity.class));
		assertTrue(again.mBitmap.sameAs(a.mBitmap));
	}

	@Test
	public void pullDrawsTowardFingerPushDrivesAwayMoveCarriesAlong() throws Exception
	{
		WarpActivity a = openPhoto(600, 400);
		WarpView view = a.findViewById(R.id.warpView);
		assertEquals(R.drawable.tool_pull_on, icon(a, R.id.toolPull));
		// Pulling 10 pixels left of the middle draws the border toward the finger, so blue shows 5
		// pixels left.
		dragDown(view, -10);
		assertEquals(Color.BLUE, shownAt(view, -5));

		a.findViewById(R.id.restore).performClick();
		a.findViewById(R.id.toolPush).performClick();
		assertEquals(R.drawable.tool_pull_off, icon(a, R.id.toolPull));
		assertEquals(R.drawable.tool_push_on, icon(a, R.id.toolPush));
		// Push from the same spot drives the border rightward, so red shows 5 pixels right.
		dragDown(view, -10);
		assertEquals(Color.RED, shownAt(view, 5));

		a.findViewById(R.id.restore).performClick();
		a.findViewById(R.id.toolMove).performClick();
		assertEquals(R.drawable.tool_push_off, icon(a, R.id.toolPush));
		// The move icons come from the library's R class.
		assertEquals(com.smsbackupandroid.lib.R.drawable.tool_move_on, icon(a, R.id.toolMove));
		float y = view.getHeight() / 2;
		// Move carries points rightward with the finger, bringing red to 10 pixels right of the
		// middle.
		TestPhotos.drag(view, view.getWidth() / 2 - 10, y, view.getWidth() / 2 + 20, y);
		assertEquals(Color.RED, shownAt(view, 10));
	}

	@Test
	public void eraserTakesChangeBackRestoreAllAndGridToggles() throws Exception
	{
		WarpActivity a = openPhoto(600, 400);
		WarpView view = a.findViewById(R.id.warpView);
		// The unwarped view, the reference for the restore and grid checks.
		Bitmap plain = TestPhotos.shot(view);
		dragDown(view, -10);
		assertEquals(Color.BLUE, shownAt(view, -5));
		a.findViewById(R.id.toolEraser).performClick();
		assertEquals(R.drawable.tool_eraser_on, icon(a, R.id.toolEraser));
		assertEquals(com.smsbackupandroid.lib.R.drawable.tool_move_off, icon(a, R.id.toolMove));
		// The eraser draws points back toward their starting places, so red returns 5 pixels left.
		dragDown(view, -5);
		assertEquals(Color.RED, shownAt(view, -5));

		a.findViewById(R.id.toolPush).performClick();
		dragDown(view, 10);
		assertFalse(TestPhotos.shot(view).sameAs(plain));
		a.findViewById(R.id.restore).performClick();
		// Restore resets every point, giving a pixel-identical view.
		assertTrue(TestPhotos.shot(view).sameAs(plain));

		a.findViewById(R.id.grid).performClick();
		assertFalse(TestPhotos.shot(view).sameAs(plain));
		a.findViewById(R.id.grid).performClick();
		assertTrue(TestPhotos.shot(view).sameAs(plain));
	}

	@Test
	public void nextSavesFullSizeWarpedOriginalUnderLockAndOpensChooser() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The 1200x800 photo is shown scaled down, so saving must replay the screen's mesh on the
		// full-size original.
		WarpActivity a = openPhoto(1200, 800);
		WarpView view = a.findViewById(R.id.warpView);
		dragDown(view, -10);
		a.findViewById(R.id.activity_document_touch_next).performClick();
		// The lock image and touch bar show while the save is pending; after idling, the lock
		// hides.
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgLockScreen).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.activity_document_touch_bar).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.INVISIBLE, a.findViewById(R.id.imgLockScreen).getVisibility());
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(ChooseProcessingActivity.class.getName(), chooser.getComponent().getClassName());
		assertTrue(chooser.getBooleanExtra("start_warp_activity", false));
		Bitmap saved = BitmapFactory.decodeFile(((Uri) chooser.getParcelableArrayExtra("uris")[0]).getPath());
		// Saved at the photo's own size; 5 view pixels left of the middle scale by 1200 over the
		// shown width, 10 pixels for a 600-wide bitmap, while x=100 stays red.
		assertEquals(1200, saved.getWidth());
		assertEquals(800, saved.getHeight());
		// blue drawn leftward over the middle, as on screen
		assertEquals(Color.BLUE, saved.getPixel(600 - 5 * 1200 / a.mBitmap.getWidth(), 400));
		assertEquals(Color.RED, saved.getPixel(100, 400));
	}

	@Test
	public void backButtonOpensCameraSystemBackCameraOnlyWhenStartedFromIt() throws Exception
	{
		String photo = TestPhotos.write(60, 40);
		WarpActivity a = open(photoIntent(WarpActivity.class, photo));
		// The on-screen back button opens the camera however the screen started; system back does
		// so only with "start_from_camera", otherwise it goes home.
		a.findViewById(R.id.activity_document_touch_back).performClick();
		assertEquals(CameraPreviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		WarpActivity fromCamera = open(photoIntent(WarpActivity.class, photo).putExtra("start_from_camera", true));
		fromCamera.onBackPressed();
		assertEquals(CameraPreviewActivity.class.getName(),
				shadowOf(fromCamera).getNextStartedActivity().getComponent().getClassName());
		WarpActivity other = open(photoIntent(WarpActivity.class, photo));
		other.onBackPressed();
		assertEquals(SplashActivity.getHomeScreenClass(other).getName(),
				shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}
}
