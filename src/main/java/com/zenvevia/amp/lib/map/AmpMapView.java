package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.R;

/**
 * Image map that also shows the user's position (blue dot) and an optional "my spot" marker,
 * both given as bitmap pixels.
 */
public class AmpMapView extends StaticMapView {

	private PointF myLocation;
	private PointF mySpot;
	private final Drawable dot;
	private final Drawable spot;

	public AmpMapView(Context context) {
		super(context);
		dot = context.getResources().getDrawable(R.drawable.com_blue_dot);
		spot = context.getResources().getDrawable(R.drawable.carspot);
	}

	/** null hides the dot. */
	public void setMyLocation(PointF mapPoint) {
		myLocation = mapPoint;
		invalidate();
	}

	/** null hides the marker. */
	public void setMySpot(PointF mapPoint) {
		mySpot = mapPoint;
		invalidate();
	}

	public void showPoint(PointF mapPoint) {
		centerOn(mapPoint.x, mapPoint.y);
	}

	@Override
	protected void drawOverlay(Canvas canvas) {
		if (mySpot != null) {
			// anchored at its bottom centre, like a pin
			drawAt(canvas, spot, mySpot, 1f);
		}
		if (myLocation != null) {
			drawAt(canvas, dot, myLocation, 0.5f);
		}
	}

	private void drawAt(Canvas canvas, Drawable d, PointF p, float anchorY) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		int x = (int) toScreenX(p.x) - w / 2;
		int y = (int) (toScreenY(p.y) - h * anchorY);
		d.setBounds(x, y, x + w, y + h);
		d.draw(canvas);
	}
}
