/*
 * Shows a private copy of a bitmap, scaled to fit and centred, inside a yellow frame, with guide
 * lines the user can drag: three vertical lines in horizontal mode, or four horizontal lines in
 * vertical mode. Nothing is drawn until setWarpBitmap has made the copy and built the paints. Mode
 * changes place the lines evenly using the view's current size, so they need a laid-out view.
 * getPercentPoints reports the line positions as fractions of the view's width or height.
 */
package com.zentenia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quatalia.thinandtall.R;

import java.util.ArrayList;
import java.util.List;

public class MarkImageView extends View
{

	/**
	 * Vertical mode places horizontal lines spaced down the height, and horizontal mode places
	 * vertical lines spaced across the width.
	 */
	public static final int DIRECTION_MODE_VERTICAL = 0;
	public static final int DIRECTION_MODE_HORIZONTAL = 1;

	private int mode = DIRECTION_MODE_HORIZONTAL;

	/**
	 * Owned by this view and recycled by disposeBitmaps.
	 */
	private Bitmap bitmap;

	public MarkImageView(Context context)
	{
		super(context);
	}

	public MarkImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public MarkImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(12)
	public void setWarpBitmap(Bitmap bitmap)
	{

		disposeBitmaps();
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		this.bitmap.setHasAlpha(true);
		init();
	}

	/**
	 * onDraw treats a null paint as not ready, so this must run before anything is drawn.
	 */
	private void init()
	{
		setFocusable(true);
		pointPaint = new Paint();
		pointPaint.setStrokeWidth(strokeWidth);
		pointPaint.setColor(Color.rgb(255, 211, 33));
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStrokeJoin(Paint.Join.ROUND);

		paint = new Paint();
		paint.setColor(0);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStyle(Paint.Style.FILL);
		setMode(DIRECTION_MODE_HORIZONTAL);

	}

	private Drawable mAnchor;
	private int mAnchorWidth;
	private int mAnchorHeight;

	/**
	 * Stores half the intrinsic size, which is used both for the anchor bounds and as the minimum
	 * spacing between lines.
	 */
	private void setAnchor(int drawableID)
	{
		mAnchor = getResources().getDrawable(drawableID);
		if (mAnchor != null)
		{
			mAnchorWidth = mAnchor.getIntrinsicWidth() / 2;
			mAnchorHeight = mAnchor.getIntrinsicHeight() / 2;
		}
	}

	/**
	 * Fractions are of the view, not of the bitmap: at width 1080, a line at 270 gives 0.25.
	 */
	public List<Float> getPercentPoints()
	{
		List<Float> percentPoints = new ArrayList<Float>();
		for (int i = 0; i < points.size(); i++)
		{
			if (mode == DIRECTION_MODE_HORIZONTAL)
			{
				percentPoints.add(points.get(i) / getWidth());
			}
			else
			{
				percentPoints.add(points.get(i) / getHeight());
			}
		}
		return percentPoints;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Discards dragged positions and places evenly spaced lines using integer division. Example:
	 * width 1080 gives 270, 540 and 810, and height 1600 gives 320, 640, 960 and 1280. Before
	 * layout, every line is at 0.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		points.clear();
		if (this.mode == DIRECTION_MODE_HORIZONTAL)
		{
			int displayWidth = getWidth();
			points.add((float) (displayWidth / 4));
			points.add((float) (displayWidth * 2 / 4));
			points.add((float) (displayWidth * 3 / 4));

			setAnchor(R.drawable.thin);
		}
		else
		{
			int displayHeight = getHeight();
			points.add((float) (displayHeight / 5));
			points.add((float) (displayHeight * 2 / 5));
			points.add((float) (displayHeight * 3 / 5));
			points.add((float) (displayHeight * 4 / 5));

			setAnchor(R.drawable.tall);
		}
		invalidate();
	}

	public void restore()
	{
		init();
		invalidate();
	}

	private Paint pointPaint;
	private Paint paint;
	private Paint blackPaint;
	/**
	 * Fit scale and centring offsets, recomputed on every draw.
	 */
	private float sc = 1;
	private float mdx = 0;
	private float mdy = 0;

	public void disposeBitmaps()
	{
		// The field keeps the recycled bitmap, which is why onDraw checks isRecycled.
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
	}

	protected void onDraw(Canvas canvas)
	{
		if (bitmap == null || bitmap.isRecycled())
		{
			return;
		}

		if (paint == null)
		{
			return;
		}

		int displayWidth = getWidth();
		int displayHeight = getHeight();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// The smaller of the two ratios, so the whole bitmap fits in the view.
		sc = Math.min((float) displayWidth / width, (float) displayHeight / height);
		// Example: view 1080x1600 and bitmap 2000x1500 give sc 0.54 and a drawn height of 810, so
		// mdy = (1600 - 810) / 2 = 395 and mdx = 0.
		mdx = (displayWidth - width * sc) / 2;
		mdy = (displayHeight - height * sc) / 2;

		Log.d("skia", "mdx = " + mdx + "mdy = " + mdy);

		Matrix m = new Matrix();
		m.postScale(sc, sc);
		m.postTranslate(mdx, mdy);

		canvas.drawBitmap(bitmap, m, pointPaint);

		// frame around the view
		canvas.drawLine(strokeWidth / 2, strokeWidth / 2, strokeWidth / 2, displayHeight - strokeWidth / 2, pointPaint);
		// Each edge is inset by half the stroke width (2 px for a 4 px stroke), so the whole
		// stroke stays inside the view.
		canvas.drawLine(strokeWidth / 2, displayHeight - strokeWidth / 2, displayWidth - strokeWidth / 2, displayHeight - strokeWidth / 2,
				pointPaint);
		canvas.drawLine(displayWidth - strokeWidth / 2, displayHeight - strokeWidth / 2, displayWidth - strokeWidth / 2, strokeWidth / 2,
				pointPaint);
		canvas.drawLine(displayWidth - strokeWidth / 2, strokeWidth / 2, strokeWidth / 2, strokeWidth / 2, pointPaint);

		for (int i = 0; i < points.size(); i++)
		{
			if (mode == DIRECTION_MODE_HORIZONTAL)
			{
				// The anchor is centred on the line at mid-height.
				canvas.drawLine(points.get(i), 0, points.get(i), displayHeight, pointPaint);
				if (mAnchor != null)
				{
					mAnchor.setBounds((int) (points.get(i) - mAnchorWidth), displayHeight / 2 - mAnchorHeight,
							(int) (points.get(i) + mAnchorWidth), displayHeight / 2 + mAnchorHeight);
					mAnchor.draw(canvas);
				}
			}
			else
			{
				canvas.drawLine(0, points.get(i), displayWidth, points.get(i), pointPaint);
				if (mAnchor != null)
				{
					// In vertical mode, the half-height spans x and the half-width spans y, so the
					// anchor's box is transposed.
					mAnchor.setBounds(displayWidth / 2 - mAnchorHeight, (int) (points.get(i) - mAnchorWidth), displayWidth / 2 + mAnchorHeight,
							(int) (points.get(i) + mAnchorWidth));
					mAnchor.draw(canvas);
				}
			}

		}

	}

	/**
	 * Line positions in view pixels along the active axis, in index order.
	 */
	private List<Float> points = new ArrayList<Float>();
	private boolean catchDownEvent = false;
	/**
	 * Index of the grabbed line; valid only while catchDownEvent is true.
	 */
	private int catchPoint = 0;
	private float lastPoint = 0;
	private int strokeWidth = 4;
	RectF rectBlack = new RectF();

	public boolean onTouchEvent(MotionEvent ev)
	{

		// Only one coordinate is used: x in horizontal mode and y in vertical mode.
		float currPoint = ev.getX();
		int displaySize = getWidth();
		if (mode == DIRECTION_MODE_VERTICAL)
		{
			currPoint = ev.getY();
			displaySize = getHeight();
		}

		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Grabs the first line, by index, that lies within 25 px of the touch; if no line is
			// that close, the gesture is ignored.
			for (int i = 0; i < points.size(); i++)
			{

				if (Math.abs(points.get(i) - currPoint) < 25)
				{
					catchDownEvent = true;
					catchPoint = i;
					lastPoint = currPoint;
					break;
				}
			}
		}

		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
		{
			catchDownEvent = false;
		}

		// On the down event itself, dx is 0, so the grabbed line stays in place.
		if (catchDownEvent)
		{

			float dx = lastPoint - currPoint;
			lastPoint = currPoint;
			float newPoint = points.get(catchPoint) - dx;

			// reject moves that bring a line too close to another one or to the edges
			boolean tooClose = false;
			// Example: anchor intrinsic width 40 gives mAnchorWidth 20, so a move is refused if it
			// would bring the line within 24 px of any other line.
			for (int i = 0; i < points.size(); i++)
			{
				if (i != catchPoint && Math.abs(newPoint - points.get(i)) < mAnchorWidth + strokeWidth)
				{
					tooClose = true;
					break;
				}
			}

			// The first line must stay at least mAnchorWidth + strokeWidth / 2 from the start
			// edge, and the last line at least mAnchorWidth from the far edge. Middle lines are
			// checked only against the other lines.
			if (catchPoint == 0 && newPoint < mAnchorWidth + strokeWidth / 2)
			{
				tooClose = true;
			}

			if (catchPoint == points.size() - 1 && newPoint > displaySize - mAnchorWidth)
			{
				tooClose = true;
			}

			if (!tooClose)
			{
				points.set(catchPoint, newPoint);
			}

		}

		// Every event is consumed and triggers a redraw, even when no line is grabbed.
		invalidate();
		return true;
	}

}
