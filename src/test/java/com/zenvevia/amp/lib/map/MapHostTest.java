package com.zenvevia.amp.lib.map;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;

import directions.DirectionsServer;

/**
 * The maps' route from the start (Maps tab grid), GPS fixes from Robolectric's location shadow, taps on maps.
 * Pins are downloaded while the start's image prefetch may still write the same files: native graphics decode
 * a half-written picture to null, as a device does, where the legacy shadow throws.
 */
@org.robolectric.annotation.Config(shadows = RealZoomButtons.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public abstract class MapHostTest extends HostTest {

	/** Union Station, a block from Lou Mitchell's. */
	protected static final double HERE_LAT = 41.8787, HERE_LON = -87.6403;

	protected MainActivity main;
	protected DirectionsServer directions;

	@After
	public void stopDirections() {
		if (directions != null)
			directions.stop();
		directions = null;
	}

	protected void startDirections() {
		directions = DirectionsServer.start(8067, new File("stubs/contentserver/data.json"));
	}

	protected MainActivity main() {
		if (main == null)
			main = startApp(R.id.choiceBtn1);
		return main;
	}

	/** The intent that a tap on the Maps tab's cell of that name starts. */
	protected Intent mapIntent(String name) {
		Activity maps = openTab(main(), "30_Menu");
		GridView grid = (GridView) maps.findViewById(R.id.grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (((TextView) cell.findViewById(R.id.name)).getText().toString().equals(name)) {
				grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
				return nextStarted();
			}
		}
		throw new AssertionError("no map " + name);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openMap(String name) {
		return (T) open(mapIntent(name));
	}

	/** Waits until the view is laid out, then draws it once (overlays set their hit boxes when drawn). */
	protected static <V extends View> V shown(final V v) {
		idleUntil(() -> v.getWidth() > 0);
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		idleUntil(() -> true);
		return v;
	}

	protected static <T extends Overlay> List<T> overlays(MapView mv, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Overlay o : mv.getOverlays())
			if (type.isInstance(o))
				out.add(type.cast(o));
		return out;
	}

	protected static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		idleUntil(() -> true);
	}

	protected static void tap(MapView mv, GeoPoint p) {
		Point px = mv.getProjection().toPixels(p, null);
		tap(mv, px.x, px.y);
	}
}
