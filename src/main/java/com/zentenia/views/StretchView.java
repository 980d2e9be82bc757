/*
 * Shows a bitmap centred in a custom view and builds stretched copies of it along one axis. The
 * image is cut at fractional positions along that axis, each inner slice is scaled by a factor,
 * the first and last slices keep their size, and the slices are drawn end to end into a new
 * transparent bitmap. setBitmap must run before setStretchFactor, because stretching reads the
 * untouched source in bitmap while mBitmap holds what is drawn. The measure and size callbacks
 * record the view size that onDraw uses for centring.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quatalia.thinandtall.R;

import java.util.List;

public class StretchView extends View {

	/**
	 * Source image kept unchanged by stretching, so each stretch starts from the original.
	 */
	private Bitmap bitmap;
	/**
	 * Image actually drawn: the resource default, then the setBitmap copy, then each stretch
	 * result.
	 */
	private Bitmap mBitmap;
	private Matrix mapMat;
	private int viewHeight;
	private int viewWidth;
	@SuppressWarnings("unused")
	private RectF picRect;
	private Paint bmpPaint;
	private Paint paintRect;
	private RectF[] parts;
	@SuppressWarnings("unused")
	private int stretchType;
	@SuppressWarnings("unused")
	private float stretchFactor;
	private boolean markerAllowed;

	public StretchView(Context context) {
		super(context);
		init(context);
	}

	public StretchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StretchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Until setBitmap is called, the view shows the drawable resource decoded here.
	 */
	private void init(Context context) {
		mBitmap = BitmapFactory.decodeResource(context.getResources(),
		R.drawable.bw_on);
		paintRect = new Paint();
		paintRect.setColor(Color.RED);
		paintRect.setStrokeWidth(5);
		paintRect.setStyle(Paint.Style.STROKE);
		bmpPaint = new Paint();
	}

	public void drawMarkers(boolean toDraw) {
		this.markerAllowed = toDraw;
		invalidate();
	}

	/**
	 * Replaces the displayed image with a stretch of the stored source. Because the source is
	 * never overwritten, calling this twice with factor 2 gives a 2x result, not 4x.
	 */
	public void setStretchFactor(List<Float> points, boolean horizontal,
			float factor) {
		if (horizontal) {
			mBitmap = getHorizontalStretchedPicture(bitmap, points, factor);
		} else {
			mBitmap = getVerticalStretchedPicture(bitmap, points, factor);
		}
		invalidate();
	}
	
	public Bitmap getStretchBitmap(){
		return mBitmap;
	}
	
	/**
	 * Expects points to hold at least two ascending fractions of the width. Example: width 100,
	 * points [0.2, 0.8] and factor 2 give slices 0–20, 20–80 and 80–100. The output width is 20 +
	 * 60*2 + 20 = 160.
	 */
	public Bitmap getHorizontalStretchedPicture(Bitmap bitmap, List<Float> points, float factor){
		Bitmap part = null;
		RectF partRect = null;
		int heightOfBitmap = bitmap.getHeight();
		int offset = 0;
		float widthOfBitmap = 0.0f;
		RectF[] partsOfBitmap = new RectF[points.size() + 1];
		// Slice i spans from the previous cut (or 0) to cut i. The trailing slice up to the full
		// width is created only when the loop reaches the last cut inside the else branch.
		for(int i = 0; i < points.size(); i++){
			if(i == 0){
				partsOfBitmap[i] = new RectF();
				partsOfBitmap[i].left = 0;
				partsOfBitmap[i].top = 0;
				partsOfBitmap[i].right = bitmap.getWidth() * points.get(i);
				partsOfBitmap[i].bottom = bitmap.getHeight();
			}
			else{
				partsOfBitmap[i] = new RectF();
				partsOfBitmap[i].left = bitmap.getWidth() * points.get(i - 1);
				partsOfBitmap[i].top = 0;
				partsOfBitmap[i].right = bitmap.getWidth() * points.get(i);
				partsOfBitmap[i].bottom = bitmap.getHeight();
				if(i == points.size() - 1){
					partsOfBitmap[i + 1] = new RectF();
					partsOfBitmap[i + 1].left = bitmap.getWidth() * points.get(i);
					partsOfBitmap[i + 1].top = 0;
					partsOfBitmap[i + 1].right = bitmap.getWidth();
					partsOfBitmap[i + 1].bottom = bitmap.getHeight();
				}
			}
		}
		// only the inner parts are scaled; the first and last keep their size
		for(int i = 0; i < partsOfBitmap.length; i++){
			float scale = 0.0f;
			if(i == 0 || i >= partsOfBitmap.length - 1){
				scale = 1.0f;
			}
			else{
				scale = factor;
			}
			widthOfBitmap += partsOfBitmap[i].width() * scale;
		}
		// The float total is truncated to whole pixels for the output size.
		Bitmap dstBitmap = Bitmap.createBitmap((int)widthOfBitmap, heightOfBitmap, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBitmap);
		// Clearing makes any pixels left uncovered by the slices transparent.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		for(int i = 0; i < partsOfBitmap.length; i++){
			Matrix mapMat = new Matrix();
			if(i == 0 || i >= partsOfBitmap.length - 1){
				mapMat.setScale(1.0f, 1.0f);
			}
			else{
				mapMat.setScale(factor, 1.0f);
			}
			partRect = partsOfBitmap[i];
			// The matrix scales the cropped slice horizontally while it is extracted. The next
			// offset advances by the slice's real pixel width, so slices meet with no gap.
			part = Bitmap.createBitmap(bitmap, (int)partsOfBitmap[i].left, (int)partsOfBitmap[i].top, (int)partsOfBitmap[i].width(), (int)partsOfBitmap[i].height(), mapMat, true);
			canvas.drawBitmap(part, offset, 0, null);
			offset = offset + part.getWidth();
		}
		if(partRect != null && !part.isRecycled()){
			part.recycle();
		}
		return dstBitmap;
	}

	/**
	 * Mirrors the horizontal version along the height. Example: height 200, points [0.5, 0.75] and
	 * factor 3 give slices of 100, 50 and 50 pixels, so the output is 100 + 150 + 50 = 300 high.
	 */
	public Bitmap getVerticalStretchedPicture(Bitmap bitmap, List<Float> points, float factor) {
		Bitmap part = null;
		RectF partRect = null;
		int widthOfBitmap = bitmap.getWidth();
		int offset = 0;
		float heightOfBitmap = 0.0f;
		RectF[] partsOfBitmap = new RectF[points.size() + 1];
		for(int i = 0; i < points.size(); i++){
			if(i == 0){
				partsOfBitmap[i] = new RectF();
				partsOfBitmap[i].left = 0;
				partsOfBitmap[i].top = 0;
				partsOfBitmap[i].right = bitmap.getWidth();
				partsOfBitmap[i].bottom = bitmap.getHeight() * points.get(i);
			}
			else{
				partsOfBitmap[i] = new RectF();
				partsOfBitmap[i].left = 0;
				partsOfBitmap[i].top = bitmap.getHeight() * points.get(i - 1);
				partsOfBitmap[i].right = bitmap.getWidth();
				partsOfBitmap[i].bottom = bitmap.getHeight() * points.get(i);
				if(i == points.size() - 1){
					partsOfBitmap[i + 1] = new RectF();
					partsOfBitmap[i + 1].left = 0;
					partsOfBitmap[i + 1].top = bitmap.getHeight() * points.get(i);
					partsOfBitmap[i + 1].right = bitmap.getWidth();
					partsOfBitmap[i + 1].bottom = bitmap.getHeight();
				}
			}
		}
		for(int i = 0; i < partsOfBitmap.length; i++){
			float scale = 0.0f;
			if(i == 0 || i >= partsOfBitmap.length - 1){
				scale = 1.0f;
			}
			else{
				scale = factor;
			}
			heightOfBitmap += partsOfBitmap[i].height() * scale;
		}
		Bitmap dstBitmap = Bitmap.createBitmap(widthOfBitmap, (int)heightOfBitmap, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dstBitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		for(int i = 0; i < partsOfBitmap.length; i++){
			Matrix mapMat = new Matrix();
			if(i == 0 || i >= partsOfBitmap.length - 1){
				mapMat.setScale(1.0f, 1.0f);
			}
			else{
				mapMat.setScale(1.0f, factor);
			}
			partRect = partsOfBitmap[i];
			part = Bitmap.createBitmap(bitmap, (int)partRect.left, (int)partRect.top, (int)partRect.width(), (int)partRect.height(), mapMat, true);
			canvas.drawBitmap(part, 0, offset, null);
			offset = offset + part.getHeight();
		}
		if(partRect != null && !part.isRecycled()){
			part.recycle();
		}
		return dstBitmap;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			// Centres by integer halves. A 160-wide bitmap in a 400-wide view starts at x = 120. A
			// bitmap wider than the view gets a negative offset and is cropped on both sides.
			canvas.drawBitmap(mBitmap,
					viewWidth / 2 - mBitmap.getWidth() / 2,
					viewHeight / 2 - mBitmap.getHeight() / 2, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the measured size so onDraw can centre before onSizeChanged has run.
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth = w;
		this.viewHeight = h;
	}

	public void setBitmap(Bitmap bitmap) {
		// Two separate mutable ARGB_8888 copies are taken, so later stretches, which replace only
		// mBitmap, never alter the stored source.
		mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		invalidate();
	}
}
