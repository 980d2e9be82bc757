/*
 * Lets the user mark points on a photo and then squeeze or stretch it, in two steps on one screen.
 * initData turns the incoming uris into file paths, or falls back to the path saved under the
 * "Warp" preferences. On first window focus, createAndConfigurePreview loads a display-sized
 * thumbnail into markImageView. The first Next press stores the marked points in the static points
 * list and swaps markImageView for stretchView and the seek bar, whose moves feed points, the
 * static mode and a factor to stretchView. The second Next press runs SaveTask, which writes the
 * stretched bitmap and opens ChooseProcessingActivity, while Back undoes the step swap before it
 * leaves the screen.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quatalia.thinandtall.R;
import com.smsbackupandroid.lib.ExceptionHandler;
import com.smsbackupandroid.lib.MarketingHelper;
import com.smsbackupandroid.lib.SettingsHelper;
import com.zentenia.ad.Banner;
import com.zentenia.core.Utils;
import com.zentenia.ui.BaseActivity;
import com.zentenia.views.MarkImageView;
import com.zentenia.views.StretchView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MarkImageActivity extends BaseActivity
{
	/**
	 * Extra key for a Parcelable array of Uri, read by initData and also used to hand the saved
	 * file on to ChooseProcessingActivity.
	 */
	public static final String INTENT_PARAM_URIS = "uris";
	private ImageView back, next;
	private MarkImageView markImageView;
	private StretchView stretchView;
	private SeekBar scaleFactor;
	private View buttons;
	private ImageView toolSqueeze, toolStretch;
	/**
	 * Marked points as returned by getPercentPoints, captured on each Next press and read by the
	 * seek bar listener; the seek bar is made visible only in that same handler, after points is
	 * set.
	 */
	public static List<Float> points;
	/**
	 * Static and reset to squeeze in initViews, so each new screen starts in squeeze mode whatever
	 * was chosen last time.
	 */
	public static int mode = MarkImageView.DIRECTION_MODE_HORIZONTAL; // horizontal - squeeze, vertical - stretch
	/**
	 * Set from the start_from_camera extra; decides where Back leads when the screen is left.
	 */
	private boolean returnToCameraActivity = false;
	/**
	 * Paths of the images from the intent; only the first one is previewed, stored in preferences
	 * and reused.
	 */
	private ArrayList<String> originalFileNames = new ArrayList<String>();
	/**
	 * Makes onWindowFocusChanged build the preview on the first focus only.
	 */
	private boolean firstStart = true;
	/**
	 * Display-sized thumbnail owned by this activity, recycled before each reload and handed to
	 * both markImageView and stretchView.
	 */
	public Bitmap mBitmap;
	private ImageView imgLockScreen;
	private ProgressBar bar;
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initViews();
		initData(getIntent());
		// The interstitial is loaded only when IsAdsHidden is false, the same check that gates the
		// AdView in initViews.
		if (!IsAdsHidden()) {
		Banner.show(MarkImageActivity.this);			
		Banner.loadBanner(MarkImageActivity.this, 1, getString(R.string.adUnitIdInterstitial), false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		markImageView.invalidate();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A reused instance takes the new uris and rebuilds the preview at once, since
		// onWindowFocusChanged no longer does it once firstStart is false.
		initData(intent);
		createAndConfigurePreview(originalFileNames.get(0));
		super.onNewIntent(intent);
	}

	private void initViews()
	{
		back = findViewById(R.id.activity_document_touch_back);
		next = findViewById(R.id.activity_document_touch_next);

		toolSqueeze = findViewById(R.id.toolSqueeze);
		toolStretch = findViewById(R.id.toolStretch);
		imgLockScreen = findViewById(R.id.imgLockScreen);
		bar = findViewById(R.id.activity_document_touch_bar);
		markImageView = findViewById(R.id.markImageView);
		stretchView = findViewById(R.id.stretchView);
		scaleFactor = findViewById(R.id.scaleFactor);
		buttons = findViewById(R.id.buttons);
		adView = findViewById(R.id.adView);
		if(!IsAdsHidden())
		{
			adView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder()
			.build();

			// start loading ads here ...
	        adView.loadAd(adRequest);			
		}

		back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MarkImageActivity.this.onBackPressed();
			}
		});

		next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Points are read before disposeBitmaps frees the marking view's bitmaps.
				// stretchView's visibility tells the two steps apart: invisible means still
				// marking, so switch to stretching; visible means a factor was picked, so save.
				points = markImageView.getPercentPoints();
				markImageView.disposeBitmaps();
				if (stretchView.getVisibility() == View.INVISIBLE ) {
					markImageView.setVisibility(View.INVISIBLE);
					stretchView.setVisibility(View.VISIBLE);
					stretchView.setBitmap(mBitmap);
					scaleFactor.setVisibility(View.VISIBLE);
					// Progress 50 maps to 50 / 100 + 0.5 = 1.0 in the listener below, so the
					// stretch step opens at a neutral factor.
					scaleFactor.setProgress(50);
					buttons.setVisibility(View.INVISIBLE);
				} else {
				SaveTask saveTask = new SaveTask();
				saveTask.execute();
				
				}

			}
		});
		
		scaleFactor.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Horizontal mode means squeeze and vertical means stretch. The factor is progress
				// / 100 + 0.5, so progress 0 gives 0.5, 50 gives 1.0 and 100 gives 1.5.
				boolean squeeze = (mode == MarkImageView.DIRECTION_MODE_HORIZONTAL);
				stretchView.setStretchFactor(points, squeeze, progress / 100f + 0.5f);
			}
		});
		
		// Reset here so the static mode agrees with the squeeze-on icons set at the end of this
		// method.
		mode = MarkImageView.DIRECTION_MODE_HORIZONTAL;
		
		toolSqueeze.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Both tool handlers keep the static mode, the icon pair and markImageView's mode
				// in step with each other.
				mode = MarkImageView.DIRECTION_MODE_HORIZONTAL;
				toolSqueeze.setBackgroundResource(R.drawable.thin_on);
				toolStretch.setBackgroundResource(R.drawable.tall_off);
				markImageView.setMode(mode);
			}
		});
		
		toolStretch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				mode = MarkImageView.DIRECTION_MODE_VERTICAL;
				toolSqueeze.setBackgroundResource(R.drawable.thin_off);
				toolStretch.setBackgroundResource(R.drawable.tall_on);
				markImageView.setMode(mode);
			}
		});
		
		toolSqueeze.setBackgroundResource(R.drawable.thin_on);
		toolStretch.setBackgroundResource(R.drawable.tall_off);
	}
	
	private Context self(){
		return this;
	}
	
	
	private void initData(Intent intent)
	{
		// Cleared first because onNewIntent calls this again on the same instance.
		originalFileNames.clear();

		Parcelable[] imgUris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);
		returnToCameraActivity = intent.getBooleanExtra("start_from_camera", false);

		// Without the uris extra, the path stored by an earlier call under the "Warp" preferences
		// is reused; WarpActivity reads and writes the same key.
		if (imgUris == null)
		{
			SharedPreferences sPref = getSharedPreferences("Warp", MODE_PRIVATE);
			originalFileNames.add(sPref.getString("originalFileNames", ""));
		}
		else
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			for (Parcelable imgUri : imgUris)
			{
				// Each uri is queried for its MediaStore DATA column to get a file path, taking
				// the first row.
				Cursor cursor = managedQuery((Uri)imgUri, proj, null, null, null);
			    if (cursor != null)
			    {
					int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
					cursor.moveToFirst();
					originalFileNames.add(cursor.getString(column_index));
			    }
			    else
			    {
					originalFileNames.add(((Uri) imgUri).getPath());// without a cursor the uri path is taken as the file system path
			    }
			}
			// Only the first path is stored, so a later launch without uris can fall back to it.
			// The uris array must hold at least one entry, since get(0) is read here.
			SharedPreferences sPref = getSharedPreferences("Warp", MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString("originalFileNames", originalFileNames.get(0));
			ed.commit();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Built on first focus rather than in onCreate so markImageView has usually been measured;
		// createAndConfigurePreview still falls back to the display size if it has not.
		if (firstStart)
		{
			createAndConfigurePreview(originalFileNames.get(0));
			firstStart = false;
		}
	}

	@Override
	public void onBackPressed() {
		// In the stretch step, Back returns to marking instead of leaving. The views swap back and
		// the preview is reloaded, because Next freed markImageView's bitmaps.
		if (stretchView.getVisibility() == View.VISIBLE ) {
			markImageView.setVisibility(View.VISIBLE);
			// The mode is read before the reload and set again after it, so the marking view keeps
			// the tool it had.
			int oldMode = markImageView.getMode();
			stretchView.setVisibility(View.INVISIBLE);
			scaleFactor.setVisibility(View.INVISIBLE);
			createAndConfigurePreview(originalFileNames.get(0));
			buttons.setVisibility(View.VISIBLE);
			markImageView.setMode(oldMode);
			
		} else {
			// Outside the stretch step, Back goes to the camera preview when the screen was
			// started from the camera and to the home screen class otherwise, and this activity
			// finishes either way.
			if (returnToCameraActivity)
			{
				Intent intent = new Intent(this, CameraPreviewActivity.class);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(this, SplashActivity.getHomeScreenClass(getApplicationContext()));
				startActivity(intent);
			}
	
			finish();
		}
	}
	
	public boolean IsAdsHidden()
	{
		// Ads are hidden if any one of these holds: show_ads is false, the package name contains
		// "full", the remove_ads setting is on, or the trial period is running. For example, with
		// show_ads true, no "full" and remove_ads off, ads are still hidden during the trial.
		return !getResources().getBoolean(R.bool.show_ads) || isFullVersion() || 
				SettingsHelper.getBoolean(this, "remove_ads", false) ||
				MarketingHelper.isTrialPeriod(this);
	}
	
	@Override
	protected boolean isFullVersion() {
		return getPackageName().contains("full");
	}

	/**
	 * Fallback sizes for the thumbnail when markImageView has not been measured yet.
	 */
	public int getProcImageViewHeight()
	{
		Display display = getWindowManager().getDefaultDisplay();
		return display.getHeight();
	}

	public int getProcImageViewWidth()
	{
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	private void createAndConfigurePreview(String fileName)
	{
		try
		{
			// The previous thumbnail is recycled before a new one is loaded, so repeated reloads
			// from Back or onNewIntent don't keep old bitmaps alive.
			if (mBitmap != null && !mBitmap.isRecycled())
			{
				mBitmap.recycle();
			}
			// Uses the view's size once it is laid out and the display size before that.
			int w = markImageView.getWidth() > 0 ? markImageView.getWidth() : getProcImageViewWidth();
			int h = markImageView.getHeight() > 0 ? markImageView.getHeight() : getProcImageViewHeight();
			
			mBitmap = Utils.getThumbnailFromPath(fileName, w, h);
			
			markImageView.setWarpBitmap(mBitmap);
		}
		catch (Exception e)
		{
			// Any load failure is printed and reported, and the screen stays up without a new
			// preview.
			e.printStackTrace();
			FlurryAgent.logEvent("CreateAndConfigurePreviewError");
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");
		}
	}

	@Override
	protected int getRootLayout()
	{
		return R.layout.activity_markimage;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.activity_markimage;
	}

	@Override
	protected int getLandscapeLayout()
	{
		return R.layout.activity_markimage;
	}
	
	@Override
	protected String getFlurryKey()
	{
		return getString(R.string.flurryApiKey);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Errors from freeing the view's bitmaps are swallowed so teardown always completes.
		try
		{
			markImageView.disposeBitmaps();
		}
		catch (Throwable e)
		{
		}
	}


	/**
	 * Writes the stretched bitmap off the UI thread, then hands the written file to
	 * ChooseProcessingActivity.
	 */
	public class SaveTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * The output path is fixed when the task is created on the UI thread, so doInBackground
		 * and onPostExecute use the same file.
		 */
		String outputPath = Utils.getFullFileName(getApplicationContext().getString(R.string.photoFolder), "jpg");

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try 
			{
				OutputStream os = new FileOutputStream(outputPath);
				stretchView.getStretchBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				// On a write failure, cancel makes AsyncTask call onCancelled instead of
				// onPostExecute, so no next screen opens and the user stays in the stretch step.
				cancel(false);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				cancel(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The saved file goes on as a one-element Uri array under the same uris key, plus a
			// flag naming this screen as the source.
			Intent intent = new Intent(self(), ChooseProcessingActivity.class);
			List<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse(outputPath));
			intent.putExtra(INTENT_PARAM_URIS,
				uris.toArray(new Uri[uris.size()]));
			intent.putExtra("start_markimage_activity", true);
			startActivity(intent);
			finish();
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}
	
}
