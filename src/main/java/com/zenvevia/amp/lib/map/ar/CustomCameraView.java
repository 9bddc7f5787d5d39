/*
 * Shows the camera preview and draws a label for each location inside the camera's angle of view
 * at the given heading. surfaceCreated opens the camera and reads its view angles, and
 * surfaceChanged sets the display turn and preview size. addIfVisible turns bearings into
 * positions across the view, keeps the nearest labels and stores them together with the
 * orientation under the labels lock. onDraw reads them under the same lock.
 */
package com.zenvevia.amp.lib.map.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvevia.amp.lib.DistanceConverter;
import com.zenvevia.amp.lib.map.AmpLocation;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera preview with a label (name and distance) for each location that lies within the camera's
 * field of view in the current compass heading. The nearest MAX_LABELS are shown, the nearest
 * lowest on the screen. In landscape the labels are turned to read upright and spread along the
 * long side.
 */
public class CustomCameraView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CustomCameraView";
	/**
	 * Used for both angles until the camera reports its own.
	 */
	private static final float DEFAULT_FIELD_OF_VIEW = 50f;
	private static final int MAX_LABELS = 8;

	private final int screenWidth;
	private final int screenHeight;
	private final int statusBarHeight;
	private final int tabBarHeight;
	private Camera camera;
	private float horizontalViewAngle = DEFAULT_FIELD_OF_VIEW;
	private float verticalViewAngle = DEFAULT_FIELD_OF_VIEW * 3 / 4;
	/**
	 * Written in addIfVisible and read in onDraw, each holding this list's lock.
	 */
	private final List<Label> labels = new ArrayList<Label>();
	private int orientation = ArMapActivity.PORTRAIT;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DecimalFormat milesFormat = new DecimalFormat("0.00");

	private static class Label {
		String name;
		float distance;
		/** -1 (left edge of the view) .. 1 (right edge) */
		float across;
	}

	public CustomCameraView(Context ctx, int screenWidth, int screenHeight, int statusBarHeight, int tabBarHeight) {
		super(ctx);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.statusBarHeight = statusBarHeight;
		this.tabBarHeight = tabBarHeight;
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// SurfaceView skips onDraw unless this is cleared, and the labels are drawn there.
		setWillNotDraw(false);
		float density = ctx.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14 * density);
		boxPaint.setColor(Color.argb(160, 0, 0, 0));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			Camera.Parameters params = camera.getParameters();
			// A value of 0 or less leaves the default angle in place.
			if (params.getHorizontalViewAngle() > 0) {
				horizontalViewAngle = params.getHorizontalViewAngle();
			}
			if (params.getVerticalViewAngle() > 0) {
				verticalViewAngle = params.getVerticalViewAngle();
			}
		} catch (IOException e) {
			Log.e(TAG, "no camera preview", e);
			// On failure the camera is released and set to null, so surfaceChanged does nothing.
			releaseCamera();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera unavailable", e);
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null) {
			return;
		}
		camera.stopPreview();
		Camera.Parameters params = camera.getParameters();
		boolean portrait = height > width;
		// The preview is turned 90 degrees when the surface is taller than wide.
		camera.setDisplayOrientation(portrait ? 90 : 0);
		Camera.Size best = null;
		int want = portrait ? height : width;
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			// Only width is compared: the supported size whose width is closest to the surface's
			// long side wins.
			if (best == null || Math.abs(size.width - want) < Math.abs(best.width - want)) {
				best = size;
			}
		}
		if (best != null) {
			params.setPreviewSize(best.width, best.height);
			camera.setParameters(params);
		}
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Replaces the labels with those of the locations in the field of view.
	 * @param orientation ArMapActivity.PORTRAIT, LANDSCAPE_LEFT or LANDSCAPE_RIGHT
	 * @param heading true heading of the camera, in degrees
	 */
	public void addIfVisible(List<AmpLocation> locations, Location current, int orientation, float heading) {
		// the camera is held sideways in portrait, so its narrow angle is then horizontal
		float fov = orientation == ArMapActivity.PORTRAIT ? verticalViewAngle : horizontalViewAngle;
		List<Label> visible = new ArrayList<Label>();
		for (AmpLocation loc : locations) {
			Location target = loc.getLocation();
			// The difference is brought into -180..180. Example: bearing -170 with heading 170
			// gives -340, which becomes 20.
			float diff = current.bearingTo(target) - heading;
			while (diff > 180) diff -= 360;
			while (diff < -180) diff += 360;
			if (Math.abs(diff) <= fov / 2) {
				Label label = new Label();
				label.name = loc.getName();
				label.distance = current.distanceTo(target);
				// Example: a difference of -20 with a 50 degree angle gives -0.8, near the left
				// edge.
				label.across = diff / (fov / 2);
				visible.add(label);
			}
		}
		Collections.sort(visible, new Comparator<Label>() {
			public int compare(Label a, Label b) {
				return Float.compare(a.distance, b.distance);
			}
		});
		synchronized (labels) {
			labels.clear();
			// Only the first MAX_LABELS labels after sorting, that is the nearest ones, are kept.
			labels.addAll(visible.subList(0, Math.min(MAX_LABELS, visible.size())));
			this.orientation = orientation;
		}
		postInvalidate();
	}

	public void clearLocations() {
		synchronized (labels) {
			labels.clear();
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before layout, the screen size given to the constructor is used instead.
		int width = getWidth() > 0 ? getWidth() : screenWidth;
		int height = getHeight() > 0 ? getHeight() : screenHeight;
		// the part of the screen not covered by the status and tab bars
		int top = statusBarHeight;
		// Kept at least one pixel below the top, so the drawing band never has zero or negative
		// height.
		int bottom = Math.max(top + 1, Math.min(height, screenHeight - tabBarHeight));
		synchronized (labels) {
			boolean landscape = orientation != ArMapActivity.PORTRAIT;
			float along = landscape ? bottom - top : width;
			float rows = landscape ? width : bottom - top;
			// The band is split into MAX_LABELS + 1 steps, so each label gets its own row.
			// Example: 800 pixels gives about 88.9 per row.
			float rowStep = rows / (MAX_LABELS + 1);
			for (int i = 0; i < labels.size(); i++) {
				Label label = labels.get(i);
				// Maps -1..1 onto 0..along. Example: across -0.8 with along 480 gives 48.
				float pos = (label.across + 1) / 2 * along;
				// nearest on the bottom row
				float row = rows - rowStep * (i + 1);
				canvas.save();
				if (orientation == ArMapActivity.LANDSCAPE_RIGHT) {
					// Rows count from the right edge and positions run downwards, matching the 90
					// degree turn.
					canvas.translate(width - row, top + pos);
					canvas.rotate(90);
				} else if (orientation == ArMapActivity.LANDSCAPE_LEFT) {
					// Rows count from the left edge and positions run upwards from the bottom.
					canvas.translate(row, bottom - pos);
					canvas.rotate(-90);
				} else {
					canvas.translate(pos, top + row);
				}
				drawLabel(canvas, label);
				canvas.restore();
			}
		}
	}

	/** Draws the label centred on (0, 0). */
	private void drawLabel(Canvas canvas, Label label) {
		// The distance is turned into miles with two decimals.
		String text = label.name + "  " + milesFormat.format(DistanceConverter.toMiles(label.distance)) + " mi";
		float w = textPaint.measureText(text);
		float h = textPaint.getTextSize();
		// The box pads the text by half its height on each side and spans from one text height
		// above the centre to half a height below it.
		RectF box = new RectF(-w / 2 - h / 2, -h, w / 2 + h / 2, h / 2);
		canvas.drawRoundRect(box, h / 3, h / 3, boxPaint);
		canvas.drawText(text, -w / 2, h / 4, textPaint);
	}
}
