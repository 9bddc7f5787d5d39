/*
 * An ItemizedOverlay that shows each friend from FriendFinderManager as a marker. The marker is
 * green if the friend reported within the timeout read from the app settings, and grey otherwise.
 * Items live in mOverlays, and populate() follows every change so that ItemizedOverlay fetches
 * them again through createItem. A touch down on a marker remembers that friend, and the touch up
 * shows a popup with the name and last update time, kept away from the screen edges. draw paints
 * each marker itself and adds a ring that grows and fades in steps.
 */
package com.zenvevia.amp.lib.map.gps_map.friend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendsOverlay extends ItemizedOverlay<FriendItem> {
	private final String TAG = "FriendsOverlay";
	private AbstractGpsMapActivity mCtx;

	private List<FriendItem> mOverlays = new ArrayList<FriendItem>();

	private Drawable defaultMarker; // the default marker we'll use

	/**
	 * The friend hit on ACTION_DOWN; it is kept until ACTION_UP, which shows its popup and then
	 * clears it.
	 */
	private FriendItem inDrag = null;
	private LinearLayout infoView = null;
	private TextView infoTextView;
	/**
	 * Minimum gap in pixels between the popup and the right and bottom screen edges.
	 */
	private final int INFO_BUFFER_X = 50;
	private final int INFO_BUFFER_Y = 50;

	private static final int DRAWABLE_ID = R.drawable.com_green_dot;
	private static final int EXPIRED_ID = R.drawable.com_grey_dot;

	Handler handler = new Handler();

	/**
	 * The ring grows from 10 px to 30 px in 20 one-pixel steps and then starts over.
	 */
	private final int MAX_CIRCLES = 20;
	private final int MIN_RADIUS = 10;
	private final int PX_PER_CIRCLE = 1;

	private int currentCircle = 0;
	private int circlesLeft;
	private int currentRadius;
	/**
	 * Milliseconds a report stays current. If the setting is blank it stays 0, so nearly every
	 * friend is drawn grey.
	 */
	int timeoutInterval;

	/**
	 * Zero means the animation has not started; otherwise it holds the time of the last ring step.
	 */
	private long startTime = 0;
	private int animationInterval = 200;

	private Paint circlePaint;

	private Canvas mCanvas;
	private MapView mMapView;

	public FriendsOverlay(AbstractGpsMapActivity ctx) {
		super(boundCenter(ctx.getResources().getDrawable(DRAWABLE_ID)));

		defaultMarker = ctx.getResources().getDrawable(DRAWABLE_ID);

		Log.d(TAG, "Constructing WaypointsOverlay");

		mCtx = ctx;

		infoView = (LinearLayout) mCtx.findViewById(R.id.info);
		infoTextView = (TextView) mCtx.findViewById(R.id.info_text);

		// Create circles for overlay on map
		circlePaint = new Paint();
		circlePaint.setColor(Color.GREEN);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(2);

		// Get timeout interval for grey dot threshold
		DatabaseService db = Factory.getMainDatabase();
		String timeoutIntervalStr;
		try {
			// The unlock in finally releases the database lock even if the read throws.
			db.lock();
			timeoutIntervalStr = db.getAppDomainSetting("FriendFinderDataTimeout");
		} finally {
			db.unlock();
		}
		if (timeoutIntervalStr.trim().length() > 0) {
			timeoutInterval = Integer.parseInt(timeoutIntervalStr);
		}
		repopulateFriends();

		populate();
	}

	/**
	 * Builds an empty overlay with a given marker and no activity, so no friends are loaded and
	 * mCtx and the info views stay null.
	 */
	public FriendsOverlay(Drawable defaultMarker) {
		super(boundCenter(defaultMarker));
		this.defaultMarker = defaultMarker;
		populate();
	}

	public void addOverlay(FriendItem overlay) {
		Log.d(TAG, "Adding Overlay");
		mOverlays.add(overlay);
		// Clears the focus index, since an index taken before the list changed may no longer point
		// to the same item.
		setLastFocusedIndex(-1);
		populate();
	}

	public void deleteAllFriends() {
		mOverlays.clear();
		setLastFocusedIndex(-1);
		populate();
	}

	public void repopulateFriends() {
		
		List<Friend> friendList = FriendFinderManager.getFriends();
		for (Friend friend : friendList) {
			String name = friend.getName();
			int pin = friend.getPin();
			double latitude = friend.getLatitude();
			double longitude = friend.getLongitude();

			Log.d(TAG, "drawing friend at:" + latitude + "," + longitude);
			FriendItem item = new FriendItem(new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000)));
			item.setName(name);
			item.setPin(pin);
			// A log time that setTime cannot read leaves getDate() null; that friend counts as timed out.
			item.setTime(friend.getLogTime());

			// Determine whether epoch time falls within timeout interval
			long lastUpdateMillis = item.getDate() == null ? 0 : item.getDate().getTime();
			long currentTimeMillis = new Date().getTime();
			long millisSinceUpdate = (currentTimeMillis - lastUpdateMillis);

			if (millisSinceUpdate <= timeoutInterval) { // not timed out
				item.setMarker(mCtx.getResources().getDrawable(DRAWABLE_ID));
			} else { // timed out
				item.setMarker(mCtx.getResources().getDrawable(EXPIRED_ID));
			}

			mOverlays.add(item);
			// populate runs after each friend is added, so the overlay's item count always matches
			// mOverlays.
			populate();
		}
	}

	@Override
	protected FriendItem createItem(int i) {
		Log.d(TAG, "Creating waypoint item");
		return mOverlays.get(i);
	}

	public int size() {
		return mOverlays.size();
	}

	/**
	 * Always returns false, so the map still receives every touch, including drags and taps.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean result = false;

		if (action == MotionEvent.ACTION_DOWN) {
			for (FriendItem item : mOverlays) {
				Point p = new Point(0, 0);

				mapView.getProjection().toPixels(item.getPoint(), p);
				// Any open popup is hidden on every touch down, whether or not a friend is hit.
				infoView.setVisibility(LinearLayout.GONE);

				// The touch is made relative to the friend's screen point because hitTest checks
				// against the drawable's bounds around the origin. Every item is tested with the
				// green-dot bounds.
				if (hitTest(item, mCtx.getResources().getDrawable(DRAWABLE_ID), x - p.x, y - p.y)) {
					inDrag = item;
					Log.d(TAG, "touch down friend");
					break;
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (inDrag != null) {
				Log.d(TAG, "touched");
				Point popupPoint = new Point();

				mapView.getProjection().toPixels(inDrag.getPoint(), popupPoint);

				infoView.setLayoutParams(getInfoLayout(popupPoint));

				String str = "<b>" + inDrag.getName() + "</b>" + "<br/>" + "Last Updated: " + inDrag.getTime();
				infoTextView.setText(Html.fromHtml(str));
				infoView.setVisibility(LinearLayout.VISIBLE);
				infoTextView.setGravity(Gravity.CENTER);
				infoTextView.setTextSize(14.0f);
			}
			inDrag = null;
		}

		return result;
	}

	private RelativeLayout.LayoutParams getInfoLayout(Point p) {
		RelativeLayout.LayoutParams lp;

		// Sizes are those from the last layout pass; a popup that was never shown may report 0.
		int im_width = infoView.getWidth();
		int im_height = infoView.getHeight();

		Log.d(TAG, "info size is width:" + im_width + " height:" + im_height);

		// Adjust position to not clip boxes at edge of screen
		Display display_dp = mCtx.getWindowManager().getDefaultDisplay();
		int screen_width = display_dp.getWidth();
		int screen_height = display_dp.getHeight();

		Log.d(TAG, "Screen size is width:" + screen_width + " height:" + screen_height);

		int text_x = p.x;
		int text_y = p.y;

		// Example: screen width 480, popup width 200, x 300: 500 >= 430, so x becomes 480 - 200 -
		// 50 = 230.
		if (text_x + im_width >= screen_width - INFO_BUFFER_X) {
			Log.d(TAG, "adjust x");
			text_x = screen_width - im_width - INFO_BUFFER_X;
		}

		if (text_y + im_height >= screen_height - INFO_BUFFER_Y) {
			Log.d(TAG, "adjust y");
			text_y = screen_height - im_height - INFO_BUFFER_Y;

		}

		// The existing params object is changed and returned, so the popup keeps its other layout
		// rules and only its margins move it.
		lp = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
		lp.setMargins(text_x, text_y, 0, 0);

		return lp;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (mOverlays != null && mOverlays.size() > 0) {
			super.draw(canvas, mapView, shadow);

			mCanvas = canvas;
			mMapView = mapView;

			// Generate circles on map
			long now = new Date().getTime();

			// The ring advances at most once every 200 ms and only when the map redraws.
			if (startTime == 0) {
				startTime = now;
			} else {
				if (startTime + animationInterval <= now) {
					startTime = now;
					if (currentCircle < MAX_CIRCLES) {
						currentCircle = currentCircle + 1;
					} else {
						currentCircle = 0;
					}

					// Example: step 5 gives radius 15, 15 steps left and alpha 255 * 15 / 20 =
					// 191. Step 20 gives radius 30 and alpha 0, and the next step wraps to radius
					// 10 with full alpha.
					currentRadius = MIN_RADIUS + (currentCircle * PX_PER_CIRCLE);
					circlesLeft = MAX_CIRCLES - currentCircle;
					int alphaValue = (int) (255 * (((double) circlesLeft) / ((double) MAX_CIRCLES)));
					circlePaint.setAlpha(alphaValue);
				}
			}

			for (FriendItem item : mOverlays) {
				GeoPoint pos = item.getPoint();
				// Passing null makes toPixels return a new Point.
				Point p = mMapView.getProjection().toPixels(pos, null);
				// Assumes the item's marker (or the default) is a BitmapDrawable, and centres it
				// on the friend's point.
				Drawable marker = item.getMarker(0);
				if (marker == null) {
					marker = defaultMarker;
				}
				Bitmap bmp = ((BitmapDrawable) marker).getBitmap();
				// Shifting by half the bitmap size puts its top-left corner where the bitmap will
				// be centred on the friend.
				int width = (int) (p.x - 0.5 * bmp.getWidth());
				int height = (int) (p.y - 0.5 * bmp.getHeight());

				mCanvas.drawBitmap(bmp, width, height, null);
				mCanvas.drawCircle(p.x, p.y, currentRadius, circlePaint);
			}
		}
	}
}
