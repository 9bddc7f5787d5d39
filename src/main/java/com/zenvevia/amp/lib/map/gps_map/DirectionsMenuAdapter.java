/*
 * Builds every directions row once, in the constructor, from a Track and shows each row through
 * the cell_directions layout. A row is three strings: step number, instructions as HTML, and
 * distance. The first and last rows frame the steps with the origin and destination. Those two
 * names are HTML-escaped and then bolded, while step instructions go to Html.fromHtml unchanged.
 * getView hides the distance view when the row's distance is empty.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Text directions for the directions list (cell_directions rows): a start row naming the origin and the travel
 * mode (1 walking, 2 biking, 3 driving), one numbered row per route step with its instructions (HTML) and
 * distance, and an arrival row with the destination and the route's duration.
 */
public class DirectionsMenuAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final List<String[]> rows = new ArrayList<String[]>();	// {step number, instructions html, distance}

	public DirectionsMenuAdapter(Context ctx, Track track, String originText, String destinationText, int mode)
	{
		inflater = LayoutInflater.from(ctx);

		String modeText;
		if (mode == DirectionsService.WALKING)
			modeText = "Walking";
		else if (mode == DirectionsService.BIKING)
			modeText = "Biking";
		else if (mode == DirectionsService.DRIVING)
			modeText = "Driving";
		else
			modeText = null;
		// An unknown mode still gets a start row, reading "Directions from" with no mode word.
		rows.add(new String[] { "", (modeText == null ? "Directions" : modeText + " directions") + " from <b>" + htmlText(originText) + "</b>", "" });

		int step = 0;
		if (track != null) {
			for (TrackPoint tp : track.getPoints()) {
				// Points with null instructions are skipped and do not advance the counter, so the
				// numbers stay consecutive. For example, three instructed steps around one bare
				// point give "1.", "2.", "3.".
				if (tp.getInstructions() == null)
					continue;
				step++;
				rows.add(new String[] { step + ".", tp.getInstructions(),
						tp.getDistanceString() == null ? "" : tp.getDistanceString() });
			}
		}

		// With no track the duration is empty, so getView hides the distance view on the arrival
		// row.
		rows.add(new String[] { "", "Arrive at <b>" + htmlText(destinationText) + "</b>",
				track == null ? "" : track.getDurationString() });
	}

	private static String htmlText(String s)
	{
		// Escaping keeps characters such as '<' or '&' in place names from being read as markup. A
		// null name becomes "".
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	public int getCount()
	{
		return rows.size();
	}

	public Object getItem(int position)
	{
		return rows.get(position);
	}

	public long getItemId(int position)
	{
		// Rows never move once built, so the position serves as a stable id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row view is refilled, not re-inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.cell_directions, parent, false);
		}
		String[] row = rows.get(position);

		TextView number = (TextView) view.findViewById(R.id.step_number);
		TextView instructions = (TextView) view.findViewById(R.id.instructions);
		TextView distance = (TextView) view.findViewById(R.id.distance);
		// Each view is null-checked, so a cell_directions layout without one of these ids still
		// renders the rest.
		if (number != null) {
			number.setText(row[0]);
		}
		if (instructions != null) {
			instructions.setText(Html.fromHtml(row[1]));
		}
		if (distance != null) {
			distance.setText(row[2]);
			// GONE rather than INVISIBLE, so start rows and rows without a distance take no space
			// for it.
			distance.setVisibility(row[2].length() > 0 ? View.VISIBLE : View.GONE);
		}
		return view;
	}
}
