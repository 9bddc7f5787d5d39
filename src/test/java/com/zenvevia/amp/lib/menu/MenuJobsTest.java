/*
 * Walks the menu screens end to end under Robolectric: each test starts the app, opens a tab, and
 * then reads the list or grid it shows or taps a row and checks the intent that the tap started.
 * Items and favourites are read back through ItemManager, so a test can check both what is on
 * screen and what is stored. Tests that render whole windows run in native graphics mode, which
 * draws real pixels.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.zenvevia.amp.HostTest;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.StaticMapActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.PageJobsTest;

public class MenuJobsTest extends HostTest {

	@Test
	public void moreMenuListsItsChildrenFormattedAndOpensTheTappedItem() {
		MainActivity main = startApp(R.id.choiceBtn1);
		ListView lv = list(openTab(main, "50_Menu"));
		// The "50_Menu" tab lists 22 children; Settings is the row at index 15.
		assertEquals(22, lv.getAdapter().getCount());
		assertEquals("Route Tweets", names(lv).get(0));
		assertEquals("Settings", names(lv).get(15));
		View tweets = row(lv, 0);
		// Rows 0 and 15 get different background colours, so the formatting is set for each item
		// rather than once for the whole list.
		assertEquals(0xFFFFF8DC, ((ColorDrawable) tweets.getBackground()).getColor());
		assertEquals(0xFF800000, ((TextView) tweets.findViewById(R.id.name)).getCurrentTextColor());
		assertEquals(0xFFDCEBFF, ((ColorDrawable) row(lv, 15).getBackground()).getColor());
		tapRow(lv, 15);
		Intent next = nextStarted();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		// The tapped row's intent names the target activity and carries the item's id under "Id":
		// 916 for Settings.
		assertEquals(916, next.getIntExtra("Id", 0));
	}

	@Test
	public void keywordGroupListsTheItemsCarryingItsKeywords() {
		// Row 9 of "20_Menu" is a keyword group; its list of 6 items is filled by
		// KeywordGroupActivity.
		ListView lv = list(open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), 9)));
		assertTrue(lv.getContext() instanceof KeywordGroupActivity);
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("Art Institute of Chicago", names(lv).get(0));
		assertEquals("Pie Contest", names(lv).get(5));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void favoritableMenuKeepsFavouritesInTheUserDatabase() {
		Activity menu = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), 1));
		ListView lv = list(menu);
		assertEquals("Lou Mitchell's", names(lv).get(0));
		// The list's child views exist only after layout, which runs on the looper, so the test
		// waits for them before it touches a row.
		idleUntil(() -> lv.getChildCount() > 0);
		assertReadable(menu.getWindow().getDecorView());
		// The row's arrow toggles the favourite: this tap adds it, and the later tap on the same
		// arrow removes it again.
		row(lv, 0).findViewById(R.id.nextarrow).performClick();
		assertEquals(1, ItemManager.getFavorites().size());
		assertTrue(ItemManager.getMenuItemsWithFavoriteStatus(202).get(0).isFavorite());
		((RadioButton) menu.findViewById(R.id.rightButton)).setChecked(true);
		// Checking the right-hand button shows only favourites: 1 row now and 0 after
		// unfavouriting, so the list is requeried each time the favourites change.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Lou Mitchell's", names(lv).get(0));
		row(lv, 0).findViewById(R.id.nextarrow).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(0, ItemManager.getFavorites().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageMenuShowsItsPicturesAboveTheRowsAndOpensARow() {
		Activity menu = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), 0));
		ListView lv = list(menu);
		assertTrue(menu instanceof ImageMenuActivity);
		assertEquals("Route 66 begins in Chicago", menu.findViewById(R.id.homepage_top).getContentDescription());
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Diner Days", names(lv).get(0));
		assertReadable(menu.getWindow().getDecorView());
		// Tapping row 1 starts PageActivity for item 502.
		Intent page = clickRow(menu, 1);
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(502, page.getIntExtra("Id", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gridMenuShowsTheMapsAsIconsAndOpensOne() {
		Activity grid = openTab(startApp(R.id.choiceBtn1), "30_Menu");
		GridView gv = (GridView) grid.findViewById(R.id.grid_view);
		// The "30_Menu" grid has 11 cells.
		assertEquals(11, gv.getAdapter().getCount());
		idleUntil(() -> gv.getChildCount() > 0);
		assertReadable(grid.getWindow().getDecorView());
		// getView with a null convertView builds a fresh cell; passing it to performItemClick
		// fires the grid's item listener for position 0.
		View cell = gv.getAdapter().getView(0, null, gv);
		assertEquals("Route Overview", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		gv.performItemClick(cell, 0, 0);
		Intent map = nextStarted();
		assertEquals(301, map.getIntExtra("Id", 0));
		assertEquals(StaticMapActivity.class.getName(), map.getComponent().getClassName());
	}

	/** A child whose donotshow property is true is left out of its menu. */
	@Test
	public void aChildMarkedDoNotShowIsLeftOut() {
		ListView explore = list(openTab(startApp(R.id.choiceBtn1), "20_Menu"));
		// 14 rows stay visible; the loop checks that the "Staff Only" item is also missing from
		// ItemManager's list for 20, not only from the adapter.
		assertEquals(14, explore.getAdapter().getCount());
		assertEquals("Nearest on Map", names(explore).get(13));
		for (Item item : ItemManager.getMenuItemsWithFavoriteStatus(20))
			assertTrue(!item.getName().equals("Staff Only"));
	}

	@Test
	public void infoBarAndOptionsMenuOpenTheInfoPageAndMySchedule() {
		Activity explore = openTab(startApp(R.id.choiceBtn1), "20_Menu");
		list(explore);
		assertEquals(View.VISIBLE, explore.findViewById(R.id.info_bar).getVisibility());
		// INVISIBLE rather than GONE: the alert button keeps its space in the info bar.
		assertEquals(View.INVISIBLE, explore.findViewById(R.id.alert_button).getVisibility());
		explore.findViewById(R.id.info_button).performClick();
		Activity info = open(nextStarted());
		assertTrue(PageJobsTest.shown(info).contains("Explore the Mother Road"));
		// The options-menu entry starts a list with Id 40 and the ShowMySchedule flag set.
		chooseOption(explore, "My Schedule");
		Intent schedule = nextStarted();
		assertEquals(40, schedule.getIntExtra("Id", 0));
		assertTrue(schedule.getBooleanExtra("ShowMySchedule", false));
	}

	@Test
	public void searchFormFindsEventsByText() {
		// Row 11 is the search form; the typed text travels in the "SearchQuery" extra, and
		// opening that intent shows the results list.
		Activity form = open(clickRow(openTab(startApp(R.id.choiceBtn1), "20_Menu"), 11));
		((EditText) form.findViewById(R.id.search_text)).setText("parade");
		form.findViewById(R.id.searchme).performClick();
		Intent search = nextStarted();
		assertEquals("parade", search.getStringExtra("SearchQuery"));
		ListView results = list(open(search));
		assertTrue(results.getAdapter().getCount() > 0);
		assertEquals("Motor Parade", ((TextView) row(results, 0).findViewById(R.id.name)).getText().toString());
	}
}
