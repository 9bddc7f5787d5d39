/*
 * Builds its menu from the items matching the comma-separated "filterkeywords" property of the
 * root item.
 */
package com.zenvevia.amp.lib.menu;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.List;

public class KeywordGroupActivity extends MenuActivity {
	
	@Override
	public List<Item> populateMenuItems() {
		DatabaseService database = Factory.getMainDatabase();
		String[] keywords;
		try {
			// The lock is released in finally, even when the property read fails.
			database.lock();
			keywords = database.getItemExtraProperty(rootId,
					"filterkeywords").split(",");
		} finally {
			database.unlock();
		}
		
		return ItemManager.getItemsForKeywords(this, keywords);
	}
}
