// Small working replacement for the multi-touch controller library, which no registry here
// serves: it turns a view's touch events into single-finger drags of the canvas's objects.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T>
{
	private final MultiTouchObjectCanvas<T> objectCanvas;
	private final PointInfo currPt = new PointInfo();
	private final PositionAndScale startPosAndScale = new PositionAndScale();
	private final PositionAndScale newPosAndScale = new PositionAndScale();
	private T selectedObject;
	private float startX, startY;

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas)
	{
		this.objectCanvas = objectCanvas;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		currPt.x = event.getX();
		currPt.y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
			objectCanvas.selectObject(selectedObject, currPt);
			if (selectedObject != null)
			{
				objectCanvas.getPositionAndScale(selectedObject, startPosAndScale);
				startX = currPt.x;
				startY = currPt.y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (selectedObject != null)
			{
				PositionAndScale s = startPosAndScale;
				// Only one finger is followed here: scale and angle are copied unchanged from the
				// drag's start, and second-pointer events match no case, so nothing is
				// pinch-scaled or rotated, unlike the library, which changes them from a second
				// finger.
				newPosAndScale.set(s.xOff + currPt.x - startX, s.yOff + currPt.y - startY, s.updateScale, s.scale,
						s.updateScaleXY, s.scaleX, s.scaleY, s.updateAngle, s.angle);
				objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currPt);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selectedObject = null;
			objectCanvas.selectObject(null, currPt);
			break;
		}
		return true;
	}

	public interface MultiTouchObjectCanvas<T>
	{
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	public static class PointInfo
	{
		private float x, y;

		public float getX()
		{
			return x;
		}

		public float getY()
		{
			return y;
		}

		public void set(PointInfo other)
		{
			x = other.x;
			y = other.y;
		}
	}

	public static class PositionAndScale
	{
		private float xOff, yOff, scale, scaleX, scaleY, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY, float scaleX,
				float scaleY, boolean updateAngle, float angle)
		{
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff()
		{
			return xOff;
		}

		public float getYOff()
		{
			return yOff;
		}
	}
}
