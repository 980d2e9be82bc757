package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Utils
{
	/**
	 * Decodes the picture at path scaled down to fit inside w x h, keeping its proportions. The
	 * bounds are read first, so a large photo is subsampled while decoding rather than decoded whole.
	 */
	public static Bitmap getThumbnailFromPath(String path, int w, int h) throws IOException
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		// A bounds-only decode returns no bitmap, so non-positive sizes mean the file is missing
		// or not a picture.
		if (o.outWidth <= 0 || o.outHeight <= 0)
		{
			throw new IOException("No picture at " + path);
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// The sample size keeps doubling while the halved image still covers w x h. For example,
		// 4000x3000 into 600x400 gives 4 and decodes at 1000x750.
		while (o.outWidth / (o.inSampleSize * 2) >= w && o.outHeight / (o.inSampleSize * 2) >= h)
		{
			o.inSampleSize *= 2;
		}
		Bitmap bm = BitmapFactory.decodeFile(path, o);
		if (bm == null)
		{
			throw new IOException("No picture at " + path);
		}
		// Scaling by the smaller ratio keeps proportions; 1000x750 into 600x400 gives 533x400.
		float sc = Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight());
		if (sc >= 1)
		{
			// A picture already inside the box is returned as it is and is never enlarged.
			return bm;
		}
		// Math.max keeps a very thin picture at least one pixel on each side.
		Bitmap thumb = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * sc)),
				Math.max(1, Math.round(bm.getHeight() * sc)), true);
		bm.recycle();
		return thumb;
	}

	/**
	 * The path of a new file, named from the current time, in folder on external storage; the
	 * folder is made when missing.
	 */
	public static String getFullFileName(String folder, String ext)
	{
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// mkdirs does nothing when the folder already exists.
		dir.mkdirs();
		return new File(dir, System.currentTimeMillis() + "." + ext).getPath();
	}

	public static void reportFlurryEvent(String event, String param)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("param", param);
		FlurryAgent.logEvent(event, params);
	}
}
