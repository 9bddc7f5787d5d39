/*
 * Maps lowercase service names to the lowercase database table that stores each one's data, e.g.
 * "itemrelationships" to "itemsubitem". The constructor fills the default pairs, addKVPair adds or
 * replaces entries, and get hands out the map itself, so changes made through it affect every
 * later reader.
 */
package com.zenvevia.amp.lib;

import android.util.Log;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

public class ServiceToTableMap {
	private static final String TAG = "ServiceToTableMap";
	
	Map<String,String> serviceToTableMap; 
	@Inject
	public ServiceToTableMap() {
		// The field starts out null here, so the defaults are always loaded.
		if(serviceToTableMap == null){
			serviceToTableMap = new HashMap<String, String>();
			serviceToTableMap.put("appdomainsettings","appdomainsettings");
			serviceToTableMap.put("images","image");
			serviceToTableMap.put("items","item");
			serviceToTableMap.put("itemextraproperties","itemextraproperties");
			serviceToTableMap.put("itemlocations", "itemlocation");
			serviceToTableMap.put("itemkeywords", "itemkeywords");
			serviceToTableMap.put("itemrelationships", "itemsubitem");	
			serviceToTableMap.put("keywords", "keywords");
			serviceToTableMap.put("locations", "location");
			serviceToTableMap.put("answers", "surveyanswer");
			serviceToTableMap.put("questions", "surveyquestion");
			serviceToTableMap.put("locationlookup", "lookup");			
			serviceToTableMap.put("events", "event");
			serviceToTableMap.put("sponsororder","sponsororder");
			serviceToTableMap.put("sponsors", "sponsor");
			serviceToTableMap.put("sponsoritemsubitem", "staticsponsor");
		}
	}
	
	
	/**
	 * Replaces any existing value for the same key, since the map is a HashMap.
	 */
	public void addKVPair(String key, String value){
		serviceToTableMap.put(key, value);
	}

	/**
	 * Returns the stored map, not a copy.
	 */
	public Map<String, String> get() {
		Log.d(TAG,"returning map. is it null?"+(serviceToTableMap == null));
		return serviceToTableMap;
	}	

}
