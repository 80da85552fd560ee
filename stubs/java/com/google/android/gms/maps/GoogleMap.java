// Stand-in for Google Maps' GoogleMap: keeps markers, circles, camera, padding and listener (readable by tests) and draws them on a plain view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private final int[] padding = new int[4];
	private OnMarkerClickListener markerClickListener;
	private MapView view;
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			if (view != null)
				view.invalidate();
		}
	};

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, redraw);
		markers.add(m);
		redraw.run();
		return m;
	}

	public Circle addCircle(CircleOptions options) {
		Circle c = new Circle(options);
		circles.add(c);
		redraw.run();
		return c;
	}

	public void clear() {
		markers.clear();
		circles.clear();
		redraw.run();
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target != null ? update.target : camera.target, update.zoom);
		redraw.run();
	}

	public void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
		redraw.run();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// --- read by tests ---

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	public List<Circle> getCircles() {
		return Collections.unmodifiableList(new ArrayList<Circle>(circles));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** left, top, right, bottom */
	public int[] getPadding() {
		return padding.clone();
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}

	/** What a tap on the marker does: the click listener's answer (false when none). */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	View createView(Context context) {
		view = new MapView(context);
		return view;
	}

	void detachView() {
		view = null;
	}

	/** Web Mercator drawing of the circles and markers around the camera target. */
	private final class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapView(Context context) {
			super(context);
			setBackgroundColor(0xffe5e3df);
		}

		private float[] toScreen(LatLng p) {
			double scale = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
			double[] a = project(p, scale), c = project(camera.target, scale);
			float cx = padding[0] + (getWidth() - padding[0] - padding[2]) / 2f;
			float cy = padding[1] + (getHeight() - padding[1] - padding[3]) / 2f;
			return new float[] { (float) (cx + a[0] - c[0]), (float) (cy + a[1] - c[1]) };
		}

		private double[] project(LatLng p, double scale) {
			double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
			return new double[] { (p.longitude + 180) / 360 * scale, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale };
		}

		private RectF bounds(Marker m) {
			float[] p = toScreen(m.getPosition());
			Bitmap b = m.getIcon() != null ? m.getIcon().getBitmap() : null;
			float w = b != null ? b.getWidth() : 16 * getResources().getDisplayMetrics().density;
			float h = b != null ? b.getHeight() : w;
			return new RectF(p[0] - w / 2, p[1] - h, p[0] + w / 2, p[1]);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float density = getResources().getDisplayMetrics().density;
			for (Circle c : circles) {
				if (c.getCenter() == null)
					continue;
				float[] p = toScreen(c.getCenter());
				double metersPerPx = 156543.03392 * Math.cos(Math.toRadians(c.getCenter().latitude)) / Math.pow(2, camera.zoom) / density;
				float r = (float) (c.getRadius() / metersPerPx);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(c.getFillColor());
				canvas.drawCircle(p[0], p[1], r, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(c.getStrokeWidth());
				paint.setColor(c.getStrokeColor());
				canvas.drawCircle(p[0], p[1], r, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			for (Marker m : markers) {
				if (m.getPosition() == null)
					continue;
				RectF r = bounds(m);
				Bitmap b = m.getIcon() != null ? m.getIcon().getBitmap() : null;
				if (b != null) {
					canvas.drawBitmap(b, r.left, r.top, null);
				} else {
					paint.setColor(Color.RED);
					canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				for (int i = markers.size() - 1; i >= 0; i--) {
					Marker m = markers.get(i);
					if (m.getPosition() != null && bounds(m).contains(e.getX(), e.getY())) {
						clickMarker(m);
						break;
					}
				}
			}
			return true;
		}
	}
}
