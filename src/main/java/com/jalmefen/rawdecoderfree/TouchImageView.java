package com.jalmefen.rawdecoderfree;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch, from the fitted size up to maxZoom times it, and pans with
 * a one-finger drag. The image never leaves a gap at an edge that it could cover.
 */
public class TouchImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float maxZoom = 3;
	private float zoom = 1;
	private float lastX, lastY;
	private boolean dragging;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1 / zoom, Math.min(maxZoom / zoom, detector.getScaleFactor()));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return false;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			// The fitted image is where zooming starts.
			matrix.set(getImageMatrix());
			zoom = 1;
			setScaleType(ScaleType.MATRIX);
		}
		scaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			dragging = true;
		} else if (event.getPointerCount() > 1) {
			dragging = false;
		} else if (action == MotionEvent.ACTION_MOVE && dragging) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			keepInView();
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	/**
	 * Lets a surrounding pager take the drag unless the zoomed image goes on in that direction.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (getDrawable() == null) {
			return false;
		}
		RectF r = imageRect(getImageMatrix());
		return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
	}

	private RectF imageRect(Matrix m) {
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		m.mapRect(r);
		return r;
	}

	private void keepInView() {
		RectF r = imageRect(matrix);
		matrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	/**
	 * Centres an image smaller than the view, else closes a gap at either edge.
	 */
	private static float correction(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
