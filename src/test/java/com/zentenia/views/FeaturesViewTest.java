/*
 * Robolectric tests of FeaturesView, each starting from a laid-out 300 x 400 view that holds a 600
 * x 400 photo. Marker points are read and compared as fractions of the shown photo. Helpers turn
 * those fractions into screen pixels for simulated drags, and into expected marker centres. The
 * cases check where the four markers start, their reset on a new photo, dragging, overlapping
 * markers and the display edge.
 */
package com.zentenia.views;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.quatalia.thinandtall.R;
import com.zentenia.TestPhotos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeaturesViewTest
{
	private FeaturesView view;

	/** A 300 x 400 view with an 600 x 400 photo: shown 300 x 200 from y 100. */
	@Before
	public void placePhoto() throws Exception
	{
		view = new FeaturesView(RuntimeEnvironment.getApplication());
		// Measuring and laying out before the photo arrives fixes the size that the photo is
		// fitted to.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 400);
		view.addBackgroundImage(TestPhotos.write(600, 400));
	}

	/** Where a marker of this drawable stands, centred, for a place given as fractions. */
	private PointF expected(int drawable, float x, float y)
	{
		// Adds half the drawable's height over the shown height of 200 px; the halving is integer
		// division, so a 41 px drawable adds 20/200 = 0.1.
		return new PointF(x, y + view.getResources().getDrawable(drawable).getIntrinsicHeight() / 2 / 200f);
	}

	private static void assertAt(PointF expected, PointF actual)
	{
		assertEquals(expected.x, actual.x, 0.001f);
		assertEquals(expected.y, actual.y, 0.001f);
	}

	/** Screen position of a point given as fractions of the shown photo. */
	private static float[] onScreen(PointF p)
	{
		return new float[] { p.x * 300, 100 + p.y * 200 };
	}

	private void drag(PointF from, float dx, float dy)
	{
		float[] at = onScreen(from);
		TestPhotos.drag(view, at[0], at[1], at[0] + dx, at[1] + dy);
	}

	@Test
	public void placesFourMarkersOnThePhotoAndAfreshOnANewOne() throws Exception
	{
		// Fitting 600 x 400 to the 300 px width scales it by 0.5 to 300 x 200, and (400 - 200) / 2
		// puts its top at 100.
		assertEquals(300, view.getBackgroundImage().getScaledWidth(), 0.5);
		assertEquals(100, view.getBackgroundImage().getMinY(), 0.5);
		assertAt(expected(R.drawable.eye, 0.3f, 0.4f), view.getLeftEyePoint());
		assertAt(expected(R.drawable.eye, 0.7f, 0.4f), view.getRightEyePoint());
		assertAt(expected(R.drawable.mouth, 0.5f, 0.7f), view.getMouthPoint());
		assertAt(expected(R.drawable.chin, 0.5f, 0.9f), view.getChinPoint());

		// a new photo, shown 300 x 400 from y 0, gets its own markers in place of the old
		view.addBackgroundImage(TestPhotos.write(300, 400));
		float half = view.getResources().getDrawable(R.drawable.eye).getIntrinsicHeight() / 2 / 400f;
		assertAt(new PointF(0.3f, 0.4f + half), view.getLeftEyePoint());
	}

	@Test
	public void dragCarriesMarkerByTravelOverShownPhoto()
	{
		PointF mouth = view.getMouthPoint();
		drag(mouth, 30, -20);
		// 30 and -20 px over the 300 x 200 shown photo are 0.1 and -0.1 of its width and height.
		PointF moved = new PointF(mouth.x + 30 / 300f, mouth.y - 20 / 200f);
		assertAt(moved, view.getMouthPoint());
		assertAt(expected(R.drawable.chin, 0.5f, 0.9f), view.getChinPoint());
		// once lifted, the finger carries nothing
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
		assertAt(moved, view.getMouthPoint());
	}

	@Test
	public void topmostMarkerIsTakenAndNoneLeavesTheDisplay()
	{
		PointF left = view.getLeftEyePoint(), right = view.getRightEyePoint();
		// The eyes start 0.4 apart, so this is -120 px, which lands the right eye on the left one.
		drag(right, (left.x - right.x) * 300, 0);
		PointF stacked = view.getRightEyePoint();
		drag(stacked, 0, 30);
		assertAt(left, view.getLeftEyePoint());
		assertAt(new PointF(stacked.x, stacked.y + 30 / 200f), view.getRightEyePoint());

		// The left eye is expected unmoved rather than clamped to the edge, so a move off the
		// display is refused.
		drag(left, -5000, 0);
		assertAt(left, view.getLeftEyePoint());
	}
}
