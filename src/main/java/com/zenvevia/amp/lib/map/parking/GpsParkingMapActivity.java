/*
 * Shows a parking map image with each lot's live state drawn over it, and opens a lot's item when
 * its tap box is touched. onCreate reads the item's MapUrl property, loads the bitmap and works
 * out bitmapScale. onResume and the Refresh menu start a RefreshTask whose result replaces lots
 * and redraws the view. LotMapView's drawOverlay and onMapTap read lots through getLot and
 * getCapacity, so labels and extras follow the last finished refresh. Subclasses swap the label
 * positions, tap boxes and info text by overriding the three protected getters.
 */
package com.zenvevia.amp.lib.map.parking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.StaticMapView;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingLot;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * On-site parking: the map item's image (IEP MapUrl) with each lot's live state written at its
 * place (ParkingService.ON_SITE_INFO, pixels of the original image) and tap boxes
 * (ParkingService.ONSITE_BUTTON_INFO) that open the lot's item with its state in the
 * "parkingPercentFull" extra. Live data comes from ParkingService on every resume and on Refresh;
 * offline no state is written. Lots missing from a server answer, or disabled, get no label.
 */
public class GpsParkingMapActivity extends AMPActivity {
	private static final String TAG = "GpsParkingMapActivity";
	private static final int REFRESH = Menu.FIRST;
	private static final int INFO = Menu.FIRST + 1;
	/**
	 * Label size in original-image pixels; drawOverlay multiplies it by bitmapScale and the view's
	 * zoom, so at scale 0.5 and zoom 2 the text is 26 * 0.5 * 2 = 26.
	 */
	private static final float LABEL_TEXT_SIZE = 26f;

	private LotMapView mapView;
	private TextView statusText;
	private int itemId;
	/**
	 * Label positions and tap boxes are given in original-image pixels and pass through this
	 * ratio; it stays 1 when no original height is reported.
	 */
	private float bitmapScale = 1f;
	/** null when offline */
	private Map<Integer, ParkingLot> lots;
	private RefreshTask refreshTask;

	protected Map<Integer, ParkingService.ParkingDetails> getLabelInfo() {
		return ParkingService.ON_SITE_INFO;
	}

	protected List<ParkingService.ParkingButtonInfo> getButtonInfo() {
		return ParkingService.ONSITE_BUTTON_INFO;
	}

	protected int getInfoMessageId() {
		return R.string.parking_info_message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("Name"));
		itemId = getIntent().getIntExtra("Id", 0);

		setContentView(R.layout.static_map);
		mapView = new LotMapView(this);
		FrameLayout mapParent = (FrameLayout) findViewById(R.id.map_frame);
		mapParent.setBackgroundResource(AppDomain.getResID(getApplicationContext(), "background", "drawable"));
		mapParent.addView(mapView);
		statusText = (TextView) findViewById(R.id.status_text);
		mapParent.bringChildToFront(statusText);
		statusText.setVisibility(View.GONE);

		String mapUrl;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			mapUrl = database.getItemExtraProperty(itemId, "MapUrl");
		} finally {
			database.unlock();
		}
		Bitmap theMap = null;
		if (mapUrl != null) {
			// The last path segment is passed as the image's file name, e.g. a MapUrl ending in
			// "/maps/lots.png" gives "lots.png".
			String[] urlPieces = mapUrl.split("/");
			theMap = ImageFinder.getBitmap(getApplicationContext(), urlPieces[urlPieces.length - 1], mapUrl);
		}
		if (theMap == null) {
			Log.w(TAG, "no map image for item " + itemId + " url " + mapUrl);
			statusText.setText(getString(R.string.exception_retrieving_image));
			statusText.setVisibility(View.VISIBLE);
			return;
		}
		// Example: an image 2000 pixels high originally, decoded to 1000, gives bitmapScale 0.5,
		// so a label placed at x 800 lands at bitmap x 400.
		if (ImageFinder.getOriginalHeight() > 0) {
			bitmapScale = (float) theMap.getHeight() / ImageFinder.getOriginalHeight();
		}
		mapView.setBitmap(theMap, null, 0, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen refetches lot state; onPause cancels an unfinished fetch, so
		// its onPostExecute does not run, and this call starts a fresh task.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.releaseMap();
	}

	private void refresh() {
		if (refreshTask == null) {
			refreshTask = new RefreshTask();
			refreshTask.execute();
		}
	}

	/** The lot as shown: the live one, a default lot when offline, null when not to be shown. */
	private ParkingLot getLot(int lotId) {
		// When lots is null (offline), every id resolves to a new ParkingLot, so whether anything
		// is drawn depends on that object's isEnabled and getType; when lots is set, ids missing
		// from it give null.
		ParkingLot lot = lots == null ? new ParkingLot() : lots.get(lotId);
		return lot != null && lot.isEnabled() ? lot : null;
	}

	/** "Open"/"Closed", the percentage, or null when the lot's state is not known. */
	private String getCapacity(ParkingLot lot) {
		if (lot == null || lot.getType() == null) {
			return null;
		}
		// Type names are compared ignoring case; any other type gives null, so the lot gets
		// neither a label nor the extra.
		if (lot.getType().equalsIgnoreCase(ParkingService.BOOL_TYPE)) {
			return ParkingService.isDisabled(lot) ? "Closed" : "Open";
		}
		if (lot.getType().equalsIgnoreCase(ParkingService.PERCENT_TYPE)) {
			return ParkingService.isDisabled(lot) ? "Closed" : Integer.toString(lot.getPercentFull());
		}
		return null;
	}

	private void openLot(int lotId) {
		// A null intent leaves the tap consumed with no action, because onMapTap still returns
		// true.
		Intent intent = Factory.getNavigationManager().getIntentForItem(this, lotId);
		if (intent == null) {
			return;
		}
		String name = intent.getStringExtra("Name");
		if (name != null) {
			FlurryManager.selectParkingLot(name);
		}
		String capacity = getCapacity(getLot(lotId));
		if (capacity != null) {
			intent.putExtra("parkingPercentFull", capacity);
		}
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, REFRESH, 0, "Refresh").setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, INFO, 0, getString(R.string.parking_info_title)).setIcon(android.R.drawable.ic_menu_info_details);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REFRESH:
			refresh();
			return true;
		case INFO:
			AlertService.presentAlert(this, getString(R.string.parking_info_title), getString(getInfoMessageId()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class RefreshTask extends AsyncTask<Void, Void, Map<Integer, ParkingLot>> {
		private boolean failed;

		@Override
		protected Map<Integer, ParkingLot> doInBackground(Void... params) {
			try {
				// Runs off the UI thread. Only RuntimeException is caught, and the flag lets
				// onPostExecute tell a failure apart from a null answer, which means offline.
				return ParkingService.getParkingUpdate(GpsParkingMapActivity.this);
			} catch (RuntimeException e) {
				Log.e(TAG, "parking update failed", e);
				failed = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Map<Integer, ParkingLot> result) {
			refreshTask = null;
			// a failed request shows no lot, like an empty answer
			lots = failed ? new HashMap<Integer, ParkingLot>() : result;
			Log.d(TAG, "lots: " + (lots == null ? "offline" : Integer.toString(lots.size())));
			mapView.invalidate();
		}
	}

	private class LotMapView extends StaticMapView {
		private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		LotMapView(Context context) {
			super(context);
			textPaint.setFakeBoldText(true);
		}

		@Override
		protected void drawOverlay(Canvas canvas) {
			textPaint.setTextSize(LABEL_TEXT_SIZE * bitmapScale * zoom);
			for (ParkingService.ParkingDetails details : getLabelInfo().values()) {
				String capacity = getCapacity(getLot(details.getParkingId()));
				if (capacity == null) {
					continue;
				}
				// Percent values get a "%" suffix: "45" becomes "45%", while "Open" and "Closed"
				// stay as they are.
				String label = Character.isDigit(capacity.charAt(0)) ? capacity + "%" : capacity;
				textPaint.setColor(details.getParkingColor());
				// Coordinates are first scaled from original pixels to bitmap pixels, then passed
				// to toScreenX and toScreenY.
				canvas.drawText(label, toScreenX(details.getParkingXVal() * bitmapScale),
						toScreenY(details.getParkingYVal() * bitmapScale), textPaint);
			}
		}

		@Override
		protected boolean onMapTap(float mapX, float mapY) {
			// Undoes bitmapScale so the tap is compared with boxes in original pixels; at scale
			// 0.5, a tap at bitmap (100, 40) tests (200, 80).
			float x = mapX / bitmapScale, y = mapY / bitmapScale;
			for (ParkingService.ParkingButtonInfo box : getButtonInfo()) {
				// Edges count as inside, and boxes are tried in list order, so where boxes overlap
				// the earlier one wins.
				if (x >= box.getTopLeftX() && x <= box.getTopLeftX() + box.getWidth() && y >= box.getTopLeftY()
						&& y <= box.getTopLeftY() + box.getHeight()) {
					Log.d(TAG, "tapped lot " + box.getItemId());
					openLot(box.getItemId());
					return true;
				}
			}
			return false;
		}
	}
}
