/*
 * Holds one Facebook session per activity context and exposes login state, wall posts and photo
 * uploads. The constructor builds the client and async runner, restores the saved session, and
 * registers auth and logout listeners that keep loggedIn and the profile status label in step.
 * Posts go out either silently as a graph request to the feed or through the feed dialog. Photo
 * uploads decode and JPEG-encode the image in UploadPhotoTask, POST the bytes to me/photos, and
 * end with the delegate's finishedPhotoUpload. mAct is shared by every method for resources,
 * UI-thread callbacks and the label, and reset replaces it.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.sn.AbstractProfileActivity;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.ContextSingleton;

/**
 * Helper class which handles facebook related functions including login,
 * logout, posting and photo upload
 */
@ContextSingleton
public class FacebookHelper {

    /**
     * Settings key whose value, when present, overrides the app id from resources.
     */
    public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";

    public String username;
    /**
     * Starts from the restored session's validity. setupLogin, logout and the auth and logout
     * listeners change it later, and callers such as the upload screen read it directly.
     */
    public boolean loggedIn;
    public String displayName;
    private Facebook mFacebook;
    public AsyncFacebookRunner mAsyncRunner;
    public final static String TAG = "FacebookHelper";
    
    private Activity mAct;
    /**
     * There is only one field for this, so a second uploadPhoto started before the first finishes
     * replaces the delegate that the first task reports to.
     */
    private UploadFacebookPhotoDelegate uploadDelegate;
    
    /**
     * The settings value wins. When it is missing, the fb_app_id string resource is used, which
     * needs mAct, so mAct must be assigned before this is called.
     */
    public String getAppId() 
    {
    	String appId = SettingsManager.getStringSetting(null, ADS_FACEBOOK_APP_ID, null);
    	
    	if (appId == null)
    	{
    		Log.i(TAG, "Facebook app Id setting not found in CMS");
    		appId = mAct.getString(R.string.fb_app_id);
    	}
    	
    	return appId;
    }
    
    /**
     * The order matters. mAct is set before getAppId uses it, and the session is restored before
     * isSessionValid so that loggedIn reflects a saved login.
     */
    @Inject 
    public FacebookHelper(Activity act)
    {
    	mAct = act;
    	
    	mFacebook = new Facebook(getAppId());
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SessionStore.restore(mFacebook, mAct);
        SessionEvents.addAuthListener(new SampleAuthListener());
        SessionEvents.addLogoutListener(new SampleLogoutListener());
        
        loggedIn = mFacebook.isSessionValid();
        
        Log.d(TAG, "Am i Logged in " + this.loggedIn);
    }
    
    /**
     * Swaps the activity used for resources and callbacks. With resetLogin set, it also checks the
     * session again through setupLogin, which logs out if the check fails.
     */
    public void reset(Activity act, boolean resetLogin)
    {
    	mAct = act;
    	
        if (resetLogin)
        {
        	this.setupLogin();
        }
    	
    }

	/**
	 * Copies are refused: clone always throws.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public boolean postToWall(String message) {
		return false;
	}

	/**
	 * Raises the logout-begin event and starts the server logout on a fresh runner. It clears the
	 * local fields at once, without waiting for LogoutRequestListener to raise logout-finish.
	 */
	public void logout() 
    {
    	SessionEvents.onLogoutBegin();
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
        asyncRunner.logout(mAct, new LogoutRequestListener());
        this.loggedIn = false;
    	this.username = null;
    	this.displayName = null;
    }

	/**
	 * Fills sn_title_action with the first name as its first argument and extended_app_name as its
	 * second.
	 */
	public String getGenericPostTitle(String firstName)
	{
		return String.format(mAct.getResources().getString(R.string.sn_title_action), firstName, mAct.getResources().getString(R.string.extended_app_name));
	}
	
	public void postWithoutPrompt(String message, FacebookPostListener postAct)
	{
		this.postWithoutPrompt(message, postAct, "me");
	}
	
    /**
     * The first name is the text before the first space, so "first second" gives "first". A name
     * with no space, or the empty login name, gives "".
     */
    public void postWithoutPrompt(String message, FacebookPostListener postAct, String profileId)
    {
    	Log.d(TAG, "begin postWithoutPrompt");
    	
    	String loginName = getLoginName();
    	String firstName = "";
    	
    	if (loginName.indexOf(" ") >= 0)
    	{
    		firstName = loginName.substring(0, loginName.indexOf(" "));
    	}
    	
    	String title = getGenericPostTitle(firstName);
    	
    	Bundle params = new Bundle();
    	params.putString("message", message);
    	params.putString("name", title);
    	
    	// With multiple domains, the link resource is looked up by name through AppDomain for the
    	// current domain. Otherwise the fixed sn_action_link resource is used.
    	if (mAct.getResources().getBoolean(R.bool.has_multiple_domains))
		{
			params.putString("link", mAct.getResources().getString(AppDomain.getResID(mAct.getApplicationContext(), "sn_action_link", "string")));
		}
		else
		{
			params.putString("link", mAct.getResources().getString(R.string.sn_action_link));
		}
    	
    	params.putString("picture", mAct.getResources().getString(R.string.sn_image_url));
    	params.putString("description", " ");
    	
    	// Posts to "<profileId>/feed". SampleRequestListener delivers the response to postAct on
    	// the UI thread.
    	getAsyncRunner().request(profileId + "/feed", params, "POST", createSLR(postAct));
    	
    	Log.d(TAG, "end postWithoutPrompt");
    }
    
    /**
     * The path and caption go to the task as varargs in that order, which is the order
     * doInBackground reads them in.
     */
    public void uploadPhoto(String photoPath, String caption, UploadFacebookPhotoDelegate delegate, int compress)
    {
    	Log.d(TAG, "begin uploadPhoto");
    	
    	this.uploadDelegate = delegate;
    	
    	UploadPhotoTask task = new UploadPhotoTask(compress);
    	task.execute(photoPath, caption);
    	
    	Log.d(TAG, "end uploadPhoto");
    }
    
    /**
     * Does nothing unless loggedIn is set. Otherwise it opens the interactive feed dialog with the
     * same title, link and picture fields as postWithoutPrompt, but no message.
     */
    public void promptToPost(String message) 
    {

        if (loggedIn) 
        {

        	String loginName = getLoginName();
        	
        	Log.d(TAG, "Login name is " + loginName);
        	
        	String firstName = "";
        	
        	if (loginName.indexOf(" ") >= 0)
        	{
        		firstName = loginName.substring(0, loginName.indexOf(" "));
        	}
        	
        	
            Bundle params = new Bundle();
            
        	String title = getGenericPostTitle(firstName);
        	
            params.putString("name", title);
            if (mAct.getResources().getBoolean(R.bool.has_multiple_domains))
			{
				params.putString("link", mAct.getResources().getString(AppDomain.getResID(mAct.getApplicationContext(), "sn_action_link", "string")));
			}
			else
			{
				params.putString("link", mAct.getResources().getString(AppDomain.getResID(mAct, "sn_action_link")));
			}
            params.putString("picture", mAct.getResources().getString(AppDomain.getResID(mAct, "sn_image_url")));
            params.putString("description", " ");

            mFacebook.dialog(mAct, "feed", params, new SampleDialogListener());
        }
    }
    
	public AsyncFacebookRunner getAsyncRunner() {
		return mAsyncRunner;
	}

	public void setAsyncRunner(AsyncFacebookRunner mAsyncRunner) {
		this.mAsyncRunner = mAsyncRunner;
	}

	public SampleRequestListener createSLR(FacebookPostListener act)
	{
		return new SampleRequestListener(act);
	}

	public Facebook getFacebook() {
		return mFacebook;
	}

	public void setFacebook(Facebook mFacebook) {
		this.mFacebook = mFacebook;
	}
	
	/**
	 * Requests "me" and returns its "name" field. The empty string comes back when the session is
	 * invalid or when the request or JSON parsing throws one of the three caught exceptions.
	 * Callers here call indexOf and trim on the result, so they rely on it not being null.
	 */
	public String getLoginName()
	{
		if (getFacebook().isSessionValid()) 
		{
	        // Get the name from Facebook
	    	try {
				String response = mFacebook.request("me");
				JSONObject json = new JSONObject(response);
				return (String) json.get("name");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
    
    /**
     * A valid session with a nonblank name sets loggedIn and shows the name. Anything else clears
     * the label and logs out. The label is touched only when mAct is an AbstractProfileActivity.
     */
    public void setupLogin()
    {
        if (getFacebook().isSessionValid() && getLoginName() != null && getLoginName().trim().length() > 0) {
        	
        	if (mAct instanceof AbstractProfileActivity)
        		((AbstractProfileActivity)mAct).setFacebookStatusLabel(getLoginName());
        	
        	Log.d(TAG, "verifying login: " + "true");

            loggedIn = true;
            
        } else {
        	
        	if (mAct instanceof AbstractProfileActivity)
        		((AbstractProfileActivity)mAct).setFacebookStatusLabel("");
        	
        	Log.d(TAG, "verifying login: " + "false");

            loggedIn = false;
            logout();
        }
    }
	
	/**
	 * Raises logout-finish once the server logout completes, which reaches SampleLogoutListener
	 * and any LoginButton listeners.
	 */
	public class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response) {
        	SessionEvents.onLogoutFinish();
        }
    }
    
	public class SampleDialogListener extends BaseDialogListener {

        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            // A missing post_id means the dialog finished without posting, for example when the
            // user closed it.
            if (postId != null) {
                Log.d("Facebook-Example", "Dialog Success! post_id=" + postId);
                mAsyncRunner.request(postId, new WallPostRequestListener());
                
            } else {
                Log.d("Facebook-Example", "No wall post made");
            }
        }
    }
    
    public class WallPostRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
            Log.d("Facebook-Example", "Got response: " + response);
            mAct.runOnUiThread(new Runnable() {
                public void run() {
    	        
                }
            });
        }
    }
	
    public class SampleRequestListener extends BaseRequestListener {

    	/**
    	 * May be null, in which case the response is only logged.
    	 */
    	private FacebookPostListener postActivity;
    	
    	public SampleRequestListener(FacebookPostListener act)
    	{
    		super();
    		
    		Log.d(TAG, "creating new SampleRequestListener");
    		
    		postActivity = act;
    	}
    	
    	
        public void onComplete(final String response) {
            mAct.runOnUiThread(new Runnable() {
                public void run() {

                	Log.d(TAG, "SampleRequestListener onComplete");
                	
                	if (postActivity != null)
                	{
                		Log.d(TAG, "SampleRequestListener postActivity != null");
                		Log.d(TAG, "Response is " + response);
                		
                		postActivity.finishedFacebookRequest(response);
                		
                	}
                	else
                	{
                		Log.d(TAG, "SampleRequestListener postActivity is null");
                	}
                }
            });
        }
    }
    
    /**
     * The delegate supplies its own runOnUiThread through the interface, so finishedPhotoUpload
     * runs on the delegate's UI thread.
     */
    public class SampleUploadListener extends BaseRequestListener {

    	UploadFacebookPhotoDelegate delegate;
    	
    	public SampleUploadListener(UploadFacebookPhotoDelegate in)
    	{
    		super();
    		delegate = in;
    	}
    	
        public void onComplete(String response) {
            Log.d("Facebook-Example", "Response: " + response.toString());

            delegate.runOnUiThread(new Runnable() {
                public void run() {
                	delegate.finishedPhotoUpload();
               
                }
            });

        }
    }
    
    public class SampleAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
        	
        	try
        	{
        		// Set before the cast below, which throws when mAct is not an
        		// AbstractProfileActivity.
        		loggedIn = true;
        		((AbstractProfileActivity)mAct).setFacebookStatusLabel(getLoginName());
        	}
        	catch(ClassCastException ex)
        	{
        		//ignore
        	}
        }

        public void onAuthFail(String error) {

        }
    }
    
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
          
        }
        
        public void onLogoutFinish() {
        	if (mAct instanceof AbstractProfileActivity)
        	{
        		((AbstractProfileActivity)mAct).setFacebookStatusLabel("");      	
                // loggedIn is cleared only inside this check, so it stays set when mAct is not an
                // AbstractProfileActivity.
                loggedIn = false;
        	}
        }
    }
    
    /**
     * Any Activity already has runOnUiThread, so an implementing activity only has to add
     * finishedPhotoUpload.
     */
    public interface UploadFacebookPhotoDelegate {
    	
    	void finishedPhotoUpload();
    	void runOnUiThread(Runnable run);
    }
    
    private class UploadPhotoTask extends AsyncTask<String, Void, Bundle>
    {
    	/**
    	 * JPEG quality, from 0 to 100, that is handed to Bitmap.compress for this task only.
    	 */
    	private int compress;
    	public UploadPhotoTask(int allow)
    	{
    		this.compress = allow;
    	}
    	@Override
    	protected Bundle doInBackground(String... input) {
    		String path = input[0];
    		String caption = input[1];
    		
        	// Decodes the image within a 500 by 500 Rect. An unreadable image yields null, which
        	// onPostExecute treats as the end of the upload.
        	Bitmap photo = ImageFinder.getBitmap(mAct, path, new Rect(0,0,500,500));
    		
        	if (photo == null)
        		return null;
        	
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		photo.compress(Bitmap.CompressFormat.JPEG, this.compress, baos);
    		// Once compressed, only the JPEG bytes are needed, so the bitmap's memory is released
    		// before the request is built.
    		photo.recycle();
    		
    		Bundle params = new Bundle();
    		
    		Log.d(TAG, "stream size:" + baos.size());
    		
    		byte[] data = null;
    		
    		data = baos.toByteArray();
    		params.putByteArray("source", data);
    		params.putString("message", caption);
    		
    		return params;
    	}
    	
    	protected void onPostExecute(Bundle bundle) 
    	{
    		super.onPostExecute(bundle);
    		// With no bundle, no request is sent, and the delegate is told at once so its progress
    		// dialog closes.
    		if (bundle == null)
    		{
    			uploadDelegate.finishedPhotoUpload();
    			return;
    		}
    		// Runs on the UI thread as AsyncTask's onPostExecute. The "source" bytes and "message"
    		// caption become the photo POST.
    		FacebookHelper.this.getAsyncRunner().request("me/photos", bundle, "POST", new SampleUploadListener(uploadDelegate) );
    	}
    }
}
