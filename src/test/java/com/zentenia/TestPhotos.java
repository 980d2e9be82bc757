package com.zentenia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photos for the tests, what a view shows, and a finger dragged over it.
 */
public class TestPhotos
{
	/** Writes a w x h PNG at path, red on its left half and blue on its right, and returns path. */
	public static String write(String path, int w, int h) throws IOException
	{
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// The blue rectangle starts at w / 2 in integer division, so for an odd w the red half is
		// one pixel narrower.
		new Canvas(photo).drawRect(w / 2, 0, w, h, blue);
		try (FileOutputStream os = new FileOutputStream(path))
		{
			photo.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return path;
	}

	public static String write(int w, int h) throws IOException
	{
		// The PNG goes to a new temp file.
		return write(File.createTempFile("photo", ".png").getPath(), w, h);
	}

	public static Bitmap shot(View view)
	{
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/** Presses at (x0, y0), moves to (x1, y1) in ten steps and lifts there. */
	public static void drag(View view, float x0, float y0, float x1, float y1)
	{
		long t = SystemClock.uptimeMillis();
		// The events are 1 ms apart with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
		{
			// Ten moves give ten warp steps, each a tenth of the whole drag.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
	}
}
