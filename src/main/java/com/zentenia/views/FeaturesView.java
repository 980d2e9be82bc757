/*
 * Shows a photo scaled to fit the view, with four marker images on top (two eyes, a mouth and a
 * chin) that the user drags with the multitouch controller, and reports each marker's centre as a
 * fraction of the photo's drawn size. The controller drives dragging through the four callback
 * methods: hit testing picks a marker, selecting it moves it to the top of the stack, and each
 * move re-centres it. The photo is kept apart from the marker list, so it is drawn under the
 * markers and can never be dragged. addBackgroundImage must run after layout, because the photo's
 * fit depends on the view's current width and height and each marker is placed from the photo's
 * bounds.
 */
package com.zentenia.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quatalia.thinandtall.R;
import com.zentenia.core.Utils;

import java.io.File;
import java.util.ArrayList;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

public class FeaturesView extends View implements MultiTouchObjectCanvas<FeaturesView.Img>
{
	
	/**
	 * Markers in stacking order: index 0 is drawn first and the last entry is drawn on top and hit
	 * first.
	 */
	private ArrayList<Img> mImages = new ArrayList<Img>();
	
	/**
	 * The controller calls back into this view through the MultiTouchObjectCanvas methods below.
	 */
	private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);
	
	private PointInfo currTouchPoint = new PointInfo();

	/**
	 * Bit flags tested with &; with mUIMode set to UI_MODE_ROTATE (1), the anisotropic bit (2) is
	 * clear, so the controller is told to use uniform scaling.
	 */
	private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;
	
	private int mUIMode = UI_MODE_ROTATE;
	
	private Img backgroundImage;

	/**
	 * Drawn pixel size of the photo, as returned by Img.load.
	 */
	private Point backgroundImageScale;

	

	public FeaturesView(Context context)
	{
		this(context, null);
	}

	public FeaturesView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/**
	 * Fills the bands above and below the photo in onDraw.
	 */
	private Paint blackPaint = new Paint(); 

	/**
	 * Kept so that new Img instances and resources can be created after construction.
	 */
	private Context context;

	
	
	/**
	 * The one- and two-argument constructors both end here, so init runs once for every instance.
	 */
	public FeaturesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init()
	{
		setBackgroundColor(Color.BLACK); 
		
		blackPaint.setColor(Color.rgb(0, 0, 0));
		blackPaint.setStyle(Paint.Style.FILL);
	
		blackPaint.setAntiAlias(false);
		blackPaint.setDither(true);

	}
	
	public Img getBackgroundImage()
	{		
		return backgroundImage;
	}
	
	/**
	 * Loads the photo and then places the four markers relative to it, so the photo must be loaded
	 * first. Calling it again replaces the old markers with four placed on the new photo.
	 */
	public void addBackgroundImage(String imagePath)
	{
		// Recycles the old photo's bitmap before a new one is decoded.
		if (backgroundImage != null)
		{
			backgroundImage.unload();
			backgroundImage = null;
		}
		mImages.clear();
		backgroundImage = new Img(context);
		// With a view that is not yet laid out, both sizes are 0, so load computes a fit scale of
		// 0.
		backgroundImageScale = backgroundImage.load(imagePath, getWidth(), getHeight());
	
		Resources res = context.getResources();
	
		Img leftEye = new Img(context);
		// Markers are placed at fractions of the photo's drawn area: the left eye sits 30% across
		// and 40% down.
		leftEye.load(res, R.drawable.eye, 0.3, 0.4);
		leftEye.id = "leftEye";
		mImages.add(leftEye);
		
		Img rightEye = new Img(context);
		rightEye.load(res, R.drawable.eye, 0.7, 0.4);
		rightEye.id = "rightEye";
		mImages.add(rightEye);
		
		Img mouth = new Img(context);
		mouth.load(res, R.drawable.mouth, 0.5, 0.7);
		mouth.id = "mouth";
		mImages.add(mouth);
		
		Img chin = new Img(context);
		chin.load(res, R.drawable.chin, 0.5, 0.9);
		chin.id = "chin";
		mImages.add(chin);

		invalidate();
	}
	
	/**
	 * Linear search that returns the first marker whose id matches, or null if none matches.
	 */
	private Img searchById(String id)
	{
		if (mImages != null)
		{
			for (int i = 0; i < mImages.size(); i++)
			{
				if (mImages.get(i).id.equals(id))
				{
					return mImages.get(i);
				}
			}

			return null;
		}
		else
		{
			return null;
		}
	}
	
	public PointF getLeftEyePoint()
	{
		return getIdPoint("leftEye");
	}
	
	public PointF getRightEyePoint()
	{
		return getIdPoint("rightEye");
	}	
	
	public PointF getChinPoint()
	{
		return getIdPoint("chin");
	}	
	
	public PointF getMouthPoint()
	{
		return getIdPoint("mouth");
	}	

	// returns the feature's center relative to the background image (0..1 on each axis)
	public PointF getIdPoint(String id)
	{
		PointF result = null;
		Img img = searchById(id);
		if (img != null && backgroundImage != null)
		{
			Log.d("Features", "img.getCenterX() = " + img.getCenterX() + " img.getCenterY() = " + img.getCenterY());
			Log.d("Features", "backgroundImage.minX = " + backgroundImage.minX + " backgroundImage.minY = " + backgroundImage.minY);
			Log.d("Features", "backgroundImage.getScaleX() = " + backgroundImage.getScaleX() + " backgroundImage.getScaleY() = " + backgroundImage.getScaleY());
			
			double xCenter = (img.getCenterX() - backgroundImage.minX) / backgroundImage.getScaledWidth(); 
			double yCenter = (img.getCenterY() - backgroundImage.minY) / backgroundImage.getScaledHeight(); 
			
			Log.d("Features", "xCenter = " + xCenter + " yCenter = " + yCenter);
			
			result = new PointF((float)xCenter, (float)yCenter);
		}
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (backgroundImage != null)
		{
			// Only the bands above and below the photo are filled; the photo is then drawn,
			// followed by the markers in stacking order.
			canvas.drawRect(0, 0, getWidth(), (int) backgroundImage.getMinY(), blackPaint);
			canvas.drawRect(0, (int) backgroundImage.getMaxY(), getWidth(), getHeight(), blackPaint);
			
			backgroundImage.draw(canvas);
		}
		
		int n = mImages.size();
		for (int i = 0; i < n; i++)
			mImages.get(i).draw(canvas);
	}
	
	/**
	 * Pass touch events to the MT controller
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return multiTouchController.onTouchEvent(event);
	}

	/**
	 * Walks from the end of the list so that, where markers overlap, the one drawn on top wins; a
	 * touch on the bare photo returns null.
	 */
	public Img getDraggableObjectAtPoint(PointInfo pt)
	{
		float x = pt.getX(), y = pt.getY();
		int n = mImages.size();
		Img im;
		for (int i = n - 1; i >= 0; i--)
		{
			im = mImages.get(i);
			if (im.containsPoint(x, y))
				return im;
		}
		return null;
	}

	public void selectObject(Img obj, PointInfo touchPoint)
	{
		currTouchPoint.set(touchPoint);
		
		// Removing and re-adding the marker puts it last, so it is drawn on top and hit first from
		// now on.
		if (obj != null)
		{
			// Move image to the top of the stack when selected
			mImages.remove(obj);
			mImages.add(obj);
		}
		invalidate();
	}

	public void getPositionAndScale(Img obj, PositionAndScale objPosAndScaleOut)
	{
		// Reports the marker's centre, a uniform scale equal to the mean of scaleX and scaleY,
		// per-axis scales, rotation enabled and an angle that is always 0.
		objPosAndScaleOut.set((float) obj.getCenterX(), (float) obj.getCenterY(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (float) ((obj
				.getScaleX() + obj.getScaleY()) / 2), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, (float) obj.getScaleX(),
				(float) obj.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0,  0.0f);
	}

	public boolean setPositionAndScale(Img img, PositionAndScale newImgPosAndScale, PointInfo touchPoint)
	{
		currTouchPoint.set(touchPoint);
		// Only the new centre is used; setPos resets the scale to 1, so pinch and rotate gestures
		// have no effect. A move is rejected if it would take the marker fully off screen, and the
		// view is redrawn only when the move is accepted.
		boolean ok = img.setPos(newImgPosAndScale);
		if (ok)
			invalidate();
		return ok;
	}

	// encapsulates and draws a bitmap on the screen
	public class Img
	{
		private Drawable drawable;
		/**
		 * Intrinsic size of the drawable, before scaling.
		 */
		private int width, height;
		private double scaleX, scaleY;
		private double centerX = 0.0, centerY = 0.0;
		// screen position of bounding box
		private double minX, minY, maxX, maxY;
		/**
		 * The area that setPos keeps the image inside: the view size for a photo and the screen
		 * size for a marker.
		 */
		private int displayWidth, displayHeight;
		public String id = "";
		private Context context;
		/**
		 * Pixel size of the file as decoded; only the file-based load sets these.
		 */
		double srcWidth;
		double srcHeight;
		
		public Img(Context context) 
		{
			this.context = context;
		}
		
		/**
		 * Decodes the file twice: first a bounds-only pass to read the source size, then a full
		 * decode. Scales uniformly by the smaller of view/width and view/height, and centres the
		 * image in the view. Example: view 1080x1600 and image 2000x1500 give scW 0.54 and scH
		 * about 1.07, so sc is 0.54, the drawn size is 1080x810 and the return value is that size.
		 */
		public Point load(String imgUri, int viewWidth, int viewHeight)
		{
			displayWidth = viewWidth;
			displayHeight = viewHeight;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			BitmapFactory.decodeFile(imgUri, o);
			
			File file = new File(imgUri);
			// A missing file is only reported; decoding still goes ahead.
			if (!file.exists())
			{
				Utils.reportFlurryEvent("ImageNotExist", imgUri);
			}
			

			srcHeight = o.outHeight;
			srcWidth = o.outWidth;
	
			Uri uri =Uri.parse(imgUri);
			// Used only in the report sent on a failed decode.
			String pathToFile = uri.getPath();
			
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
		    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			
			Bitmap bmp = BitmapFactory.decodeFile(imgUri, options);
			drawable = new BitmapDrawable(bmp);
				
			
			// A failed decode gives a null bitmap, which BitmapDrawable still wraps.
			if (bmp == null)
			{
				Utils.reportFlurryEvent("CantLoadImage", pathToFile);
			}
			
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
			
			float scW = (float) (displayWidth / (width * 1.0));
			float scH = (float) (displayHeight / (height * 1.0));
			
			float sc = Math.min(scW, scH);
			
			double cx = displayWidth * 0.5;
			double cy = displayHeight * 0.5;
			
			double sx = sc;
			double sy = sc;
			
			setPos(cx, cy, sx, sy);
			
			return new Point((int) (width * sx), (int) (height * sy));
		}
		
		/**
		 * Sets the bounds to the screen size, choosing the larger metric as width in landscape and
		 * as height otherwise, whatever order the metrics report them in.
		 */
		private void getMetrics(Resources res)
		{
			  DisplayMetrics metrics = res.getDisplayMetrics();
				if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					displayWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
				}
				else
				{
					displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
				}
				
				if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					displayHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
				}
				else
				{
					displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
				}
		}
		
		/**
		 * Requires the outer photo to be loaded already, because it reads the photo's bounds.
		 * Example: photo minY 395, scaled height 810, yCenter 0.4 and marker height 60 give cy =
		 * 395 + 324 + 30 = 749, so the marker's top edge sits at the 40% line. The scale is 1, and
		 * the intrinsic size is returned.
		 */
		public Point load(Resources res, int resId, double xCenter, double yCenter)
		{
			 getMetrics(res);
			
			drawable = res.getDrawable(resId);
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
			
			double cx = backgroundImage.minX + backgroundImage.getScaledWidth()*xCenter;
			double cy = backgroundImage.minY + backgroundImage.getScaledHeight()*yCenter + height / 2;
			
			setPos(cx, cy, 1, 1);
			
			return new Point(width, height);
		}

		/**
		 * Casts to BitmapDrawable, so it is suited only to the file-loaded photo. The drawable is
		 * cleared after the bitmap is recycled.
		 */
		public void unload() 
		{
			if (drawable != null) 
			{
				BitmapDrawable bd = (BitmapDrawable) drawable;
				if (bd != null)
				{
					Bitmap bitmap = bd.getBitmap();
					
					if (bitmap != null && !bitmap.isRecycled())
					{
						bitmap.recycle();
					}
				}
				drawable = null;
			}
		}
		

		public boolean setPos(PositionAndScale newImgPosAndScale)
		{
			// The controller's offsets are taken as the new centre, and the scale is reset to 1.
			return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(), 1.0f, 1.0f);
		}

		private boolean setPos(double centerX, double centerY, double scaleX, double scaleY)
		{
			// width / 2 is integer division, so with width 61 and scale 1 the half-width is 30,
			// not 30.5.
			double ws = (width / 2) * scaleX, hs = (height / 2) * scaleY;

			double newMinX = centerX - ws;
			double newMinY = centerY - hs;
			double newMaxX = centerX + ws;
			double newMaxY = centerY + hs;

			// A move is rejected only when the box lies wholly outside the bounds; partial overlap
			// is accepted. On rejection, no field changes.
			if (newMinX > displayWidth || newMaxX < 0 || newMinY > displayHeight || newMaxY < 0)
				return false;
			this.centerX = centerX;
			this.centerY = centerY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			minX = newMinX;
			minY = newMinY;
			maxX = newMaxX;
			maxY = newMaxY;
			return true;
		}

		public boolean containsPoint(float scrnX, float scrnY)
		{
			// Edges count as inside.
			return (scrnX >= minX && scrnX <= maxX && scrnY >= minY && scrnY <= maxY);
		}
		
		public void draw(Canvas canvas)
		{
			canvas.save();
			// Bounds are set again on each draw from the current box, truncated to whole pixels.
			drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);		
			drawable.draw(canvas);
			canvas.restore();
		}
			
		public Drawable getDrawable()
		{
			return drawable;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public double getScaledWidth()
		{
			return width * scaleX;
		}

		public double getScaledHeight()
		{
			return height * scaleY;
		}

		public double getCenterX()
		{
			return centerX;
		}

		public double getCenterY()
		{
			return centerY;
		}

		public double getScaleX()
		{
			return scaleX;
		}

		public double getScaleY()
		{
			return scaleY;
		}
		
		public double getRealScaleX()
		{
			Log.d("FaceInHole", "srcWidth = " + srcWidth + " width = " + width + "srcWidth / width = " + (srcWidth / width));
			// Turns the scale against the drawable's width into a scale against the file's pixels.
			// Example: srcWidth 2000, width 1000 and scaleX 0.54 give 0.54 / 2 = 0.27.
			return scaleX / (srcWidth / width);
		}

		public double getRealScaleY()
		{
			Log.d("FaceInHole", "srcHeight = " + srcHeight + " height = " + height + "srcHeight / height = " + (srcHeight / height));
			return scaleY / (srcHeight / height);
		}
		
		public double getSrcWidth()
		{
			return srcWidth;
		}

		public double getSrcHeight()
		{
			return srcHeight;
		}

		/**
		 * FeaturesView.onDraw uses the vertical extent to size the black bands.
		 */
		public double getMinX()
		{
			return minX;
		}

		public double getMaxX()
		{
			return maxX;
		}
		
        public double getMinY() 
        {
                return minY;
        }

        public double getMaxY() 
        {
                return maxY;
        }
        
		public double getDisplayWidth()
		{
			return displayWidth;
		}

		public double getDisplayHeight()
		{
			return displayHeight;
		}
	}


}
