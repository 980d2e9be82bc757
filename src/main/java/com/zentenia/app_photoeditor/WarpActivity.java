/*
 * Shows a photo in warpView for freehand warping with pull, push, move and eraser tools, then
 * saves the warped image and moves on to ChooseProcessingActivity. initData turns the incoming
 * uris into file paths, falling back to the path stored under the "Warp" preferences, which
 * MarkImageActivity shares. On first window focus, a display-sized thumbnail is loaded into
 * warpView for editing. On Next, SaveTask decodes the original file again, has warpView redraw its
 * warp onto that bitmap and writes the result, with the screen locked under a progress bar while
 * it runs.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zentenia.views.WarpView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WarpActivity extends BaseActivity
{
	public static final String INTENT_PARAM_URIS = "uris";
	private ImageView back, next, restore, grid;
	private ImageView toolPull, toolPush, toolMove, toolEraser;
	private WarpView warpView;
	/**
	 * Set from the start_from_camera extra; only system Back consults it.
	 */
	private boolean returnToCameraActivity = false;
	/**
	 * Paths of the images from the intent; only the first one is previewed, stored, and decoded
	 * again when saving.
	 */
	private ArrayList<String> originalFileNames = new ArrayList<String>();
	/**
	 * Makes onWindowFocusChanged build the preview on the first focus only.
	 */
	private boolean firstStart = true;
	/**
	 * Display-sized thumbnail used for editing; recycled before each reload.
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
		Banner.show(WarpActivity.this);			
		Banner.loadBanner(WarpActivity.this, 1, getString(R.string.adUnitIdInterstitial), false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		warpView.invalidate();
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
		restore = findViewById(R.id.restore);
		grid = findViewById(R.id.grid);
				
		toolPull = findViewById(R.id.toolPull);
		toolPush = findViewById(R.id.toolPush);
		toolMove = findViewById(R.id.toolMove);
		toolEraser = findViewById(R.id.toolEraser);

		imgLockScreen = findViewById(R.id.imgLockScreen);
		bar = findViewById(R.id.activity_document_touch_bar);
		warpView = findViewById(R.id.warpView);
		adView = findViewById(R.id.adView);
		
		// Restore and grid only forward to warpView, which holds their behaviour.
		restore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				warpView.restore();
			}
		});
		
		grid.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				warpView.toggleGrid();
			}
		});

		toolPull.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Each tool handler also switches its own icon on and the others off.
				warpView.setMode(WarpView.MODE_PULL);
				toolPull.setImageResource(R.drawable.tool_pull_on);
				toolPush.setImageResource(R.drawable.tool_push_off);
				toolMove.setImageResource(com.smsbackupandroid.lib.R.drawable.tool_move_off);
				toolEraser.setImageResource(R.drawable.tool_eraser_off);
			}
		});

		toolPush.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				warpView.setMode(WarpView.MODE_PUSH);
				toolPull.setImageResource(R.drawable.tool_pull_off);
				toolPush.setImageResource(R.drawable.tool_push_on);
				toolMove.setImageResource(com.smsbackupandroid.lib.R.drawable.tool_move_off);
				toolEraser.setImageResource(R.drawable.tool_eraser_off);
			}
		});

		toolMove.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				warpView.setMode(WarpView.MODE_MOVE);
				toolPull.setImageResource(R.drawable.tool_pull_off);
				toolPush.setImageResource(R.drawable.tool_push_off);
				toolMove.setImageResource(com.smsbackupandroid.lib.R.drawable.tool_move_on);
				toolEraser.setImageResource(R.drawable.tool_eraser_off);
			}
		});

		toolEraser.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				warpView.setMode(WarpView.MODE_ERASER);
				toolPull.setImageResource(R.drawable.tool_pull_off);
				toolPush.setImageResource(R.drawable.tool_push_off);
				toolMove.setImageResource(com.smsbackupandroid.lib.R.drawable.tool_move_off);
				toolEraser.setImageResource(R.drawable.tool_eraser_on);
			}
		});
		
		// The banner is made visible and loaded only when ads are not hidden.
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
				// The on-screen back button always goes to the camera preview, unlike system Back,
				// which checks returnToCameraActivity.
				Intent intent = new Intent (self(), CameraPreviewActivity.class);
		    	startActivity(intent);
		    	finish();
			}
		});

		next.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new task is built on each press, since an AsyncTask instance can be executed
				// only once.
				SaveTask saveTask = new SaveTask();
				saveTask.execute();
			}
		});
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
		// is reused.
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
			// Only the first path is stored; the uris array must hold at least one entry, since
			// get(0) is read here.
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

		// Built on first focus rather than in onCreate so warpView has usually been measured;
		// createAndConfigurePreview falls back to the display size if it has not.
		if (firstStart)
		{
			createAndConfigurePreview(originalFileNames.get(0));
			firstStart = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves to the camera preview when started from the camera and to the home screen class
		// otherwise, finishing this activity either way.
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
	
	public boolean IsAdsHidden()
	{
		// Ads are hidden if show_ads is false, the package name contains "full", remove_ads is on,
		// or the trial period is running; any single one is enough.
		return !getResources().getBoolean(R.bool.show_ads) || isFullVersion() || 
				SettingsHelper.getBoolean(this, "remove_ads", false) ||
				MarketingHelper.isTrialPeriod(this);
	}
	
	@Override
	protected boolean isFullVersion() {
		return getPackageName().contains("full");
	}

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
			// The previous thumbnail is recycled before a new one is loaded, so reloads from
			// onNewIntent don't keep old bitmaps alive.
			if (mBitmap != null && !mBitmap.isRecycled())
			{
				mBitmap.recycle();
			}
			// Uses the view's size once it is laid out and the display size before that.
			int w = warpView.getWidth() > 0 ? warpView.getWidth() : getProcImageViewWidth();
			int h = warpView.getHeight() > 0 ? warpView.getHeight() : getProcImageViewHeight();
			
			mBitmap = Utils.getThumbnailFromPath(fileName, w, h);
			
			warpView.setWarpBitmap(mBitmap);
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
	
	/**
	 * Shows the progress bar and overlay while SaveTask runs; unlockScreen hides both and is
	 * called on success and on cancel.
	 */
	private void lockScreen()
	{
		bar.setVisibility(View.VISIBLE);
		imgLockScreen.setVisibility(View.VISIBLE);
	}

	private void unlockScreen()
	{
		bar.setVisibility(View.INVISIBLE);
		imgLockScreen.setVisibility(View.INVISIBLE);
	}

	@Override
	protected int getRootLayout()
	{
		return R.layout.activity_warp;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.activity_warp;
	}

	@Override
	protected int getLandscapeLayout()
	{
		return R.layout.activity_warp;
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
			warpView.disposeBitmaps();
		}
		catch (Throwable e)
		{
		}
	}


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
			lockScreen();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The original file is decoded again at its own size instead of reusing the display
			// thumbnail, and warpView redraws its warp onto it before the result is written.
			String inFn = originalFileNames.get(0);
			try 
			{
				Bitmap bm = BitmapFactory.decodeFile(inFn);
				warpView.recalcAndDraw(bm);
				OutputStream os = new FileOutputStream(outputPath);
				warpView.getWarpBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
				// The view's bitmaps and the decoded bitmap are freed before the task ends; the
				// screen itself is left in onPostExecute.
				warpView.disposeBitmaps();
				if(bm != null && !bm.isRecycled()){
					bm.recycle();
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				// On failure, cancel makes AsyncTask call onCancelled instead of onPostExecute, so
				// no next screen opens.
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
			// The lock is lifted, then the saved file goes on as a one-element Uri array under the
			// uris key with a flag naming this screen as the source.
			unlockScreen();
			Intent intent = new Intent(self(), ChooseProcessingActivity.class);
			List<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse(outputPath));
			intent.putExtra(INTENT_PARAM_URIS,
				uris.toArray(new Uri[uris.size()]));
			intent.putExtra("start_warp_activity", true);
			startActivity(intent);
			finish();
		}

		@Override
		protected void onCancelled()
		{
			// The screen is unlocked on failure too, so the overlay does not stay over the editor.
			unlockScreen();
			super.onCancelled();
		}
	}
	
}
