package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a map bitmap that can be dragged, pinch-zoomed and double-tap-zoomed. The view keeps the
 * bitmap pixel at its centre and a zoom (screen pixels per bitmap pixel), from the fit-to-view
 * zoom up to four times that (at least 2).
 */
public class StaticMapView extends View {

	protected Bitmap map;
	protected float zoom;
	protected float centerX, centerY;
	private float minZoom = 1, maxZoom = 2;
	private MyPoint startCenter;
	private double startZoom;
	private boolean fitScreen;
	private boolean placed;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dest = new RectF();
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;

	public StaticMapView(Context context) {
		super(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				centerX += dx / zoom;
				centerY += dy / zoom;
				clampAndInvalidate();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = zoom * 2 > maxZoom ? minZoom : zoom * 2;
				zoomAround(target, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return map != null && onMapTap(toMapX(e.getX()), toMapY(e.getY()));
			}
		});
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * @param center bitmap pixel to show in the middle, or null for the bitmap's middle
	 * @param zoomLevel screen pixels per bitmap pixel, or 0 for the default
	 * @param fitScreen default zoom: true fits the whole bitmap in the view, false shows it 1:1
	 */
	public void setBitmap(Bitmap map, MyPoint center, double zoomLevel, boolean fitScreen) {
		this.map = map;
		this.startCenter = center;
		this.startZoom = zoomLevel;
		this.fitScreen = fitScreen;
		this.placed = false;
		if (getWidth() > 0) {
			place();
		}
		invalidate();
	}

	/** Drops and recycles the bitmap. */
	public void releaseMap() {
		if (map != null && !map.isRecycled()) {
			map.recycle();
		}
		map = null;
	}

	private void place() {
		if (map == null) {
			return;
		}
		minZoom = Math.min((float) getWidth() / map.getWidth(), (float) getHeight() / map.getHeight());
		maxZoom = Math.max(minZoom * 4, 2f);
		if (!placed) {
			zoom = startZoom > 0 ? (float) startZoom : (fitScreen ? minZoom : 1f);
			centerX = startCenter != null ? (float) startCenter.x : map.getWidth() / 2f;
			centerY = startCenter != null ? (float) startCenter.y : map.getHeight() / 2f;
			placed = true;
		}
		clampAndInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		place();
	}

	private void zoomAround(float newZoom, float focusX, float focusY) {
		if (map == null) {
			return;
		}
		float mx = toMapX(focusX), my = toMapY(focusY);
		zoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
		centerX = mx - (focusX - getWidth() / 2f) / zoom;
		centerY = my - (focusY - getHeight() / 2f) / zoom;
		clampAndInvalidate();
	}

	private void clampAndInvalidate() {
		if (map != null && zoom > 0) {
			centerX = clamp(centerX, getWidth() / (2 * zoom), map.getWidth());
			centerY = clamp(centerY, getHeight() / (2 * zoom), map.getHeight());
		}
		invalidate();
	}

	/** Keeps the bitmap covering the view; a bitmap smaller than the view stays centred. */
	private static float clamp(float c, float half, float size) {
		if (2 * half >= size) {
			return size / 2;
		}
		return Math.max(half, Math.min(size - half, c));
	}

	protected float toScreenX(float mapX) {
		return getWidth() / 2f + (mapX - centerX) * zoom;
	}

	protected float toScreenY(float mapY) {
		return getHeight() / 2f + (mapY - centerY) * zoom;
	}

	protected float toMapX(float screenX) {
		return centerX + (screenX - getWidth() / 2f) / zoom;
	}

	protected float toMapY(float screenY) {
		return centerY + (screenY - getHeight() / 2f) / zoom;
	}

	/** Moves the view so the given bitmap pixel is in the middle. */
	protected void centerOn(float mapX, float mapY) {
		centerX = mapX;
		centerY = mapY;
		clampAndInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (map == null) {
			return false;
		}
		scaleGestures.onTouchEvent(event);
		if (!scaleGestures.isInProgress()) {
			gestures.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (map == null || map.isRecycled() || !placed) {
			return;
		}
		dest.set(toScreenX(0), toScreenY(0), toScreenX(map.getWidth()), toScreenY(map.getHeight()));
		canvas.drawBitmap(map, null, dest, paint);
		drawOverlay(canvas);
	}

	/** Draws on top of the bitmap, in screen coordinates (see {@link #toScreenX}). */
	protected void drawOverlay(Canvas canvas) {
	}

	/** A single tap at the given bitmap pixel; true if handled. */
	protected boolean onMapTap(float mapX, float mapY) {
		return false;
	}
}
