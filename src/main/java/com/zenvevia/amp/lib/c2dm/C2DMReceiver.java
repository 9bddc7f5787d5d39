/*
 * Handles push callbacks from C2DMBaseReceiver. On registration it posts the registration ID, app
 * domain ID, device type and device ID as JSON to the host's push register endpoint. Each
 * message's "payload" extra is parsed as JSON: "aps.alert" becomes the notification text, and the
 * last numeric segment of "c.Path" becomes the item ID passed to NotificationActivity.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpAmpService;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver{
	public C2DMReceiver(){
		super("dummy@google.com");
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException {
		Log.e("C2DM", "Registration ID arrived: Fantastic!!!");
		Log.e("C2DM", registrationId);
		handleRegistration(context,registrationId);
	}
	@Override
    protected void onMessage (Context context, Intent intent)  {
		Log.e("C2DM", "Message: More Fantastic!!!");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			System.out.println(extras.get("payload"));
			JSONObject obj;
			try {
				// A payload that is not valid JSON is logged and dropped, so no notification is
				// shown.
				obj = new JSONObject((String)extras.get("payload"));
				showMessage(context,obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

        }
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e("C2DM","Error occured!!!");
	}

	/**
	 * The "aps" object is required; without it the method returns without a notification. "c" and
	 * its "Path" are optional: if they fail, path stays null and itemId stays 0. A missing alert
	 * leaves the text null, but the notification is still posted.
	 */
	private void showMessage(Context ctx, JSONObject message){
		Log.d("C2DM","begin show message:"+message.toString());
		JSONObject aps;
		JSONObject c;
		String alert = null;
		String path = null;
		int itemId = 0;
		Iterator keys = message.keys();
		Log.d("C2DM","message length: "+message.length());
		
		// This loop only logs the keys and uses up the iterator.
		while( keys.hasNext() ){  
			Log.d("C2DM", "PUSH NOTIFICATION KEY: " + keys.next().toString());  
		}
		
		try {
			aps = message.getJSONObject("aps");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		try{
			c = message.getJSONObject("c");
			if(c != null){
				path = c.getString("Path");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			alert = aps.getString("alert");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d("C2DM", "alert is " + alert);
		
		// The item id is the last segment of the path
		if(path != null && path.length() > 0){
			if(path.charAt(0) == '/'){
				path = path.substring(1);
			}
			if(path.length() > 0 && path.charAt(path.length()-1) == '/'){
				path = path.substring(0,path.length()-1);
			}
			String[] splitPath = path.split("/");
			try{
				itemId = new Integer(splitPath[splitPath.length-1]);
			}catch(NumberFormatException ex){
			}
		}
		Log.d("C2DM", "path:" + path);
		Log.d("C2DM", "itemId is " + itemId);
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, alert, when);
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		Context context = getApplicationContext();
		CharSequence contentTitle = ctx.getString(R.string.app_name);
		Intent notificationIntent = new Intent(this, NotificationActivity.class);
		notificationIntent.putExtra("ItemIdToLoad", itemId);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping delivers the newest
		// ItemIdToLoad extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Log.d("C2DM", "have intent");
		notification.setLatestEventInfo(context, contentTitle, alert, contentIntent);
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Log.d("C2DM", "about to notify user");
		// A fixed ID means each new push replaces the previous notification instead of stacking.
		final int NOTIFICATION_ID = 1;
		mNotificationManager.notify( NOTIFICATION_ID, notification );
		Log.d("C2DM", "notified user");
	}
	
	public final String REGISTER_URL = "content.svc/push/register";
	
	/**
	 * The app domain ID comes from resources unless has_multiple_domains is set, in which case it
	 * comes from AppDomain.getAppDomainID(). host_name is joined to REGISTER_URL with no
	 * separator, so it must end with a slash. The POST runs synchronously on the caller's thread,
	 * and the response is only logged.
	 */
	private void handleRegistration(final Context context, String registrationId){
		String url = context.getResources().getString(R.string.host_name)+ REGISTER_URL;
		Log.d("C2DM", "registering c2dm with server:" + url);
			JSONObject obj = new JSONObject();
			String normID = context.getResources().getString(R.string.app_domain_id);
			boolean hasMult = context.getResources().getBoolean(R.bool.has_multiple_domains);
			String myID = AppDomain.getAppDomainID();
			String theAppID = (normID);		
			if(hasMult) theAppID=myID;

			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// If a put fails, the error is logged and the partly filled object is still posted.
			try {
				obj.put("AppDomainId", theAppID);
				obj.put("DeviceToken", registrationId);
				obj.put("DeviceType", "AndroidDevice");
				obj.put("UDID", tm.getDeviceId());
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Log.d("C2DM","registering");
			Log.d("C2DM","Post object:"+obj.toString());
			HttpAmpService mgr = new HttpAmpService(url);
			JSONObject resp = mgr.getJsonForPost(obj.toString());
			if(resp != null)
				Log.d("C2DM","response:"+resp.toString());

	}
}
