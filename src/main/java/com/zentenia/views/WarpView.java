package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view and drawn through a mesh of points; dragging a finger over it
 * moves the points within a brush around the finger by the current mode. recalcAndDraw replays the
 * same mesh on a full-size bitmap.
 */
public class WarpView extends View
{
	public static final int MODE_PULL = 0;
	public static final int MODE_PUSH = 1;
	public static final int MODE_MOVE = 2;
	public static final int MODE_ERASER = 3;

	/** The mesh has MESH_SIZE x MESH_SIZE cells. */
	private static final int MESH_SIZE = 32;
	/** Brush radius as a fraction of the bitmap's smaller side. */
	private static final float BRUSH = 0.2f;
	/** How far pull and push move a point at the brush centre on each move event. */
	private static final float STRENGTH = 0.2f;

	private int mode = MODE_PULL;
	private Bitmap bitmap;
	private Bitmap warpBitmap;
	/** x, y pairs in the bitmap's coordinates: where each point started, and where it is now. */
	private float[] orig = new float[(MESH_SIZE + 1) * (MESH_SIZE + 1) * 2];
	/**
	 * drawBitmapMesh needs (MESH_SIZE + 1)^2 points, so both arrays hold 33 * 33 * 2 = 2178
	 * floats.
	 */
	private float[] verts = new float[orig.length];
	private boolean showGrid = false;
	private float sc = 1;
	private float mdx = 0;
	private float mdy = 0;
	private float lastX, lastY;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint gridPaint = new Paint();

	public WarpView(Context context)
	{
		this(context, null);
	}

	public WarpView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public WarpView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		gridPaint.setColor(Color.WHITE);
	}

	public void setWarpBitmap(Bitmap bitmap)
	{
		// Draws from a mutable copy, so disposeBitmaps never recycles the caller's bitmap.
		disposeBitmaps();
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int i = 0;
		for (int y = 0; y <= MESH_SIZE; y++)
		{
			for (int x = 0; x <= MESH_SIZE; x++)
			{
				// Points are spread evenly; on a 600-wide bitmap x steps by 18.75.
				orig[i++] = (float) this.bitmap.getWidth() * x / MESH_SIZE;
				orig[i++] = (float) this.bitmap.getHeight() * y / MESH_SIZE;
			}
		}
		// Starts the current mesh from the new grid, which drops any earlier warp.
		restore();
	}

	public Bitmap getWarpBitmap()
	{
		return warpBitmap;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void restore()
	{
		System.arraycopy(orig, 0, verts, 0, orig.length);
		invalidate();
	}

	public void toggleGrid()
	{
		showGrid = !showGrid;
		invalidate();
	}

	/**
	 * Draws bm, the full-size original, through the current mesh scaled to its size.
	 */
	public void recalcAndDraw(Bitmap bm)
	{
		// The mesh is kept in the displayed bitmap's coordinates and each axis scales on its own.
		// For example, 600 to 1200 wide gives sx = 2.
		float sx = (float) bm.getWidth() / bitmap.getWidth();
		float sy = (float) bm.getHeight() / bitmap.getHeight();
		float[] scaled = new float[verts.length];
		for (int i = 0; i < verts.length; i += 2)
		{
			scaled[i] = verts[i] * sx;
			scaled[i + 1] = verts[i + 1] * sy;
		}
		// A new result bitmap is made on each call, at bm's full size.
		warpBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(warpBitmap).drawBitmapMesh(bm, MESH_SIZE, MESH_SIZE, scaled, 0, null, 0, paint);
	}

	public void disposeBitmaps()
	{
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
		if (warpBitmap != null && !warpBitmap.isRecycled())
		{
			warpBitmap.recycle();
		}
	}

	protected void onDraw(Canvas canvas)
	{
		if (bitmap == null || bitmap.isRecycled())
		{
			return;
		}

		// Fit is recomputed on every draw, so it follows any change in the view's size.
		fit();
		canvas.save();
		canvas.translate(mdx, mdy);
		canvas.scale(sc, sc);
		canvas.drawBitmapMesh(bitmap, MESH_SIZE, MESH_SIZE, verts, 0, null, 0, paint);
		if (showGrid)
		{
			for (int y = 0; y <= MESH_SIZE; y++)
			{
				for (int x = 0; x <= MESH_SIZE; x++)
				{
					int i = (y * (MESH_SIZE + 1) + x) * 2;
					// One mesh row holds 33 points, which is 66 floats, so this index is the point
					// directly below.
					int below = i + (MESH_SIZE + 1) * 2;
					if (x < MESH_SIZE)
					{
						canvas.drawLine(verts[i], verts[i + 1], verts[i + 2], verts[i + 3], gridPaint);
					}
					if (y < MESH_SIZE)
					{
						canvas.drawLine(verts[i], verts[i + 1], verts[below], verts[below + 1], gridPaint);
					}
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Scales the bitmap to fit in the view and centres it.
	 */
	private void fit()
	{
		// For example, a 600x400 bitmap in a 1080x1920 view gives sc = 1.8, mdx = 0 and mdy = 600.
		sc = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		mdx = (getWidth() - bitmap.getWidth() * sc) / 2;
		mdy = (getHeight() - bitmap.getHeight() * sc) / 2;
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		if (bitmap == null || bitmap.isRecycled())
		{
			return false;
		}

		// the finger in the bitmap's coordinates
		fit();
		// This undoes the translate and scale done in onDraw.
		float x = (ev.getX() - mdx) / sc;
		float y = (ev.getY() - mdy) / sc;
		// Only moves warp the mesh. A press just records the finger, so the first move's delta
		// starts at the press point.
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			warp(x, y, x - lastX, y - lastY);
		}
		lastX = x;
		lastY = y;

		invalidate();
		return true;
	}

	/**
	 * Moves the points within the brush around (x, y), the more the nearer they are to it.
	 */
	private void warp(float x, float y, float dx, float dy)
	{
		// A 600x400 bitmap gives a brush radius of 80.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) * BRUSH;
		for (int i = 0; i < verts.length; i += 2)
		{
			float d = (float) Math.hypot(verts[i] - x, verts[i + 1] - y);
			if (d >= radius)
			{
				continue;
			}
			// The weight is 1 at the finger and falls to 0 at the brush edge.
			float w = 1 - d / radius;
			switch (mode)
			{
			case MODE_PULL:
				// Each event moves a point at the centre a fifth of the way to the finger.
				verts[i] += (x - verts[i]) * w * STRENGTH;
				verts[i + 1] += (y - verts[i + 1]) * w * STRENGTH;
				break;
			case MODE_PUSH:
				verts[i] -= (x - verts[i]) * w * STRENGTH;
				verts[i + 1] -= (y - verts[i + 1]) * w * STRENGTH;
				break;
			case MODE_MOVE:
				// Move carries points by the finger's own delta; STRENGTH is not applied.
				verts[i] += dx * w;
				verts[i + 1] += dy * w;
				break;
			case MODE_ERASER:
				// At full weight a point goes straight back to its starting place. Any mode
				// outside these four leaves the points unchanged.
				verts[i] += (orig[i] - verts[i]) * w;
				verts[i + 1] += (orig[i + 1] - verts[i + 1]) * w;
				break;
			}
		}
	}
}
