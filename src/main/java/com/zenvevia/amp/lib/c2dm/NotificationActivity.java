/*
 * Acts as a pass-through activity opened from the push notification. It reads ItemIdToLoad and
 * starts MainActivity with HandlePush when the ID is nonzero and another task of this package is
 * running. Otherwise it starts LoadingActivity with the ID, then finishes itself immediately.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;

import java.util.List;

import roboguice.activity.RoboActivity;

public class NotificationActivity extends RoboActivity {

	private static final String TAG = "NotificationActivity"; 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "notification activity start on create");
		
		int itemIdToLoad = getIntent().getIntExtra("ItemIdToLoad", 0);
		
		Log.d(TAG, "item id:" + itemIdToLoad);
		
		Intent newIntent;
		
		// An ID of 0 means no item was parsed, so the push always goes through LoadingActivity
		// even if the app is running.
		if(itemIdToLoad != 0 && applicationIsRunning(this)){
			Log.d(TAG, "application is running, push itemId");
			newIntent = new Intent(this, MainActivity.class);
			newIntent.putExtra("ItemIdToLoad", itemIdToLoad);
			newIntent.putExtra("HandlePush", true);
		}else{
			Log.d(TAG, "application is not running, push loading");
			newIntent = new Intent(this, LoadingActivity.class);
			newIntent.putExtra("ItemIdToLoad", itemIdToLoad);
		}
		
		startActivity(newIntent);
        
        finish();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	/**
	 * Looks for a running task whose base activity is in this package but is not
	 * NotificationActivity, because the task holding this activity would otherwise always match.
	 * The package comparison ignores case, and Integer.MAX_VALUE requests every task the system
	 * will report.
	 */
	private boolean applicationIsRunning(Context ctx){
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for(int i=0;i<taskInfo.size();i++){
			Log.d(TAG, "task info top activity in stack: " + taskInfo.get(i).topActivity.getPackageName());
			Log.d(TAG, "package name: " + ctx.getPackageName());
			if(taskInfo.get(i).baseActivity.getPackageName().equalsIgnoreCase(ctx.getPackageName())
					&& !taskInfo.get(i).baseActivity.getClassName().equals(NotificationActivity.class.getName())){
				Log.d(TAG, ctx.getPackageName() + " is in stack.");
				return true;
			}
		}
		Log.d(TAG, "not in stack.");
		return false;
	}

}
