/*
 * Offers a choice between two editors. Whichever button is tapped starts that editor with all the
 * extras this screen was started with, so "uris" and "start_from_camera" pass straight through.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.quatalia.thinandtall.R;

/**
 * Offers the two editors for the picture in "uris"; each is opened with the extras received here.
 */
public class ChooseProcessingActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_processing);
		findViewById(R.id.squeezeStretch).setOnClickListener(new OpenEditor(MarkImageActivity.class));
		findViewById(R.id.warp).setOnClickListener(new OpenEditor(WarpActivity.class));
	}

	private class OpenEditor implements OnClickListener
	{
		private final Class<?> editor;

		OpenEditor(Class<?> editor)
		{
			this.editor = editor;
		}

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(ChooseProcessingActivity.this, editor);
			// Without this, the editor would get neither the picture in "uris" nor the
			// "start_from_camera" flag.
			intent.putExtras(getIntent());
			startActivity(intent);
		}
	}
}
