/*
 * Adds an album list to the standard POI screen. onCreate picks the album source, keeps only media
 * items with a non-blank address, and hides the info and events buttons. If nothing is left, it
 * hides the album toggle. Otherwise it adds a hidden list to the content area, and the radio group
 * swaps that list with the scroll view. Tapping a row opens the media according to its type.
 */
package com.zenvevia.amp.lib.poi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.video.VideoViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * "NPS Site" point of interest: the standard POI page (Overview child, visit and tour buttons)
 * with an Overview / Album toggle. The album lists the site's media items: the children of its
 * "Album" child, or else its own children that carry a media address.
 */
public class PoiGroup extends StandardPoiActivity
{
	private final List<MediaItem> media = new ArrayList<MediaItem>();
	private ListView albumList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Falls back to the POI itself. If several children are named "Album" in any letter case,
		// the last one wins.
		int albumId = poiId;
		for (Item item : poiItems)
			if (item.getName().equalsIgnoreCase("Album"))
				albumId = item.getId();
		// Items with a null or whitespace-only address are dropped, so list row positions map
		// directly onto the media list.
		for (MediaItem item : Factory.getNavigationManager().getMediaItems(this, albumId))
			if (item.getMediaUrl() != null && item.getMediaUrl().trim().length() > 0)
				media.add(item);

		for (int id : new int[] { R.id.infoButton, R.id.eventsButton })
			if (findViewById(id) != null)
				findViewById(id).setVisibility(View.GONE);
		// With no media, the toggle is hidden and the list is never built, so albumList stays null
		// and no checked listener is set.
		if (media.isEmpty())
		{
			findViewById(R.id.albumButton).setVisibility(View.GONE);
			return;
		}
		albumList = new ListView(this);
		// Starts hidden so that the overview shows first.
		albumList.setVisibility(View.GONE);
		((ViewGroup) findViewById(R.id.group_content)).addView(albumList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		albumList.setAdapter(new MenuAdapter(this, media, false));
		albumList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openMedia(media.get(position));
			}
		});
		((RadioGroup) findViewById(R.id.poi_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				boolean album = checkedId == R.id.albumButton;
				albumList.setVisibility(album ? View.VISIBLE : View.GONE);
				findViewById(R.id.scrollview).setVisibility(album ? View.GONE : View.VISIBLE);
			}
		});
	}

	/** Audio and video play in VideoViewActivity; other media go through the Url routing. */
	private void openMedia(MediaItem item)
	{
		// The type is matched case-insensitively and by substring: "Video/MP4" and "audio" both go
		// to the player. A null type goes to the Url branch.
		String type = item.getMediaType() == null ? "" : item.getMediaType().toLowerCase();
		Intent intent;
		if (type.contains("video") || type.contains("audio"))
		{
			intent = new Intent(this, VideoViewActivity.class);
			intent.putExtra("VideoUrl", item.getMediaUrl());
			intent.putExtra("Name", item.getName());
		}
		else
		{
			// A new Item built from the media item is marked as a Url whose content is the media
			// address. The navigation manager then chooses the screen for it.
			Item link = new Item(item);
			link.setItemType("Url");
			link.setContent(item.getMediaUrl());
			intent = Factory.getNavigationManager().getIntentForItem(this, link);
		}
		// If the navigation manager returns no intent, nothing opens.
		if (intent != null)
			startActivity(intent);
	}

	@Override
	public void setupUI()
	{
		setContentView(R.layout.poi_group);
	}
}
