/*
 * Shows a drawable fitted and centred in the padded content area, then lets the user pinch between
 * 1 and maxZoom times that fit and drag it with one finger. A single Matrix holds the whole
 * transform. fitImage rebuilds it whenever the drawable or the size changes, onTouchEvent adds
 * drag translations, and ScaleListener adds scales about the pinch focus. After every change,
 * fixTranslation shifts the mapped image so it is centred on any axis where it is smaller than the
 * view, and leaves no empty edge where it is larger.
 */
package it.galnetia.android.appning.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView con zoom a due dita e trascinamento. L'immagine parte adattata alla view (zoom 1)
 * e si puo' ingrandire fino a maxZoom.
 */
public class TouchImageView extends ImageView {
	
	/**
	 * The full drawable-to-content transform; every change is followed by setImageMatrix so the
	 * view redraws with it.
	 */
	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Pointer position at the previous event, used to turn each move into a drag delta.
	 */
	private final PointF last = new PointF();
	private final RectF imgRect = new RectF();
	
	/**
	 * Scale relative to the fitted image (1 means fitted), not the matrix's absolute scale;
	 * fitImage resets it.
	 */
	private float zoom = 1f;
	/**
	 * Only bounds later pinches: setMaxZoom leaves the current zoom as it is.
	 */
	private float maxZoom = 3f;
	
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// Without MATRIX scale type, setImageMatrix would have no effect on drawing.
		setScaleType(ScaleType.MATRIX);
		// Width is still 0 here, so this only resets the matrix; the real fit comes from
		// onSizeChanged.
		fitImage();
	}
	
	public void setMaxZoom(float max) {
		maxZoom = max;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Chiamato anche dal costruttore di ImageView, prima che matrix esista
		fitImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below reflects the current gesture.
		scaleDetector.onTouchEvent(event);
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				// Il trascinamento prosegue con il dito rimasto
				int idx = event.getActionIndex() == 0 ? 1 : 0;
				// Takes index 1 when index 0 lifts, else index 0, so last follows a finger still
				// down and the next move does not jump.
				last.set(event.getX(idx), event.getY(idx));
				break;
				
			case MotionEvent.ACTION_MOVE:
				// Dragging needs one finger and no pinch in progress; last is still updated so a
				// later drag starts from the current point.
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
					fixTranslation();
					setImageMatrix(matrix);
				}
				last.set(event.getX(), event.getY());
				break;
				
			default:
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	private void fitImage() {
		if (matrix == null)
			return;
		
		zoom = 1f;
		matrix.reset();
		
		Drawable d = getDrawable();
		int vw = getContentWidth();
		int vh = getContentHeight();
		// Before layout, or with no drawable or no positive intrinsic size, the matrix stays
		// identity.
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			// Content 720x1280 with drawable 1440x960: min(0.5, 1.333) = 0.5 gives 720x480,
			// translated by (0, 400) to centre it vertically.
			float scale = Math.min(vw / (float) dw, vh / (float) dh);
			matrix.setScale(scale, scale);
			matrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
		}
		setImageMatrix(matrix);
	}
	
	/**
	 * Centra l'immagine se e' piu' piccola della view, altrimenti non lascia bordi vuoti.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		
		imgRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// imgRect now holds the image bounds as currently drawn in content coordinates.
		matrix.mapRect(imgRect);
		
		matrix.postTranslate(fixDelta(imgRect.left, imgRect.right, getContentWidth()),
				fixDelta(imgRect.top, imgRect.bottom, getContentHeight()));
	}
	
	private float fixDelta(float start, float end, int viewSize) {
		float size = end - start;
		// Smaller than the view: moves start to (viewSize - size) / 2, e.g. size 400, view 720,
		// start 10 gives 160 - 10 = 150. Otherwise it closes a gap at the start or the end, and
		// returns 0 when the image already covers the view.
		if (size <= viewSize)
			return (viewSize - size) / 2f - start;
		if (start > 0)
			return -start;
		if (end < viewSize)
			return viewSize - end;
		return 0;
	}
	
	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}
	
	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Example: zoom 2.5 and factor 1.5 give 3.75, clamped to 3, so the matrix is scaled by
			// 3 / 2.5 = 1.2; the lower bound 1 stops zooming out past the fit.
			float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
			float factor = newZoom / zoom;
			zoom = newZoom;
			
			// The focus is shifted by the padding because the matrix works in content-area
			// coordinates, the same space fitImage sizes from.
			matrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
			fixTranslation();
			setImageMatrix(matrix);
			return true;
		}
	}

}
