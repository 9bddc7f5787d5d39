/*
 * Shows a screen titled "Key" built from the map_key layout, opened by the tile map's Key menu
 * item.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.os.Bundle;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.R;

public class MapKeyActivity extends AMPActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Key");
		setContentView(R.layout.map_key);
	}

}
