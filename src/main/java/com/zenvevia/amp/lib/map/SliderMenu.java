/*
 * Builds a horizontal strip of toggle buttons on the GPS map screen, one for each slider item of
 * the map, and each button shows or hides that item's locations overlay. launchTask starts a
 * background task that first reads the per-map "ShowSliderMenu" setting under the database lock.
 * It then publishes progress so the UI thread reveals the menu with a spinner before the items
 * load. It builds one overlay for each item that has locations and hands an adapter to the list
 * view when it finishes. sliderItems and locationOverlays are shared by the task and the adapter,
 * and doInBackground sets both before the adapter is created.
 */
package com.zenvevia.amp.lib.map;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager.SliderItem;
import com.zenvevia.amp.lib.map.gps_map.AbstractGpsMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GPSMapActivity;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SliderMenu {
	private final String TAG = "SliderMenu";
	int mMapId;
	GPSMapActivity mActivity;
	/**
	 * Holds an overlay only for items whose location list is non-null, so pressing any other item
	 * just toggles its button.
	 */
	Map<SliderItem, LocationsOverlay> locationOverlays;
	/**
	 * The adapter reads this list for its count, rows and ids, so it must be filled before the
	 * adapter is attached.
	 */
	List<SliderItem> sliderItems;

	public SliderMenu(int mapId, GPSMapActivity act) {
		mMapId = mapId;
		mActivity = act;
	}
	/**
	 * A new task is made on every call because an AsyncTask instance can be executed only once.
	 */
	public void launchTask() {
		Log.d(TAG, "start launch Task"); 
		SetupSliderTask setupTask = new SetupSliderTask();
		setupTask.execute();
	}

	/**
	 * The result is the adapter, or null when the slider is disabled, and the Boolean progress
	 * value tells the UI thread whether to reveal the menu.
	 */
	private class SetupSliderTask extends AsyncTask<Void, Boolean, ListAdapter> {
		private final String TAG = "SetupSliderTask";
		HorizontalListView listView;
		ProgressBar progressBar;
		LinearLayout sliderMenu;
		public SetupSliderTask() {
		}

		/**
		 * Runs on the UI thread from onProgressUpdate. If slider_import is absent it returns early
		 * and leaves the three view fields null.
		 */
		public void inflateSliderMenu() {
			Log.d(TAG, "inflating slider menu");
			View sliderImport = mActivity.findViewById(R.id.slider_import);
			if (sliderImport != null) {
				sliderImport.setVisibility(View.VISIBLE);
			} else {
				Log.w(TAG, "unable to inflate slider menu");
				return;
			}

			sliderMenu = (LinearLayout) mActivity.findViewById(R.id.slider_layout);
			listView = (HorizontalListView) mActivity.findViewById(R.id.listview);
			progressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar);
			Log.d(TAG, "done inflating slider menu");
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			super.onProgressUpdate(values);

			Log.d(TAG, " onprogress update");
			// True arrives before the items load, so the list stays hidden and the progress bar
			// spins until onPostExecute swaps them.
			if (values[0]) {
				Log.d(TAG, "values is true, let's inflate");
				inflateSliderMenu();
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				Log.d(TAG, "values is false");
			}
		}

		/**
		 * The setting defaults to false, and the unlock in finally releases the lock even if the
		 * read throws.
		 */
		private boolean showSlider() {
			DatabaseService database = Factory.getMainDatabase();
			try {
				database.lock();
				return SettingsManager.getBooleanSetting(mMapId,
						"ShowSliderMenu", false, database);
			} finally {
				database.unlock();
			}
		}

		@Override
		protected ListAdapter doInBackground(Void... args) {
			if (!showSlider()) {
				Log.d(TAG, "Dont show slider menu");
				publishProgress(false);
				return null;
			} else {
				Log.d(TAG, "show slider menu");
				publishProgress(true);
			}

			// This part runs off the UI thread, and one drawable is shared by every overlay.
			sliderItems = LocationInfoManager.getSliderMenuForMap(mMapId);
			locationOverlays = new HashMap<SliderItem, LocationsOverlay>();
			Drawable d = mActivity.getResources().getDrawable(
					AbstractGpsMapActivity.LOCATION_DRAWABLE);
			for (SliderItem item : sliderItems) {
				LocationsOverlay overlay = new LocationsOverlay(d, mActivity);
				List<AmpLocation> locations = item.getLocations();
				if (locations != null) {
					overlay.addLocations(locations);
					locationOverlays.put(item, overlay);
				}
			}

			return new SliderAdapter(mActivity);
		}

		@Override
		protected void onPostExecute(ListAdapter result) {
			super.onPostExecute(result);
			// A null result means the slider is disabled. The views are null-checked because
			// inflateSliderMenu may not have run.
			if (result != null) {
				listView.setAdapter(result);
				listView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				if (sliderMenu != null) {
					sliderMenu.setVisibility(View.GONE);
				}
			}
		}
	}

	private class SliderAdapter extends BaseAdapter {
		private static final String TAG = "SliderAdapter";
		private LayoutInflater mInflater;

		public SliderAdapter(GPSMapActivity context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Recycled rows keep their holder in the view tag, so only new rows are inflated. The
		 * click listener is set again each time because a recycled button now belongs to a
		 * different row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuViewHolder holder;
			final SliderItem row = sliderItems.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_slidable_menu,
						null);
				holder = new MenuViewHolder();
				holder.button = (Button) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (MenuViewHolder) convertView.getTag();
			}

			final MenuViewHolder h = holder;
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleButtonPress(h.button, row);
				}
			});

			// The selected state shows the pressed drawable. The empty state set matches any
			// state, so it goes last, because StateListDrawable uses the first entry that matches.
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {android.R.attr.state_selected},row.getPressedDrawable());
			stateListDrawable.addState(new int[] {}, row.getUnpressedDrawable());
			holder.button.setBackgroundDrawable(stateListDrawable);
			// Applies the item's stored selection, since a recycled button may still hold the
			// previous row's state.
			if (row.isSelected()) {
				holder.button.setSelected(true);
			} else {
				holder.button.setSelected(false);
			}

			return convertView;
		}

		/**
		 * Flips the button and copies the new state into the item so it survives recycling. It
		 * then adds or removes the item's overlay, if there is one, and invalidates the map so it
		 * redraws.
		 */
		private void handleButtonPress(Button button, SliderItem item) {
			Log.d(TAG,"about to set set, button is selected?" + button.isSelected());
			boolean isSelected = !button.isSelected();
			button.setSelected(isSelected);
			item.setSelected(isSelected);
			Log.d(TAG,"have set, button is selected?" + button.isSelected());
			LocationsOverlay overlay = locationOverlays.get(item);
			if (overlay != null) {
				if (isSelected) {
					mActivity.addOverlay(overlay);
				} else {
					mActivity.removeOverlay(overlay);
				}
				mActivity.getMapView().invalidate();
			}
		}

		public int getCount() {
			return sliderItems.size();
		}

		public Object getItem(int position) {
			return sliderItems.get(position);
		}

		public long getItemId(int position) {
			return sliderItems.get(position).getId();
		}

		protected class MenuViewHolder {
			public Button button;
		}
    }
}
