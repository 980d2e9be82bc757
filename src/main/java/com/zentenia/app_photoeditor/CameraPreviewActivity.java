/*
 * Opens the system camera as soon as the screen is created, asking it to write the photo to a new
 * file named from the current time in the photo folder. On a successful capture it opens
 * ChooseProcessingActivity with that file's Uri in "uris" and "start_from_camera" set. It finishes
 * whatever the result.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.quatalia.thinandtall.R;
import com.zentenia.core.Utils;

import java.io.File;

/**
 * Takes a photo through the system camera into a new file in the photo folder and hands it to
 * ChooseProcessingActivity.
 */
public class CameraPreviewActivity extends Activity
{
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * The camera's result intent is never read; this path, chosen in onCreate, is what gets passed
	 * on.
	 */
	private Uri photoUri;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		photoUri = Uri.fromFile(new File(Utils.getFullFileName(getString(R.string.photoFolder), "jpg")));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
		{
			Intent intent = new Intent(this, ChooseProcessingActivity.class);
			intent.putExtra("uris", new Uri[] { photoUri });
			intent.putExtra("start_from_camera", true);
			startActivity(intent);
		}
		finish();
	}
}
