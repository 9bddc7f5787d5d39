/*
 * Builds MenuSettings objects of cell text color, background color, row height, disclosure
 * indicator URL and cell type from string key/value maps read from the main database.
 * getGlobalSettings reads the app-domain settings under plain keys, while getMenuSettings reads
 * one menu item's extra properties under "children"-prefixed keys, except "celltype" in both. Both
 * read paths lock the database and unlock it in a finally block, so the lock is released even when
 * the query throws. Blank values are skipped, and fields never set keep 0 or null, which
 * MenuAdapter treats as unset and falls through to the next level.
 */
package com.zenvevia.amp.lib.menu;

import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for determining formatting of menu items.
 */
public class MenuFormatter 
{
	private final String TAG = "MenuFormatter";
	/**
	 * An id of 0 or below makes getMenuSettings skip the database and return empty settings.
	 */
	private int menuId;
	
	public MenuFormatter (int menuId)
	{
		this.menuId = menuId;
	}
	
	/**
	 * Colors are converted through ColorService and heights parsed as integers; the indicator URL
	 * and cell type are stored untrimmed.
	 */
	public MenuSettings getGlobalSettings()
	{
		Map<String,String> itemExtraProperties = getAppDomainSettings();
		MenuSettings menuSettings = new MenuSettings();
		String txtColor = itemExtraProperties.get("celltextcolor");
		if (txtColor != null && txtColor.trim().length() > 0)
			menuSettings.setChildrenTextColor(ColorService.getColorInt(txtColor));
		String bkgColor = itemExtraProperties.get("cellbackgroundcolor");
		if (bkgColor != null && bkgColor.trim().length() > 0)
			menuSettings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
		String height = itemExtraProperties.get("rowheight");
		// The value is parsed trimmed, so any non-digit text other than surrounding spaces
		// throws NumberFormatException.
		if (height != null && height.trim().length() > 0)
			menuSettings.setChildrenRowHeight(Integer.parseInt(height.trim()));
		String discUrl = itemExtraProperties.get("disclosureurl");
		if (discUrl != null && discUrl.trim().length() > 0)
			menuSettings.setChildrenDiscInd(discUrl);
		String cellType = itemExtraProperties.get("celltype");
		if (cellType != null && cellType.trim().length() > 0)
			menuSettings.setCellType(cellType);
		
		return menuSettings;
	}
	
	/**
	 * Returns menu settings for a specific menu
	 */
	public MenuSettings getMenuSettings()
	{
		MenuSettings menuSettings = new MenuSettings();
		if (menuId > 0)
		{
			Map<String,String> itemExtraProperties = getItemExtraProperties(menuId);
			String txtColor = itemExtraProperties.get("childrencelltextcolor");
			if (txtColor != null && txtColor.trim().length() > 0)
				menuSettings.setChildrenTextColor(ColorService.getColorInt(txtColor));
			String bkgColor = itemExtraProperties.get("childrencellbackgroundcolor");
			if (bkgColor != null && bkgColor.trim().length() > 0)
			{
				Log.d(TAG, "setting children bkg color:" + bkgColor);
				menuSettings.setChildrenBkgColor(ColorService.getColorInt(bkgColor));
			}
			// As in getGlobalSettings, a height that is not a plain integer after trimming throws
			// NumberFormatException out of this method.
			String height = itemExtraProperties.get("childrenrowheight");
			if (height != null && height.trim().length() > 0)
				menuSettings.setChildrenRowHeight(Integer.parseInt(height.trim()));
			String discUrl = itemExtraProperties.get("childrendisclosureurl");
			if (discUrl != null && discUrl.trim().length() > 0)
				menuSettings.setChildrenDiscInd(discUrl);
			String cellType = itemExtraProperties.get("celltype");
			if (cellType != null && cellType.trim().length() > 0)
				menuSettings.setCellType(cellType);
		}
		return menuSettings;
	}
	
    /**
     * Gets all the extra properties associated with an item
     */
    private Map<String,String> getItemExtraProperties(int itemId)
    {
		// The empty map is replaced by whatever the database returns for the item id.
		DatabaseService db = Factory.getMainDatabase();
		Map<String,String> itemExtraProperties = new HashMap<String,String>();
		try
		{
			db.lock();
			itemExtraProperties = db.getItemExtraProperties(itemId);
		}
		finally{ db.unlock(); }
		return itemExtraProperties;
    }
    
    private Map<String,String> getAppDomainSettings()
    {
   		DatabaseService db = Factory.getMainDatabase();
		Map<String,String> itemExtraProperties = new HashMap<String,String>();
		try
		{
			db.lock();
			itemExtraProperties = db.getAppDomainSettings();
		}
		finally{ db.unlock(); }
		return itemExtraProperties;
    }
    
    /**
     * Plain value holder; 0 and null mark settings not given.
     */
    public static class MenuSettings
    {
    	private int childrenTextColor;
    	private int childrenBkgColor;
    	private int childrenRowHeight;
    	private String childrenDiscInd;
    	private String cellType;
    	
		public int getChildrenTextColor() 
		{
			return childrenTextColor;
		}
		public void setChildrenTextColor(int childrenTextColor) 
		{
			this.childrenTextColor = childrenTextColor;
		}
		public int getChildrenBkgColor() 
		{
			return childrenBkgColor;
		}
		public void setChildrenBkgColor(int childrenBkgColor) 
		{
			this.childrenBkgColor = childrenBkgColor;
		}
		public int getChildrenRowHeight() 
		{
			return childrenRowHeight;
		}
		public void setChildrenRowHeight(int childrenRowHeight) 
		{
			this.childrenRowHeight = childrenRowHeight;
		}
		public String getChildrenDiscInd() 
		{
			return childrenDiscInd;
		}
		public void setChildrenDiscInd(String childrenDiscInd) 
		{
			this.childrenDiscInd = childrenDiscInd;
		}
		public String getCellType() 
		{
			return cellType;
		}
		public void setCellType(String cellType) 
		{
			this.cellType = cellType;
		}
    }
}
