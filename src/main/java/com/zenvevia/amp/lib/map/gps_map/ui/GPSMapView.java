package com.zenvevia.amp.lib.map.gps_map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * A map that contains various functions for manipulating map coordinates and eventing. Contains geo-fencing options to
 * constrain pan/zoom within a set of lat/lon coordinate pairs.
 */

public class GPSMapView extends MapView
{
    /*
     *
     * Fields
     */
    // these are used for hiding a subview when the map is moved/zoomed
    private LinearLayout hideableView;

    private final String TAG = "GPSMapView";
    /**
     * Set by ACTION_UP and cleared by ACTION_DOWN or after 11 scroll passes. While it is set,
     * moves are ignored and computeScroll clamps.
     */
    boolean upHit;
    GeoPoint lastCenter;
    // used for dampening loop when awaiting up hit during a fling
    private int scrollCount = 0;
    /**
     * Written by panToBounds; they hold the last computed target center.
     */
    int newLatCenter, newLonCenter;
    boolean resetCenter;
    // map bounds specified by the host program
    private int minLatitudeBound = 0;
    /**
     * Bounds are in E6 microdegrees, and 0 means unset.
     */
    int maxLatitudeBound = 0;
    int minLongitudeBound = 0; // western-most longitude bound (left side of screen)
    int maxLongitudeBound = 0; // eastern-most longitude bound (right side of screen)
    // Scale view
    private ScaleView scaleView;
    // Delegates notified of map events
    private OnZoomChangeDelegate zoomDelegate;
    private OnPanDelegate panDelegate;
    private OnMapLoadedDelegate loadedDelegate;
    private boolean mapLoaded;
    private int newZoomLevel = -1;
    // Map zoom handling
    int oldZoomLevel = -1; // keep track of zoom level for comparison in dispatchDraw()

    /*
     *
     * Callback delegates
     */

    public interface OnZoomChangeDelegate
    {
        public void zoomChanged(int newZoom);
    }

    public interface OnPanDelegate
    {
        public void mapPanned();
    }

    public interface OnMapLoadedDelegate
    {
        public void mapLoaded();
    }

    /*
     *
     * Constructors
     */
    public GPSMapView(Context context, String apiKey)
    {
        super(context, apiKey);
    }

    public GPSMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GPSMapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /*
     *
     * Getters and setters
     */

    public LinearLayout getHideableView()
    {
        return hideableView;
    }

    public void setNewZoomLevel(int newZoomLevel)
    {
        this.newZoomLevel = newZoomLevel;
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();

        if (upHit)
        {
            scrollCount++;
            panToBounds();

            // After the finger lifts, each scroll pass re-clamps the center while a fling may
            // still be moving it. After the eleventh pass the clamping stops until the next
            // ACTION_UP.
            if (scrollCount > 10)
            {
                upHit = false;
                scrollCount = 0;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // A requested zoom is applied on the next layout pass, then cleared to -1 so it is applied
        // only once.
        if (newZoomLevel != -1)
        {
            Log.d(TAG, "setting zoom level to:" + newZoomLevel);
            getController().setZoom(newZoomLevel);
            newZoomLevel = -1;
        }

        // Runs the loaded callback on the first layout after a delegate exists; mapLoaded then
        // blocks repeats.
        if (loadedDelegate != null && !mapLoaded)
        {
            Log.d(TAG, "run mapLoaded");
            loadedDelegate.mapLoaded();
            mapLoaded = true;
        }
        else if (loadedDelegate == null)
        {
            Log.d(TAG, "loaded delegate is null");
        }
    }
    
    public void setHideableView(LinearLayout hideable)
    {
        this.hideableView = hideable;
    }
    /*
     *
     * Setup functions
     */
    public void setZoomDelegate(OnZoomChangeDelegate zoomCallback)
    {
        this.zoomDelegate = zoomCallback;
    }

    public void setPanDelegate(OnPanDelegate panCallback)
    {
        this.panDelegate = panCallback;
    }

    public void setLoadedDelegate(OnMapLoadedDelegate loadedDelegate)
    {
        this.loadedDelegate = loadedDelegate;

        // If layout already reported the load, a late delegate is called at once. mapLoaded stays
        // set, so the next layout does not call it again.
        if (mapLoaded && this.loadedDelegate != null)
        {
            this.loadedDelegate.mapLoaded();
        }
    }

    /*
     *
     * Lat/Lon functions
     */

    public ImageView getScaleView()
    {
        return scaleView;
    }

    public void setScaleView(ScaleView scaleView)
    {
        this.scaleView = scaleView;
        if (this.scaleView != null)
        {
            // Seeded with the current latitude span so the label has a value before the next draw.
            this.scaleView.setLatScale(getLatitudeSpan());
        }
    }

    public void refreshScaleView()
    {
        if (scaleView != null)
        {
            scaleView.setLatScale(getLatitudeSpan());
        }
    }

    /** Checks if a lat/lon is within the set bounds. */
    public boolean checkBounds(GeoPoint geoPoint)
    {
        // Only the latitude pair is tested for being unset; once it is set, all four bounds apply,
        // inclusive at both ends.
        if ((this.minLatitudeBound == 0 && this.maxLatitudeBound == 0)
                || (geoPoint.getLatitudeE6() >= getMinLatitudeBound()
                        && geoPoint.getLatitudeE6() <= maxLatitudeBound && geoPoint.getLongitudeE6() >= minLongitudeBound && geoPoint
                        .getLongitudeE6() <= maxLongitudeBound))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /** Checks for current longitude bounds. Return 0 in bounds, 1 if above upper bound, -1 if below lower bound, 2 if outer bounds
     * exceeds map bounds. */
    public int checkLongitudeBounds(int currentMinLon, int currentMaxLon)
    {
        // Codes are 0 inside, -1 west edge past, 1 east edge past, and 2 both past, meaning the
        // view is wider than the bounds. Bounds -10,000,000..10,000,000 and view
        // -12,000,000..12,000,000 give 2.
        int inLonBounds = 0;

        Log.d(TAG, "longitude bounds:" + this.minLongitudeBound + " " + this.maxLongitudeBound);

        if (currentMinLon < this.minLongitudeBound)
        {
            inLonBounds = -1;
            Log.d(TAG, "currentMinLon is less than bound");
        }
        if (currentMaxLon > this.maxLongitudeBound)
        {
            if (inLonBounds == -1)
            {
                // min exceeds bounds and max exceeds bounds
                inLonBounds = 2;
            }
            else
            {
                inLonBounds = 1;
            }

            Log.d(TAG, "currentMaxLon is greater than bound");
        }

        return inLonBounds;
    }

    /** Checks for current latitude bounds. Return 0 in bounds, 1 if above upper bound, -1 if below lower bound, 2 if outer bounds
     * exceeds map bounds. */
    public int checkLatitudeBounds(int currentMinLat, int currentMaxLat)
    {
        // Same codes as checkLongitudeBounds, with -1 for the south edge and 1 for the north edge.
        int inLatBounds = 0;

        Log.d(TAG, "latitude bounds:" + this.minLatitudeBound + " " + this.maxLatitudeBound);

        if (currentMinLat < this.getMinLatitudeBound())
        {
            inLatBounds = -1;
            Log.d(TAG, "currentMinLat is less than bound");
        }
        if (currentMaxLat > this.maxLatitudeBound)
        {
            if (inLatBounds == -1)
            {
                // min exceeds bounds and max exceeds bounds;
                inLatBounds = 2;

            }
            else
            {
                inLatBounds = 1;
            }
            Log.d(TAG, "currentMaxLat is greater than bound");
        }

        return inLatBounds;
    }

    /** Checks for current latitude bounds. Return 0 in bounds, 1 if above upper bound, -1 if below lower bound, 2 if outer bounds
     * exceeds map bounds. */
    public int checkCurrentLatitudeBounds()
    {
        int currentMinLat;
        int currentMaxLat;
        int inLatBounds = 0;
        GeoPoint newGeoPoint = getMapCenter();

        // Bounds of 0 read as unset: with either latitude bound at 0 the view counts as in bounds
        // and 0 is returned.
        if (this.minLatitudeBound != 0 && this.maxLatitudeBound != 0)
        {
            // Edges are center plus or minus half the span in E6 units: center 40,000,000 and span
            // 2,000,000 give 39,000,000..41,000,000.
            currentMinLat = (int) (newGeoPoint.getLatitudeE6() - getLatitudeSpan() * .5);
            currentMaxLat = (int) (newGeoPoint.getLatitudeE6() + getLatitudeSpan() * .5);

            inLatBounds = checkLatitudeBounds(currentMinLat, currentMaxLat);
        }

        return inLatBounds;
    }

    public int checkCurrentLongitudeBounds()
    {
        int currentMinLon;
        int currentMaxLon;
        int inLonBounds = 0;
        GeoPoint newGeoPoint = getMapCenter();

        // Gated on the longitude bounds alone, so longitude is skipped when either of them is 0.
        if (this.minLongitudeBound != 0 && this.maxLongitudeBound != 0)
        {
            // check current longitude bounds
            currentMinLon = (int) (newGeoPoint.getLongitudeE6() - getLongitudeSpan() * .5);
            currentMaxLon = (int) (newGeoPoint.getLongitudeE6() + getLongitudeSpan() * .5);

            inLonBounds = checkLongitudeBounds(currentMinLon, currentMaxLon);
        }

        return inLonBounds;
    }

    /** Changes the map center coordinates to the outermost bounds, only if those bounds are exceeded. */
    public void panToBounds(boolean onBoundsChange)
    {
        int inLatBounds = checkCurrentLatitudeBounds();
        int inLonBounds = checkCurrentLongitudeBounds();

        int latSpan, lonSpan;

        // set new lat/lon center to old center
        newLatCenter = getMapCenter().getLatitudeE6();
        newLonCenter = getMapCenter().getLongitudeE6();

        // lat span at current zoom level
        latSpan = getLatitudeSpan();
        // lon span at current zoom level
        lonSpan = getLongitudeSpan();

        Log.d(TAG, "lonSpan is " + lonSpan);
        Log.d(TAG, "diff between lon bounds is " + (this.maxLongitudeBound - this.minLongitudeBound));

        int currentMinLat = (int) (newLatCenter - .5 * latSpan);
        int currentMaxLat = (int) (newLatCenter + .5 * latSpan);
        int currentMinLon = (int) (newLonCenter - .5 * lonSpan);
        int currentMaxLon = (int) (newLonCenter + .5 * lonSpan);

        // adjust if lats exceed bounds
        if (inLatBounds < 0)
        {
            Log.d(TAG, "below lat bound");
            // Puts the view's lower edge on the bound: min 39,000,000 and span 2,000,000 give
            // center 40,000,000. The upper case mirrors this.
            newLatCenter = (int) (this.getMinLatitudeBound() + (.5 * latSpan));
        }
        else if (inLatBounds == 1)
        {
            Log.d(TAG, "above lat bound");
            newLatCenter = (int) (this.getMaxLatitudeBound() - (.5 * latSpan));
        }
        else if (inLatBounds == 2 && onBoundsChange)
        {
            Log.d(TAG, "lat bounds exceed map");
            // Code 2 means the view is taller than the bounds. It is centered on them only when
            // onBoundsChange is set; otherwise that axis keeps its center.
            newLatCenter = (this.getMinLatitudeBound() + this.getMaxLatitudeBound()) / 2;
        }

        // adjust if lons exceed bounds
        if (inLonBounds < 0)
        {
            Log.d(TAG, "below lon bound");
            // Puts the view's west edge on the bound. The east case mirrors this.
            newLonCenter = (int) (this.getMinLongitudeBound() + (.5 * lonSpan));
        }
        else if (inLonBounds == 1)
        {
            Log.d(TAG, "above lon bound");
            newLonCenter = (int) (this.getMaxLongitudeBound() - (.5 * lonSpan));
        }
        else if (inLonBounds == 2 && onBoundsChange)
        {
            Log.d(TAG, "lon bounds exceed map");
            newLonCenter = (this.getMinLongitudeBound() + this.getMaxLongitudeBound()) / 2;
        }

        // if one of the bounds checks passed (is out of bounds), then apply the new coordinates
        if (inLatBounds != 0 || inLonBounds != 0)
        {
            Log.d(TAG, "resetting lat:" + newLatCenter + " lon:" + newLonCenter);
            // Applied whenever either axis is out, even when a code 2 without onBoundsChange left
            // that axis unchanged.
            getController().setCenter(new GeoPoint(newLatCenter, newLonCenter));
        }

        // The pan delegate is notified on every call, in bounds or not, including each
        // computeScroll pass after a touch ends.
        if (panDelegate != null)
        {
            Log.d(TAG, "calling delegate's map panned");
            panDelegate.mapPanned();
        }
    }

    /** Changes the map center coordinates to the outermost bounds, only if those bounds are exceeded. */
    public void panToBounds()
    {
        // Passes false, so a view larger than the bounds on an axis is left where it is on that
        // axis.
        panToBounds(false);

    }

    /** Prints out the lat/lon coordinates of the map's four corners. */
    private void printMapCorners()
    {
        int currentMinLat; // S boundary of outer bounds
        int currentMaxLat; // N boundary of outer bounds
        int currentMinLon; // W boundary of outer bounds
        int currentMaxLon; // E boundary of outer bounds
        GeoPoint newGeoPoint = getMapCenter();

        currentMinLat = (int) (newGeoPoint.getLatitudeE6() - getLatitudeSpan() * .5);
        currentMaxLat = (int) (newGeoPoint.getLatitudeE6() + getLatitudeSpan() * .5);
        currentMinLon = (int) (newGeoPoint.getLongitudeE6() - getLongitudeSpan() * .5);
        currentMaxLon = (int) (newGeoPoint.getLongitudeE6() + getLongitudeSpan() * .5);

        Log.d(TAG, "current minLat:" + currentMinLat);
        Log.d(TAG, "current maxLat:" + currentMaxLat);
        Log.d(TAG, "current minLon:" + currentMinLon);
        Log.d(TAG, "current maxLon:" + currentMaxLon);
    }

    /** Checks if the coordinates of the map currently exceed the bounds. */
    public boolean checkAllBounds()
    {

        int currentMinLat; // S boundary of outer bounds
        int currentMaxLat; // N boundary of outer bounds
        int currentMinLon; // W boundary of outer bounds
        int currentMaxLon; // E boundary of outer bounds
        GeoPoint newGeoPoint = getMapCenter();
        int latSpan, lonSpan, inLatBounds, inLonBounds;
        boolean inBounds = true;

        // Returns true when the latitude bounds are unset, whatever the longitude bounds hold.
        if (this.getMinLatitudeBound() != 0 && this.maxLatitudeBound != 0)
        {
            latSpan = getLatitudeSpan();
            lonSpan = getLongitudeSpan();

            // At the widest zoom the span can cover the whole globe; it is then treated as 0, so
            // only the center longitude is tested against the bounds.
            if (lonSpan >= 360E6)
            {
                lonSpan = 0;
            }

            currentMinLat = (int) (newGeoPoint.getLatitudeE6() - .5 * latSpan);
            currentMaxLat = (int) (newGeoPoint.getLatitudeE6() + .5 * latSpan);
            currentMinLon = (int) (newGeoPoint.getLongitudeE6() - .5 * lonSpan);
            currentMaxLon = (int) (newGeoPoint.getLongitudeE6() + .5 * lonSpan);

            Log.d(TAG, "latitude span:" + latSpan);
            Log.d(TAG, "longitude span:" + lonSpan);

            Log.d(TAG, "new center:" + newGeoPoint.getLatitudeE6() + "," + newGeoPoint.getLongitudeE6());
            Log.d(TAG, "bounds: minLat:" + this.minLatitudeBound + " maxLat:" + this.maxLatitudeBound + " minLon:"
                    + this.minLongitudeBound + " maxLon:" + this.maxLongitudeBound);
            Log.d(TAG, "new minLat:" + currentMinLat + " maxLat:" + currentMaxLat + " minLon:" + currentMinLon + " maxLon:"
                    + currentMaxLon);

            inLatBounds = checkLatitudeBounds(currentMinLat, currentMaxLat);
            inLonBounds = checkLongitudeBounds(currentMinLon, currentMaxLon);

            if (inLonBounds != 0 || inLatBounds != 0)
            {
                inBounds = false;
            }
        }
        return inBounds;
    }

    /** Handles contraint on touch. */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean returnVal = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A new touch stops the post-release clamping and records the center that
            // checkMapPosition falls back to.
            upHit = false;
            // initialize map center here
            lastCenter = getMapCenter();
            Log.d(TAG, "last center:" + getMapCenter().getLatitudeE6() + "," + getMapCenter().getLongitudeE6());
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Moves arriving after ACTION_UP and before the next ACTION_DOWN are not checked and
            // do not hide the view.
            if (!upHit)
            {
                Log.d(TAG, "calling super");
                if (hideableView != null)
                {
                    hideableView.setVisibility(View.GONE);
                }

                checkMapPosition();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // Clamps at once and arms computeScroll to keep clamping while the map settles.
            upHit = true;
            panToBounds();
        }

        if (scaleView != null)
        {
            scaleView.setLatScale(getLatitudeSpan());
        }
        // Errors thrown by MapView's own handling are logged, and the event is then reported as
        // unhandled.
        try
        {
            returnVal = super.onTouchEvent(event);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            Log.d(TAG, "out of memory");
            e.printStackTrace();
        }

        return returnVal;
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // oldZoomLevel starts at -1, so the first draw always counts as a zoom change and informs
        // the delegate.
        if (this.getZoomLevel() != oldZoomLevel)
        {
            if (hideableView != null)
            {
                hideableView.setVisibility(View.GONE);
            }

            oldZoomLevel = this.getZoomLevel();
            if (this.zoomDelegate != null)
            {
                this.zoomDelegate.zoomChanged(oldZoomLevel);
            }

            Log.d(TAG, "oldZoomLevel:" + oldZoomLevel);
        }

        if (scaleView != null)
        {
            this.refreshScaleView();
        }

    }

    /** Checks the current map position against the bounds and updates the last known center. */
    public void checkMapPosition()
    {
        int currentMinLat; // S boundary of outer bounds
        int currentMaxLat; // N boundary of outer bounds
        int currentMinLon; // W boundary of outer bounds
        int currentMaxLon; // E boundary of outer bounds
        GeoPoint newGeoPoint = getMapCenter();
        int inLatBounds, inLonBounds;

        // Needs lastCenter, set on ACTION_DOWN, whenever at least one axis is in bounds, because
        // it is read before being replaced.
        if (this.getMinLatitudeBound() != 0 && this.maxLatitudeBound != 0)
        {
            currentMinLat = (int) (newGeoPoint.getLatitudeE6() - .5 * getLatitudeSpan());
            currentMaxLat = (int) (newGeoPoint.getLatitudeE6() + .5 * getLatitudeSpan());
            currentMinLon = (int) (newGeoPoint.getLongitudeE6() - .5 * getLongitudeSpan());
            currentMaxLon = (int) (newGeoPoint.getLongitudeE6() + .5 * getLongitudeSpan());

            Log.d(TAG, "bounds: minLat:" + getMinLatitudeBound() + " maxLat:" + this.maxLatitudeBound + " minLon:"
                    + this.minLongitudeBound + " maxLon:" + this.maxLongitudeBound);
            Log.d(TAG, "new minLat:" + currentMinLat + " maxLat:" + currentMaxLat + " minLon:" + currentMinLon + " maxLon:"
                    + currentMaxLon);

            inLatBounds = checkLatitudeBounds(currentMinLat, currentMaxLat);
            if (inLatBounds != 0)
            {
                // resetCenter is only set here and only cleared by restrictToBounds.
                resetCenter = true;
            }

            inLonBounds = checkLongitudeBounds(currentMinLon, currentMaxLon);
            if (inLonBounds != 0)
            {
                resetCenter = true;
            }

            // if the new center is in bounds in lat or lon, take over those in-bounds coordinates into the last center

            if (inLonBounds == 0 || inLatBounds == 0)
            {
                // Per axis, an in-bounds axis takes the new center's value and an out-of-bounds
                // axis keeps lastCenter's, so lastCenter holds the latest position that was in
                // bounds on each axis.
                GeoPoint resetTo = lastCenter;

                // if x center is in bounds, take the new center's longitude
                if (inLonBounds == 0)
                {
                    resetTo = new GeoPoint(resetTo.getLatitudeE6(), newGeoPoint.getLongitudeE6());
                }

                // if y center is in bounds, take the new center's latitude
                if (inLatBounds == 0)
                {
                    resetTo = new GeoPoint(newGeoPoint.getLatitudeE6(), resetTo.getLongitudeE6());
                }

                lastCenter = resetTo;
            }
        }
    }

    /** Sets the current map view to snap in only the region between the bounding parameters. */
    public void restrictToBounds(int minLongitudeE6, int maxLongitudeE6, int minLatitudeE6, int maxLatitudeE6)
    {
        // Arguments take the longitude pair first. Each pair is swapped if given in reverse, so
        // callers may pass them in either order.
        int temp;

        // reorder latitude bounds appropriately
        if (minLatitudeE6 > maxLatitudeE6)
        {
            temp = minLatitudeE6;
            minLatitudeE6 = maxLatitudeE6;
            maxLatitudeE6 = temp;
        }

        // reorder longitude bounds appropriately
        if (minLongitudeE6 > maxLongitudeE6)
        {
            temp = minLongitudeE6;
            minLongitudeE6 = maxLongitudeE6;
            maxLongitudeE6 = temp;
        }

        this.minLatitudeBound = minLatitudeE6;
        this.maxLatitudeBound = maxLatitudeE6;
        this.minLongitudeBound = minLongitudeE6;
        this.maxLongitudeBound = maxLongitudeE6;

        Log.d(TAG, "restricted to bounds:" + this.minLatitudeBound + "," + this.maxLatitudeBound + "," + this.minLongitudeBound + "," + this.maxLongitudeBound);

        resetCenter = false;
    }

    /*
     *
     * Setters and getters for the map's lat / lon bounds
     */

    // minLatitudeBound
    public void setMinLatitudeBound(int minLatitudeBound)
    {
        // The single setters do not reorder, so keep min below max; a value of 0 reads as unset.
        this.minLatitudeBound = minLatitudeBound;
    }

    public int getMinLatitudeBound()
    {
        return minLatitudeBound;
    }

    // maxLatitudeBound
    public int getMaxLatitudeBound()
    {
        return maxLatitudeBound;
    }

    public void setMaxLatitudeBound(int maxLatitudeBound)
    {
        this.maxLatitudeBound = maxLatitudeBound;
    }

    // minLongitudeBound
    public int getMinLongitudeBound()
    {
        return minLongitudeBound;
    }

    public void setMinLongitudeBound(int minLongitudeBound)
    {
        this.minLongitudeBound = minLongitudeBound;
    }

    // maxLongitudeBound
    public int getMaxLongitudeBound()
    {
        return maxLongitudeBound;
    }

    public void setMaxLongitudeBound(int maxLongitudeBound)
    {
        this.maxLongitudeBound = maxLongitudeBound;
    }

}
