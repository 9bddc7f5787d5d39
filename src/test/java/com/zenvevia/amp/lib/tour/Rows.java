package com.zenvevia.amp.lib.tour;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.R;

/** The rows a list screen shows, read from the row views its adapter binds. */
public abstract class Rows extends HostTest {

	protected static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** The names in the screen's list, once its items have loaded ("" for rows without a name). */
	protected static List<String> names(Activity screen) {
		return names(list(screen));
	}

	protected static List<String> names(ListView list) {
		idleUntil(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
			names.add(name == null ? "" : name.getText().toString());
		}
		return names;
	}

	/** Taps the row showing this name, as the user would. */
	protected static void click(Activity screen, String name) {
		click(list(screen), name);
	}

	protected static void click(ListView list, String name) {
		int pos = names(list).indexOf(name);
		assertTrue(name + " not in " + names(list), pos >= 0);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}
}
