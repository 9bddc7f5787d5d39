// Stand-in for Google's Maps v1 add-on (com.google.android.maps.MapView), written from the app's calls.
// A renderer stand-in: no base imagery (a plain background with the 256 px tile grid), but the projection is
// spherical Web-Mercator with 256 px tiles at Google zoom levels 1..21, so overlays and custom tiles line up.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int TILE = 256;
	private static final double MAX_LAT = 85.05112877980659;

	// centre in normalised Mercator units: x 0..1 west to east, y 0..1 north to south
	private volatile double centerX = 0.5, centerY = 0.5;
	private volatile int zoom = MIN_ZOOM;
	private boolean satellite;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private final Paint gridPaint = new Paint();

	private Scroller scroller;
	private GeoPoint animTarget;
	private boolean hasPendingSpan;
	private int pendingLatSpan, pendingLonSpan;

	private VelocityTracker velocity;
	private float downX, downY, lastX, lastY;
	private boolean tapCandidate;
	private int touchSlop, minFling, maxFling;
	private ZoomButtonsController zoomButtons;

	/**
	 * The apiKey is ignored in this stub, while the add-on's MapView uses it to load map data.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * This stub accepts any Context, unlike the add-on's MapView, which throws unless it is
	 * created inside a MapActivity.
	 */
	private void init(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
		gridPaint.setStrokeWidth(1);
	}

	public MapController getController() {
		return controller;
	}

	/** The same live list on every call; drawn in list order. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(e6(latOf(centerY)), e6(lonOf(centerX)));
	}

	/** Visible latitude span, micro-degrees. */
	public int getLatitudeSpan() {
		double half = getHeight() / 2.0 / worldSize();
		return e6(latOf(centerY - half) - latOf(centerY + half));
	}

	/** Visible longitude span, micro-degrees (at most 360 degrees). */
	public int getLongitudeSpan() {
		return e6(Math.min(360.0, getWidth() / worldSize() * 360.0));
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** No imagery exists in this stand-in; the flag only changes the background shade. */
	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomButtons == null) {
			zoomButtons = new ZoomButtonsController(this);
			zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				public void onZoom(boolean zoomIn) {
					applyZoom(zoom + (zoomIn ? 1 : -1));
					updateZoomButtons();
				}

				public void onVisibilityChanged(boolean visible) {
					if (visible)
						updateZoomButtons();
				}
			});
		} else if (!on && zoomButtons != null) {
			zoomButtons.setVisible(false);
			zoomButtons = null;
		}
	}

	private void updateZoomButtons() {
		if (zoomButtons != null) {
			zoomButtons.setZoomInEnabled(zoom < MAX_ZOOM);
			zoomButtons.setZoomOutEnabled(zoom > MIN_ZOOM);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (zoomButtons != null)
			zoomButtons.setVisible(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
		if (hasPendingSpan && getWidth() > 0 && getHeight() > 0)
			fitSpan(pendingLatSpan, pendingLonSpan);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			double size = worldSize();
			setCenterNorm(scroller.getCurrX() / size, scroller.getCurrY() / size);
			if (scroller.isFinished())
				animTarget = null;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (zoomButtons != null && action == MotionEvent.ACTION_DOWN)
			zoomButtons.setVisible(true);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(ev, this)) {
				tapCandidate = false;
				invalidate();
				return true;
			}
		}
		float x = ev.getX(), y = ev.getY();
		if (velocity == null)
			velocity = VelocityTracker.obtain();
		else if (action == MotionEvent.ACTION_DOWN)
			velocity.clear();
		velocity.addMovement(ev);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			animTarget = null;
			downX = lastX = x;
			downY = lastY = y;
			tapCandidate = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (tapCandidate && Math.hypot(x - downX, y - downY) > touchSlop)
				tapCandidate = false;
			if (!tapCandidate) {
				double size = worldSize();
				setCenterNorm(centerX - (x - lastX) / size, centerY - (y - lastY) / size);
				lastX = x;
				lastY = y;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tapCandidate) {
				GeoPoint p = projection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this))
						break;
				}
			} else {
				velocity.computeCurrentVelocity(1000, maxFling);
				float vx = velocity.getXVelocity(), vy = velocity.getYVelocity();
				if (Math.hypot(vx, vy) > minFling) {
					int size = (int) worldSize();
					int cx = (int) (centerX * size), cy = (int) (centerY * size);
					scroller.fling(cx, cy, (int) -vx, (int) -vy, cx - size, cx + size, 0, size);
				}
			}
			tapCandidate = false;
			velocity.recycle();
			velocity = null;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			tapCandidate = false;
			velocity.recycle();
			velocity = null;
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(70, 80, 70) : Color.rgb(236, 232, 224));
		drawGrid(canvas);
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay o : overlays)
			again |= o.draw(canvas, this, false, when);
		super.dispatchDraw(canvas);
		if (again)
			invalidate();
	}

	private void drawGrid(Canvas canvas) {
		gridPaint.setColor(satellite ? Color.rgb(95, 105, 95) : Color.rgb(215, 210, 200));
		int w = getWidth(), h = getHeight();
		double size = worldSize();
		double left = centerX * size - w / 2.0, top = centerY * size - h / 2.0;
		float yTop = (float) Math.max(0, -top), yBottom = (float) Math.min(h, size - top);
		for (double x = Math.ceil(left / TILE) * TILE - left; x < w; x += TILE)
			canvas.drawLine((float) x, yTop, (float) x, yBottom, gridPaint);
		for (double y = Math.ceil(Math.max(0, top) / TILE) * TILE - top; y < yBottom; y += TILE)
			canvas.drawLine(0, (float) y, w, (float) y, gridPaint);
	}

	/* ---- controller operations ---- */

	void moveTo(GeoPoint p, boolean animate) {
		int w = getWidth();
		if (!animate || w == 0) {
			scroller.forceFinished(true);
			animTarget = null;
			setCenterNorm(mercX(p.getLongitudeE6() / 1E6), mercY(p.getLatitudeE6() / 1E6));
		} else {
			int size = (int) worldSize();
			double dx = mercX(p.getLongitudeE6() / 1E6) - centerX;
			dx -= Math.floor(dx + 0.5);
			int sx = (int) (centerX * size), sy = (int) (centerY * size);
			scroller.startScroll(sx, sy, (int) (dx * size), (int) (mercY(p.getLatitudeE6() / 1E6) * size) - sy, 500);
			animTarget = p;
		}
		postInvalidate();
	}

	int applyZoom(int z) {
		if (!scroller.isFinished()) {
			scroller.forceFinished(true);
			if (animTarget != null)
				setCenterNorm(mercX(animTarget.getLongitudeE6() / 1E6), mercY(animTarget.getLatitudeE6() / 1E6));
			animTarget = null;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		hasPendingSpan = false;
		postInvalidate();
		return zoom;
	}

	void fitSpan(int latSpanE6, int lonSpanE6) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			// not laid out yet: fit on the first layout
			hasPendingSpan = true;
			pendingLatSpan = latSpanE6;
			pendingLonSpan = lonSpanE6;
			return;
		}
		hasPendingSpan = false;
		int z = Integer.MAX_VALUE;
		double lonSpan = Math.abs(lonSpanE6) / 1E6, latSpan = Math.abs(latSpanE6) / 1E6;
		if (lonSpan > 0)
			z = (int) Math.floor(log2(w * 360.0 / (lonSpan * TILE)));
		if (latSpan > 0) {
			double lat = latOf(centerY);
			double dy = mercY(lat - latSpan / 2) - mercY(lat + latSpan / 2);
			if (dy > 0)
				z = Math.min(z, (int) Math.floor(log2(h / (dy * TILE))));
		}
		if (z != Integer.MAX_VALUE)
			applyZoom(z);
	}

	/* ---- Web-Mercator ---- */

	private double worldSize() {
		return (double) TILE * (1L << zoom);
	}

	private void setCenterNorm(double x, double y) {
		centerX = x - Math.floor(x);
		centerY = Math.max(0, Math.min(1, y));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}

	private static int e6(double deg) {
		return (int) Math.round(deg * 1E6);
	}

	private static double mercX(double lon) {
		return (lon + 180.0) / 360.0;
	}

	private static double mercY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static double lonOf(double x) {
		return x * 360.0 - 180.0;
	}

	private static double latOf(double y) {
		y = Math.max(0, Math.min(1, y));
		return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
	}

	private class MercatorProjection implements Projection {

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double size = worldSize();
			double dx = mercX(in.getLongitudeE6() / 1E6) - centerX;
			dx -= Math.floor(dx + 0.5);
			out.x = (int) Math.round(dx * size + getWidth() / 2.0);
			out.y = (int) Math.round((mercY(in.getLatitudeE6() / 1E6) - centerY) * size + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double nx = centerX + (x - getWidth() / 2.0) / size;
			nx -= Math.floor(nx);
			double ny = centerY + (y - getHeight() / 2.0) / size;
			return new GeoPoint(e6(latOf(ny)), e6(lonOf(nx)));
		}
	}
}
