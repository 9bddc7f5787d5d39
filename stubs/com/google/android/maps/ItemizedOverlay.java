// Stand-in for Google's Maps v1 add-on (com.google.android.maps.ItemizedOverlay), written from the app's calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overlay of marked items. populate() takes a snapshot of size()/createItem(i); drawing, hit tests and getItem
 * use that snapshot, so the subclass list may change (even shrink) until the next populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private volatile List<Item> items = Collections.emptyList();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		int n = size();
		List<Item> list = new ArrayList<Item>(n);
		try {
			for (int i = 0; i < n; i++)
				list.add(createItem(i));
		} catch (IndexOutOfBoundsException e) {
			// the subclass list shrank while it was read; keep what was read
		}
		items = list;
		if (lastFocusedIndex >= list.size())
			lastFocusedIndex = -1;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	/** @param hitX,hitY touch point relative to the item's projected point */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		Rect r = marker != null ? marker.getBounds() : null;
		if (r == null || r.isEmpty())
			r = defaultMarker != null ? defaultMarker.getBounds() : null;
		if (r == null || r.isEmpty()) {
			Drawable d = marker != null ? marker : defaultMarker;
			if (d == null)
				return false;
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			r = new Rect(-w / 2, -h / 2, w - w / 2, h - h / 2);
		}
		return r.contains(hitX, hitY);
	}

	/** Called when item {@code index} was tapped. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		List<Item> list = items;
		Projection proj = mapView.getProjection();
		Point tap = proj.toPixels(p, null);
		Point ip = new Point();
		for (int i = list.size() - 1; i >= 0; i--) {
			Item item = list.get(i);
			proj.toPixels(item.getPoint(), ip);
			if (hitTest(item, markerOf(item), tap.x - ip.x, tap.y - ip.y)) {
				lastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Projection proj = mapView.getProjection();
		Point p = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null)
				continue;
			if (marker.getBounds().isEmpty())
				boundCenter(marker);
			proj.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		Drawable m = item.getMarker(0);
		return m != null ? m : defaultMarker;
	}
}
