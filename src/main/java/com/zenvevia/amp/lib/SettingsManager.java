package com.zenvevia.amp.lib;

import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseService;

/**
 * Lookup order is the item's extra property, then the app domain setting, then the caller's
 * default. Found values are returned trimmed.
 */
public class SettingsManager {

	// Looks at the item's extra properties first,
	// then at the app domain setting.
	/**
	 * 
	 * @param itemId
	 *            an int that represents the contentItemId in content management
	 *            system. For an App Wide setting, you can pass -1 or 0.
	 * @param cmsSettingName
	 *            This is a string which is the identifying value from content
	 *            management system. This setting is what will be set under the
	 *            the name column on cms. It can be any string but it needs to
	 *            match up when developing this way. NOTE: does not handle empty
	 *            values since this is only getting single values
	 * @param defaultSetting
	 *            the default setting, returned if the cms setting is not found.
	 *            An empty setting name returns an empty string.
	 **/
	public static String getStringSetting(Integer itemId, String cmsSettingName,
			String defaultSetting) {

		// A null or blank name also ends here and returns "" rather than defaultSetting.
		String valString = "";
		// don't try to look up something that has no name
		if (cmsSettingName != null && cmsSettingName.trim().length() > 0) {

			DatabaseService mainDB = Factory.getMainDatabase();
			try {
				mainDB.lock();
				valString = getSetting(itemId, cmsSettingName, defaultSetting,
						mainDB);
			} finally {
				mainDB.unlock();
			}
		}

		return valString;
	}

	private static String getSetting(Integer itemId, String cmsSettingName,
			String defaultSetting, DatabaseService mainDB) {
		String valString = "";

		// only do if we actually have a value
		if (itemId != null) {
			// "" as the fallback lets a missing item property fall through to the app domain
			// lookup. A null itemId skips this step.
			valString = mainDB.getItemExtraProperty(itemId, cmsSettingName, "");
		}

		if (valString.equals("")) {
			valString = mainDB.getAppDomainSetting(cmsSettingName);
		}
		// just in case they use it if it's an empty space...
		if (valString.trim().length() > 0) {
			// Only whitespace counts as absent. For example, "  " gives the default and " 12 "
			// gives "12".
			return valString.trim();
		} else {
			return defaultSetting;
		}
	}

	/**
	 * Use this version if you already have a database lock. With a null
	 * database, the main database is locked for the lookup.
	 * 
	 * @param itemId
	 * @param cmsSettingName
	 * @param defaultSetting
	 * @param mainDB
	 * @return
	 */
	public static String getStringSetting(Integer itemId, String cmsSettingName,
			String defaultSetting, DatabaseService mainDB) {
		if (mainDB != null) {
			return SettingsManager.getSetting(itemId, cmsSettingName,
					defaultSetting, mainDB);
		} else {
			return SettingsManager.getStringSetting(itemId, cmsSettingName,
					defaultSetting);
		}
	}

	/**
	 * Looks at the item first (but for an App Wide setting you can pass -1 or 0)
	 * then at the app domain setting.
	 **/
	public static boolean getBooleanSetting(Integer itemId,
			String cmsSettingName, boolean defaultSetting) {
		// itemId is unboxed here, so it must not be null.
		return getBooleanSetting(itemId.intValue(), cmsSettingName, defaultSetting, null);
	}
	
	public static boolean getBooleanSetting(String cmsSettingName,
			boolean defaultSetting) {
		// 0 stands for the app-wide setting, so the item lookup is done with id 0.
		return getBooleanSetting(0, cmsSettingName, defaultSetting, null);
	}

	/**
	 * Use this version if you already have a lock.
	 * @param itemId
	 * @param cmsSettingName
	 * @param defaultSetting
	 * @param mainDB
	 * @return
	 */
	public static boolean getBooleanSetting(int itemId,
			String cmsSettingName, boolean defaultSetting, DatabaseService mainDB) {

		// "" is passed instead of the default so a missing setting can be told apart from a real
		// one.
		String valString = getStringSetting(itemId, cmsSettingName, "", mainDB);

		valString = valString.trim();
		// case-insensitive true/false; anything else keeps the default
		if (valString.equalsIgnoreCase("true")) {
			// For example, " TRUE " becomes true, while "yes" or "1" leave the default unchanged.
			defaultSetting = true;
		} else if (valString.equalsIgnoreCase("false")) {
			defaultSetting = false;
		}

		return defaultSetting;
	}

	/**
	 * Looks at the item first then at the app domain setting.
	 * 
	 * @param itemId
	 *            an int that represents the contentItemId in content management
	 *            system. For an App Wide settting, you can pass -1 or 0.
	 * @param cmsSettingName
	 *            This is a string which is the identifying value from content
	 *            management system. This setting is what will be set under the
	 *            the name column on cms. It can be any string but it needs to
	 *            match up when developing this way.
	 * @param defaultSetting
	 *            the default setting, returned if the cms setting is not found
	 *            or is not a number
	 * **/
	public static Integer getIntegerSetting(Integer itemId,
			String cmsSettingName, Integer defaultSetting) {
		// A missing setting comes back as "", which parseInt rejects, so the default is returned.
		String valString = getStringSetting(itemId, cmsSettingName, "");

		valString = valString.trim();
		try {
			// For example, "42" gives 42. "4.5" and out-of-range "3000000000" both throw and keep
			// the default.
			defaultSetting = Integer.parseInt(valString);
		} catch (NumberFormatException e) {
			// this is ok. it just means the setting didn't exist and we need to
			// use the default
			Log.d("SettingsManager", "No valid data found for CMS setting: "
					+ cmsSettingName);
		}

		return defaultSetting;
	}

	/**
	 * Looks at the item first then at the app domain setting.
	 * 
	 * @param itemId
	 *            an int that represents the contentItemId in content management
	 *            system. For an App Wide settting, you can pass -1 or 0.
	 * @param cmsSettingName
	 *            This is a string which is the identifying value from content
	 *            management system. This setting is what will be set under the
	 *            the name column on cms. It can be any string but it needs to
	 *            match up when developing this way.
	 * @param defaultSetting
	 *            the default setting, returned if the cms setting is not found
	 *            or is not a number
	 * **/
	public static Float getFloatSetting(Integer itemId,
			String cmsSettingName, Float defaultSetting) {
		String valString = getStringSetting(itemId, cmsSettingName, "");

		valString = valString.trim();
		try {
			// parseFloat also accepts forms like "1e3" (1000.0) and "NaN", so these replace the
			// default.
			defaultSetting = Float.parseFloat(valString);
		} catch (NumberFormatException e) {
			// this is ok. it just means the setting didn't exist and we need to
			// use the default
			Log.d("SettingsManager", "No valid data found for CMS setting: "
					+ cmsSettingName);
		}

		return defaultSetting;
	}
	
	public static final String IEP_SHOWLOCATIONS = "showlocations";
}
