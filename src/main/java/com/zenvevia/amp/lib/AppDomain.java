package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;

import com.zenvevia.amp.lib.debug.MyLog;

// Helper class to return the AppDomain-specific (or not) resID

public class AppDomain {
	
	public static final String TAG = "AppDomain";
	public static final String STRING = "string";
	public static final String DRAWABLE = "drawable";
	
	/**
	 * Process-wide; once set, it stays until setAppDomainID changes it.
	 */
	private static String mAppDomainID = null;
	
	private AppDomain() {}
	
	
	/**
	 * Fetch the AppDomain-specific (or not) resID
	 * If has_multiple_domains == true, key off $resString_$mAppDomainID
	 * If mAppDomainID == null, set it to start_app_domain first
	 * 
	 * @param context
	 * @param resString The string to key off of when looking for resID
	 * @param type The resource type to look up
	 * @return resID
	 */
	public static int getResID(Context context, String resString, String type) {
		  
		  boolean hasMultipleAppDomains = context.getResources().getBoolean(R.bool.has_multiple_domains);
		  // Only a null ID gets the default, so setAppDomainID(null) makes the next lookup fall
		  // back to start_app_domain.
		  if(mAppDomainID == null)
			  mAppDomainID = context.getResources().getString(R.string.start_app_domain);
		  
		  int resID;
		  if(hasMultipleAppDomains && mAppDomainID != null) {
			  // getIdentifier returns 0 when nothing matches. Example: "title" with ID "x" tries
			  // "title_x", then "title", and the result can still be 0.
			  resID = context.getResources().getIdentifier(resString + "_" + mAppDomainID , type , context.getPackageName());
			  
			  // fall back to the resource without the app domain suffix
			  if(resID == 0) {
				  MyLog.d(TAG, "Didn't find " + type);
				  resID = context.getResources().getIdentifier(resString , type , context.getPackageName());
			  }
		  } else {		  
			  resID = context.getResources().getIdentifier(resString , type , context.getPackageName());
		  }
		  
		  return resID;
	}
	
	public static int getResID(Activity activity, String resString) {
		return getResID(activity.getApplicationContext(), resString, STRING);
	}
	
	public static int getResID(Context context, String resString) {
		return getResID(context, resString, STRING);
	}
	
	
	// Allows us to switch between AppDomains
	
	public static String getAppDomainID() {
		return mAppDomainID;
	}
	
	public static void setAppDomainID(String mAppDomainID) {
		MyLog.d(TAG, "setting AppDomainID to " + mAppDomainID);
		AppDomain.mAppDomainID = mAppDomainID;
		MyLog.d(TAG, "mAppDomainID is " + AppDomain.mAppDomainID);

	}
}
