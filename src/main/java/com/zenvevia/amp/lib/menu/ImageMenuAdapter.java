/*
 * Supplies ListView rows for a list of Item objects, drawing each "Header" item as HTML in a
 * WebView and every other item as an image with its name. The row kind returned by getItemViewType
 * lets the list recycle header rows and menu rows separately. Each newly inflated row stores its
 * view holder as the view tag, so later binds reuse the child views instead of looking them up
 * again. Header HTML comes from AMPListActivity.getHeaderHtml, built from the item's id and
 * content.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPListActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;

import java.util.List;

public class ImageMenuAdapter extends BaseAdapter {

	public static final String TAG = "ImageMenuAdapter";
	/**
	 * Backing list, read by index for the count, the row type and binding; the constructor keeps
	 * the given reference rather than a copy.
	 */
	private List<Item> menuItems;
	private LayoutInflater mInflater;
	private Activity ctx;
	/**
	 * The constructor sets this to true only when the host activity is a MenuActivity whose root
	 * id is nonzero.
	 */
	private boolean isTypeColor = false;
	private int rootId;

	public ImageMenuAdapter(Activity ctx, List<Item> menuItems) {
		Log.d(TAG, "image menu adapter");
		this.menuItems = menuItems;
		this.mInflater = LayoutInflater.from(ctx);
		this.ctx = ctx;

		if (ctx instanceof MenuActivity) {
			Log.d("MenuAdapter", "Is MenuActivity");
			MenuActivity ma = (MenuActivity) this.ctx;
			rootId = ma.getRootId();
			Log.d("MenuAdapter", "Root id is " + rootId);
			if (rootId != 0)
				setTypeColor(true);
		} else {
			Log.d(TAG, "Is NOT MenuActivity");
			setTypeColor(false);
		}
	}

	public int getCount() {
		return menuItems.size();
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts, header and menu row, matching the 0 and 1 that getItemViewType returns.
		return 2;
	} 

	public Object getItem(int position) {
		// Returns the position itself rather than the Item at that position.
		return position;
	}

	public int getItemViewType(int position) {
		Item row = menuItems.get(position);
		// The type check ignores case, so "header" and "HEADER" also get the WebView layout (type
		// 0).
		return ((row.getItemType().equalsIgnoreCase("Header")) ? 0 : 1);
	}

	public long getItemId(int position) {
		return position;
	}

	private String getHeaderHtml(Item row) {
		Log.d(TAG, "get image menu adapter header");
		return AMPListActivity.getHeaderHtml(row.getId(), row.getContent(), ctx);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid uneccessary
		// calls
		// to findViewById() on each row.
		MenuViewHolder menuHolder = null;
		HeaderViewHolder headerHolder = null;
		Item row = menuItems.get(position);
		Log.d(TAG, "position:" + position + " item type:" + row.getItemType() + " name:" + row.getName());
		if (row.getItemType().equalsIgnoreCase("Header")) {
			Log.d(TAG, "HEADER VIEW");
		}
		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			if (row.getItemType().equalsIgnoreCase("Header")) {
				convertView = mInflater.inflate(R.layout.cell_header, null);
				headerHolder = new HeaderViewHolder();
				headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);
				convertView.setTag(headerHolder);
			} else {
				convertView = mInflater.inflate(R.layout.cell_image_menu, null);
				menuHolder = new MenuViewHolder();
				menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
				menuHolder.text = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(menuHolder);
			}
		} else {
			// Reuse depends on the ListView passing back only a convertView of the same view type,
			// so the tag holds the holder kind this branch casts to.
			if (row.getItemType().equalsIgnoreCase("Header")) {
				headerHolder = (HeaderViewHolder) convertView.getTag();
			} else {
				menuHolder = (MenuViewHolder) convertView.getTag();
			}
		}
		
		// Bind the data efficiently with the holder.
		if (row.getItemType().equalsIgnoreCase("Header")) {
			headerHolder.webview.setVerticalScrollBarEnabled(false);
			headerHolder.webview.setHorizontalScrollBarEnabled(false);
			headerHolder.webview.setBackgroundColor(0x00000000);
			// Returning true consumes every touch on the header WebView, so the header cannot be
			// scrolled or tapped.
			headerHolder.webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.d(TAG, "Touched header. don't move!");
					return true;
				}
			});
			String html = getHeaderHtml(row);
			headerHolder.webview.loadData(html, "text/html", "utf-8");
		} else {
			
			// NoItems rows clear the icon but leave the label text as it was.
			if (row.getItemType().equalsIgnoreCase("NoItems")) {
				menuHolder.icon.setImageDrawable(null);
			} else {
				// The name also becomes the content description of the row, the label and the
				// icon, so accessibility services announce it.
				menuHolder.icon.setImageDrawable(ImageFinder.getDrawable(row.getImageFileName(), row.getImageUrl()));
				menuHolder.text.setText(row.getName());
				convertView.setContentDescription(row.getName());
				menuHolder.text.setContentDescription(row.getName());
				menuHolder.icon.setContentDescription(row.getName());
			}
			Log.d("ImageMenuAdapter", "Menuholder icon dimensions for " + row.getName() + ":" 
					+ menuHolder.icon.getWidth() + "x" +  menuHolder.icon.getHeight());
			// Transparent so the list's own background shows behind menu rows.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return convertView;
	}

	static class MenuViewHolder {
		ImageView icon;
		TextView text;
	}

	static class HeaderViewHolder {
		WebView webview;
	}

	public void setTypeColor(boolean isTypeColor) {
		this.isTypeColor = isTypeColor;
	}

	public boolean isTypeColor() {
		return isTypeColor;
	}
}
