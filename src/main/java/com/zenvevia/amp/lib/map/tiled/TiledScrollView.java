/*
 * Shows a large image from separate tile files on disk, inside a scrolling container sized to the
 * whole image. Each size or scroll change runs fillTiles. It drops the tile views far from the
 * viewport and adds views for nearby tiles whose files exist. The tiles map keeps the shown views
 * by an "x-y" key, and each view is tagged with its column and row.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvevia.amp.lib.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Scrollable image cut into tile files, configured from layout attributes (R.styleable.TiledScrollView):
 * file_pattern (path with %zoom%, %row% = tile column index, %col% = tile row index, as
 * SimpleTiledScrollView names them; relative paths are under the files folder), tile_width,
 * tile_height, image_width, image_height. Only the tiles in or next to the visible area are kept.
 */
public class TiledScrollView extends SimpleTwoDScrollView {
	private static final String TAG = "TiledScrollView";

	private String filePattern;
	private int tileWidth;
	private int tileHeight;
	private FrameLayout container;
	private final Map<String, ImageView> tiles = new HashMap<String, ImageView>();

	public TiledScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TiledScrollView, 0, 0);
		filePattern = a.getString(R.styleable.TiledScrollView_file_pattern);
		tileWidth = a.getInt(R.styleable.TiledScrollView_tile_width, 256);
		tileHeight = a.getInt(R.styleable.TiledScrollView_tile_height, 256);
		int imageWidth = a.getInt(R.styleable.TiledScrollView_image_width, tileWidth);
		int imageHeight = a.getInt(R.styleable.TiledScrollView_image_height, tileHeight);
		a.recycle();
		container = new FrameLayout(context);
		// Sizing the container to the whole image gives it an exact measure in the parent, which
		// is what sets the scroll range.
		addView(container, new FrameLayout.LayoutParams(imageWidth, imageHeight));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fillTiles();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		fillTiles();
	}

	private void fillTiles() {
		// Before the first layout the width is 0; onSizeChanged runs the first fill once the size
		// is known.
		if (filePattern == null || getWidth() == 0) {
			return;
		}
		// Keeps one extra tile on each side: scrollX 600, width 480 and tile width 256 give
		// columns 1 through 5.
		int firstX = Math.max(0, getScrollX() / tileWidth - 1);
		int lastX = (getScrollX() + getWidth()) / tileWidth + 1;
		int firstY = Math.max(0, getScrollY() / tileHeight - 1);
		int lastY = (getScrollY() + getHeight()) / tileHeight + 1;

		Iterator<Map.Entry<String, ImageView>> it = tiles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ImageView> e = it.next();
			int[] xy = (int[]) e.getValue().getTag();
			if (xy[0] < firstX || xy[0] > lastX || xy[1] < firstY || xy[1] > lastY) {
				container.removeView(e.getValue());
				it.remove();
			}
		}
		for (int y = firstY; y <= lastY; y++) {
			for (int x = firstX; x <= lastX; x++) {
				String key = x + "-" + y;
				if (tiles.containsKey(key)) {
					continue;
				}
				File file = tileFile(x, y);
				if (!file.exists()) {
					// A missing file is not recorded, so it is looked for again on every later
					// fill; columns and rows past the image edge are treated the same way.
					continue;
				}
				ImageView iv = new ImageView(getContext());
				iv.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
				iv.setTag(new int[] { x, y });
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tileWidth, tileHeight, Gravity.TOP | Gravity.LEFT);
				// Margins place the tile at its pixel position inside the container.
				lp.leftMargin = x * tileWidth;
				lp.topMargin = y * tileHeight;
				container.addView(iv, lp);
				tiles.put(key, iv);
			}
		}
		Log.d(TAG, "tiles shown: " + tiles.size());
	}

	private File tileFile(int x, int y) {
		String path = filePattern.replace("%zoom%", Integer.toString(zoom))
				.replace("%row%", Integer.toString(x)).replace("%col%", Integer.toString(y));
		File file = new File(path);
		// Example: pattern "tiles/%zoom%/%row%_%col%.png" at zoom 0 for tile (3, 2) gives
		// tiles/0/3_2.png under the app's files folder.
		return file.isAbsolute() ? file : new File(getContext().getFilesDir(), path);
	}
}
