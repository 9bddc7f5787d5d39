/*
 * Shows a tiled map: JPEG tiles for the current zoom level are loaded from files and placed as
 * 256-pixel ImageViews inside one large FrameLayout that the view scrolls over. setMap picks a
 * starting zoom and calls fillTiles, which resizes the container when the zoom has changed and
 * starts a FillTilesTask; that task walks the tile grid around the viewport on a background thread
 * and publishes each tile it lacks to the UI thread, which positions and adds it. Scrolling is
 * debounced through mHandler: tiles are filled 200 ms after the last scroll, and views that are
 * off-screen or at another zoom are removed a second later. The tiles map is shared by the task
 * and the UI thread, and skips loading tiles whose views are still alive. Tiles appear only after
 * setMap has supplied a map.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomButtonsController;

import com.zenvevia.amp.lib.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current level is the inherited zoom field, which every tile step reads fresh rather than
 * caching.
 */
public class SimpleTiledScrollView extends SimpleTwoDScrollView {

    private static final String TAG = TiledScrollView.class.getSimpleName();
    private float mDensity;
    private FrameLayout mContainer;
    /**
     * Starts at -1 so the first fillTiles with any real zoom resizes the container to that level.
     */
    private int lastTileZoom = -1;
    /**
     * Stays null until setMap, so onZoom and getNewTile check it before use.
     */
    private TileFactory.TileMapInfo mapInfo;
    private LinearLayout zoomLayout;
    private ZoomButtonsController zoomController;
    
    public SimpleTiledScrollView(Context context) {
        super(context);
        init();
    }

    public SimpleTiledScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG,"attrs has "+attrs.toString());
        readAttributes(attrs);
        init();
    }

    public SimpleTiledScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(TAG,"attrs has "+attrs.toString());
        readAttributes(attrs);
        init();
    }
    
    /**
     * Obtains the TiledScrollView styled attributes only to log them, then recycles the
     * TypedArray; no attribute value is read.
     */
    private void readAttributes(AttributeSet attrs)
    {
        TypedArray a;
        a = getContext().obtainStyledAttributes(attrs, R.styleable.TiledScrollView,0,0);
        Log.d(TAG,a.toString());
        Log.d(TAG,"is a null:"+(a==null));  
        a.recycle();
    }

    /**
     * Builds the single child that holds every tile view, and records the screen density that
     * FillTilesTask uses to scale the measured size.
     */
    private void init() {
        mContainer = new FrameLayout(getContext());
        // This fixed size lasts only until setDimensions applies the width and height of a map
        // zoom level.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(IMAGE_WIDTH,IMAGE_HEIGHT);        
        mContainer.setLayoutParams(lp);        
        Log.d(TAG,"mContainer right:"+mContainer.getRight());
        this.addView(mContainer);
        mContainer.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        mDensity = getContext().getResources().getDisplayMetrics().density;      
    }
        
    /**
     * Does nothing until setZoomFrame supplies a layout, since the controller needs a container
     * view to attach to.
     */
    private void setupZoomControls()
    {
        if(zoomLayout==null)
            return;
        
        zoomController = new ZoomButtonsController(zoomLayout);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);

        zoomController.getZoomControls().setLayoutParams(params);
        zoomController.setOnZoomListener(new ZoomButtonsController.OnZoomListener(){

            @Override
            public void onVisibilityChanged(boolean visible) {
            }

            @Override
            public void onZoom(boolean zoomIn) {
                // Zoom limits come from the map, so button presses before setMap are ignored.
                if(mapInfo==null)
                {
                    Log.d(TAG,"mapInfo null");
                    return;
                }

                Log.d(TAG,"minZoom:"+mapInfo.getMinZoom()+" maxZoom:"+mapInfo.getMaxZoom());

                
                if(zoomIn)
                {
                    if(zoom<mapInfo.getMaxZoom())
                    {
                        // Old tiles are removed before filling, because cleanupOldTiles drops
                        // every view whose tile zoom differs from the new level and fillTiles then
                        // resizes the container for it.
                        zoom++;
                        cleanupOldTiles();
                        fillTiles();
                    }
                }
                else
                {
                    if(zoom>mapInfo.getMinZoom())
                    {
                        zoom--;
                        cleanupOldTiles();
                        fillTiles();
                    }
                }                
            }
            
        });
        
        zoomLayout.addView(zoomController.getContainer());        
    }

    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Loads tiles for the new view size; fillTiles also resizes the container if the zoom
        // changed.
        fillTiles();
        int zoomLevel = zoom;
        if (zoomLevel != lastTileZoom) {
            Log.d(TAG, "last zoom is:" + lastTileZoom + " new zoom is " +
                    zoomLevel);
            lastTileZoom = zoomLevel;
            cleanupOldTiles();
        }
    }

    /**
     * Resizes the container to the pixel size of the given level, which sets how far the view can
     * scroll at that zoom.
     */
    private void setDimensions(int zoomLevel) {
        if(mapInfo!=null)
        {
            TileFactory.ZoomInfo level = mapInfo.getZoomLevels().get(zoomLevel);
            
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(level.getMapWidth(),level.getMapHeight());
            mContainer.setMinimumHeight(level.getMapHeight());
            mContainer.setMinimumWidth(level.getMapWidth());
            mContainer.setLayoutParams(lp);
            mContainer.invalidate();            
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Any pending update is cancelled and a new one posted, so a burst of scroll events causes
        // one fill 200 ms after the last event.
        Message msg = Message.obtain();
        msg.what = UPDATE_TILES;
        if (mHandler.hasMessages(msg.what)) {
            mHandler.removeMessages(msg.what);
        }
        mHandler.sendMessageDelayed(msg, FILL_TILES_DELAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Tiles are added only by onProgressUpdate, which skips views without a Tile tag, so each
        // ImageView child here has one; its margins put tile (3, 2) at left 768, top 512.
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View view = mContainer.getChildAt(i);
            if (view instanceof ImageView) {
                ImageView iv = (ImageView)view;
                Tile tile = (Tile)iv.getTag();                
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(TILE_WIDTH,TILE_HEIGHT);
                lp2.leftMargin = tile.x * TILE_WIDTH;
                lp2.topMargin = tile.y * TILE_HEIGHT;
                lp2.gravity = Gravity.TOP | Gravity.LEFT;

                lp2.width = TILE_WIDTH;
                lp2.height = TILE_HEIGHT;
                iv.setLayoutParams(lp2);
            }
        }
    }

    /**
     * Runs on the UI thread; the drawing rect and scroll offsets are read here because the task
     * constructor captures them before any background work starts.
     */
    private void fillTiles() {
        Rect visible = new Rect();
        mContainer.getDrawingRect(visible);
        int currTileZoom = zoom;
        if (currTileZoom != lastTileZoom) {
            setDimensions(currTileZoom);
            lastTileZoom = currTileZoom;
        }

        FillTilesTask task = new FillTilesTask(visible.left, visible.top, currTileZoom);
        task.execute((Void[])null);
    }
    
    public void setMap(TileFactory.TileMapInfo info)
    {
        this.mapInfo = info;
        // Starts at the middle level, rounded down by integer division: min 1 and max 6 give zoom
        // 3. info must be non-null, since its bounds are read at once.
        this.zoom = (this.mapInfo.getMaxZoom()+this.mapInfo.getMinZoom())/2;
        fillTiles();
    }

    static final int FILL_TILES_DELAY = 200;
    static final int UPDATE_TILES = 123;
    static final int CLEANUP_OLD_TILES = 124;
    /**
     * Created with no Looper argument, so messages run on the thread that constructs the view,
     * where touching views is allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPDATE_TILES:
                    fillTiles();
                    // Each fill schedules a cleanup one second later, which removes tiles that
                    // scrolled out of view in the meantime.
                    mHandler.sendMessageDelayed(
                            Message.obtain(mHandler, CLEANUP_OLD_TILES),
                            1000);
                    break;
                case CLEANUP_OLD_TILES:
                    Log.d(TAG, "Cleanup!");
                    cleanupOldTiles();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ConcurrentHashMap because doInBackground reads it on a worker thread while the UI thread
     * adds and removes entries; weak references let a tile view be collected once nothing else
     * holds it.
     */
    private Map<Tile, WeakReference<ImageView>> tiles = new ConcurrentHashMap<Tile, WeakReference<ImageView>>();

    private class FillTilesTask extends AsyncTask<Void, ImageView, Void> {
        private int left, top, width, height, currTileZoom;

        public FillTilesTask(int visibleLeft, int visibleTop, int currZoom) {
            // Scroll and size values are read here on the UI thread so doInBackground never
            // queries the view.
            this.left = SimpleTiledScrollView.this.getScrollX() + visibleLeft;
            this.top = SimpleTiledScrollView.this.getScrollY() + visibleTop;
            // Despite its name this is the right edge of the area to cover: measured width 480,
            // density 2 and scrollX 100 give 1060.
            this.width = (int)(SimpleTiledScrollView.this.getMeasuredWidth() * mDensity) + SimpleTiledScrollView.this.getScrollX();
            this.height = (int)(SimpleTiledScrollView.this.getMeasuredHeight() * mDensity) + SimpleTiledScrollView.this.getScrollY();
            this.currTileZoom = currZoom;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Scans one tile beyond each edge; a negative start is clamped to 0, so rows above the
            // map are never requested.
            for (int y = top - TILE_HEIGHT; y < height + TILE_HEIGHT; y += TILE_HEIGHT) {
                if (y < 0) {
                    y = 0;
                }
                // Both operands are int, so the division truncates before Math.ceil sees it: y 600
                // gives tile row 2, and y 344 gives row 1.
                int tileY = new Double(Math.ceil(y / TILE_HEIGHT)).intValue();
                for (int x = left - TILE_WIDTH; x < width + TILE_WIDTH; x += TILE_WIDTH) {
                    if (x < 0) {
                        x = 0;
                    }
                    
                    Log.d(TAG,"x:"+x+" y:"+y);
                    
                    int tileX = new Double(Math.ceil(x / TILE_WIDTH)).intValue();

                    Log.d(TAG,"tileX:"+tileX+" tileY:"+tileY);
                    
                    Tile tile = new Tile(tileX, tileY, currTileZoom);
                    WeakReference<ImageView> ref = tiles.get(tile);
                    if (ref == null || ref.get() == null) {
                        try {
                            // The bitmap is decoded here off the UI thread; only attaching the
                            // view happens in onProgressUpdate.
                            publishProgress(getNewTile(tile));
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ImageView... ivs) {
            Matrix matrix = new Matrix();
            for (ImageView iv : ivs) {
                // Views without a tag come from getNewTile when no map was set, and are not added.
                if (iv == null) {
                    continue;
                }
                Tile tile = (Tile)iv.getTag();
                if (null == tile) {
                    //eat a published null
                    continue;
                }

                // Gives each tile view an id drawn at random.
                iv.setId(new Random().nextInt());
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(TILE_WIDTH,TILE_HEIGHT);
                lp2.leftMargin = tile.x * TILE_WIDTH;
                lp2.topMargin = tile.y * TILE_HEIGHT;
                lp2.gravity = Gravity.TOP | Gravity.LEFT;
                lp2.width = TILE_WIDTH;
                lp2.height = TILE_HEIGHT;
                iv.setLayoutParams(lp2);

                // An identity matrix with MATRIX scale type draws the bitmap at its own size from
                // the top-left corner, unscaled.
                iv.setScaleType(ImageView.ScaleType.MATRIX);
                iv.setImageMatrix(matrix);
                // Inserting at index 0 makes each new tile the first child, drawn beneath tiles
                // added earlier.
                mContainer.addView(iv, 0, lp2);
                // Registering the tile here stops later tasks from reloading it while the view
                // stays alive.
                tiles.put(tile, new WeakReference(iv));
            }
        }
    }

    /**
     * Returns an untagged, empty view when no map is set, which onProgressUpdate then discards.
     */
    private ImageView getNewTile(Tile tile) throws IOException {
        ImageView iv = new ImageView(getContext());
        if(mapInfo!=null)
        {
            // The path is built from the tile's zoom. %row% takes tile.x and %col% takes
            // tile.y, so zoom 3, x 5, y 2 gives "<mapName>/3-5-2.jpg".
            String path = mapInfo.getMapName()+"/"+FILE_PATTERN.replace("%zoom%",Integer.toString(tile.z)).replace("%col%",new Integer(tile.y).toString()).replace("%row%",new Integer(tile.x).toString());
            
            // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded,
            // so the tile is still placed but shows nothing.
            iv.setImageBitmap(BitmapFactory.decodeFile(path));
            iv.setAdjustViewBounds(true);
            iv.setTag(tile);            
        }
        return iv;
    }

    /**
     * Removes each tile view that lies outside the visible area or belongs to a zoom level other
     * than the current one.
     */
    private void cleanupOldTiles() {
        int currentZoom = zoom;
        // Removing entries while iterating is allowed because ConcurrentHashMap iterators never
        // throw ConcurrentModificationException.
        for (Tile tile : tiles.keySet()) {
            ImageView v = tiles.get(tile).get();
            Rect r = new Rect();
            v.getHitRect(r);
            Rect actualRect = new Rect(getScrollX(), getScrollY(),  getWidth() + getScrollX(), getHeight() + getScrollY());
            // With scroll (0, 0) and a 480 by 800 view the visible rect is (0, 0, 480, 800); tile
            // (2, 0) has hit rect (512, 0, 768, 256), so it is removed.
            if (!Rect.intersects(actualRect, r) || tile.z != currentZoom) {
                mContainer.removeView(v);
                tiles.remove(tile);
            }
        }
    }

    /**
     * Grid position in tile units plus zoom level; it is both the map key and the view's tag.
     */
    private class Tile {

        int x;
        int y;
        int z;

        public Tile(int x_, int y_, int z_) {
            this.x = x_;
            this.y = y_;
            this.z = z_;
        }

        // tiles are map keys, so equal coordinates must match
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Tile)) {
                return false;
            }
            Tile other = (Tile) o;
            return x == other.x && y == other.y && z == other.z;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal tiles hash alike: (1, 2, 3) gives
            // 1026.
            return (x * 31 + y) * 31 + z;
        }
    }
    
    /**
     * Each call builds a new zoom controller and adds its container to the given layout.
     */
    public void setZoomFrame(LinearLayout layout) {
        zoomLayout = layout;
        setupZoomControls();
    }
    
    
    /**
     * Initial container size in pixels, used only until setDimensions applies a map level.
     */
    private final int IMAGE_WIDTH = 74240;
    private final int IMAGE_HEIGHT =  56320;
    private final int TILE_WIDTH = 256;
    private final int TILE_HEIGHT = 256;
    private final String FILE_PATTERN = "%zoom%-%row%-%col%.jpg";
}
