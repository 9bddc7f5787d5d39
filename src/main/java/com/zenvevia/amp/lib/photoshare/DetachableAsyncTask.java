package com.zenvevia.amp.lib.photoshare;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * AsyncTask that can be detached from its Activity when the Activity is recreated
 * 	(e.g. on an orientation change) and attached to the new instance.
 * 	Detach the task and return it from onRetainNonConfigurationInstance( ), then attach
 * 	the new Activity to the task from getLastNonConfigurationInstance( ).
 * 	If a dialog id has been set, that dialog is shown before and dismissed after execution.
 * 
 * @param <Attach>
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class DetachableAsyncTask<Attach extends Activity, Params, Progress, Result> 
extends AsyncTask<Params, Progress, Result> {

	private Attach activity;
	private int dialogId;
	/**
	 * A separate flag lets 0 serve as a dialog id. Without setDialogId no dialog is shown.
	 */
	private boolean showDialog;


	public DetachableAsyncTask(){
	}

	public DetachableAsyncTask(Attach activity){
		this.attach(activity);
	}

	public void attach(Attach activity) {
		this.activity = activity;
	}

	/**
	 * Drops the Activity reference so the task does not keep an old instance alive across
	 * recreation.
	 */
	public void detach() {
		attach(null);
	}

	public Attach getAttached() {
		return activity;
	}

	public boolean isAttached() {
		return (activity != null);
	}


	protected void setDialogId(int id) {
		dialogId = id;
		showDialog = true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// If a dialog id is set, an Activity must be attached both when the task starts and when
		// it finishes.
		if (showDialog) {
			activity.showDialog(dialogId);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (showDialog) {
			activity.dismissDialog(dialogId);					
		}
	}


}
