/*
 * An image button that toggles a Facebook session. A click logs out when the session is valid and
 * otherwise starts authorization with the given permissions. init must run before the first click
 * because it supplies the client, activity and Handler, and it also picks the image from the
 * current session state. initPostcard instead acts at once, logging out or starting login, leaves
 * the image alone, and on successful auth calls PostcardActivity.handleFacebookShare. One
 * SessionListener saves or clears SessionStore on auth and logout events and is unregistered on
 * detach.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.postcard.PostcardActivity;

  public class LoginButton  extends ImageButton {
		  
	    /**
	     * One instance is registered for both auth and logout events, so onDetachedFromWindow can
	     * remove exactly what init registered.
	     */
	    private SessionListener mSessionListener = new SessionListener();
	    private Facebook mFb;
	    private Activity mActivity;
	    private String[] mPermissions;
	    private Handler mHandler;
	    /**
	     * Set only by initPostcard. When true, session events leave the image unchanged and a
	     * successful login triggers the postcard share.
	     */
	    private boolean isPostcard = false;

	    public LoginButton(Context context) {
	        super(context);
	    }

	    public LoginButton( Context context, AttributeSet attrs ) {
	        super(context, attrs);
	    }

	    public LoginButton( Context context, AttributeSet attrs, int defStyle ) {
	        super(context, attrs, defStyle);
	    }
	    
	    /**
	     * Uses the default permission set of publish_stream, offline_access and publish_checkins.
	     */
	    public void init(Activity activity, Facebook fb) {
	        init(activity, fb, new String[] { "publish_stream", "offline_access", "publish_checkins" });
	    } 

	    public void init(Activity activity, Facebook fb, String[] permissions) {   
	        mActivity = activity;
	        mFb = fb;
	        mPermissions = permissions;
	        // The Handler is bound to the thread calling init, and LogoutRequestListener posts
	        // logout-finish back to it.
	        mHandler = new Handler();
	        
	        setBackgroundColor(Color.TRANSPARENT);
	        setAdjustViewBounds(true);
	        // if user is already logged in, then show the logout image
	        setImageResource((fb.isSessionValid())? R.drawable.facebook_logout_sel : R.drawable.facebook_login_sel);
	        
	        this.drawableStateChanged();
	        
	        SessionEvents.addAuthListener(mSessionListener);
	        SessionEvents.addLogoutListener(mSessionListener);
	        setOnClickListener(new ButtonOnClickListener());     
	    }
	    
	    public void initPostcard(Activity activity, Facebook fb) {
	        initPostcard(activity, fb, new String[] { "publish_stream", "offline_access", "publish_checkins" });
	    }

	    public void initPostcard(Activity activity, Facebook fb, String[] permissions) {   
	        mActivity = activity;
	        mFb = fb;
	        mPermissions = permissions;
	        mHandler = new Handler();
	        isPostcard = true;

	        setAdjustViewBounds(true);
	        SessionEvents.addAuthListener(mSessionListener);
	        SessionEvents.addLogoutListener(mSessionListener);  
	        // Unlike init, nothing waits for a click: a valid session is logged out and an invalid
	        // one starts authorization right away.
	        if(mFb.isSessionValid()){
		    	SessionEvents.onLogoutBegin();
		        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
		        asyncRunner.logout(this.getContext(), new LogoutRequestListener());
	        } else
	        {	   
	        	FlurryManager.facebookLogin();
	            mFb.authorize(mActivity, mPermissions,  new LoginDialogListener());
	        }
	           
	    }

	    /** Once its screen is gone, the button hears no more session events. */
	    @Override
	    protected void onDetachedFromWindow() {
	        super.onDetachedFromWindow();
	        SessionEvents.removeAuthListener(mSessionListener);
	        SessionEvents.removeLogoutListener(mSessionListener);
	    }

	    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

	    	@Override
	        public void onAuthSucceed() {
	    		if(isPostcard == false){
	    			Log.d("loginbutton", "session is not postcard: " + isPostcard);
		    		setImageResource(R.drawable.facebook_logout_sel);
	    		}
	            // Saves the session so that a later SessionStore.restore, such as the one in
	            // FacebookHelper's constructor, finds the login.
	            SessionStore.save(mFb, getContext());
	            if(isPostcard){
	            	Log.d("loginbutton", "postcard true, we authed");
	            	PostcardActivity.handleFacebookShare();
	            	
	            }
	            
	        }

	    	@Override
	        public void onAuthFail(String error) {
	        	
	        }

	    	@Override
	        public void onLogoutBegin() {
	        }
	        
	    	@Override
	        public void onLogoutFinish() {
	        	// Clears the stored session so a later restore does not bring back the logged-out
	        	// user.
	        	SessionStore.clear(getContext());
	        	if(isPostcard == false){
	        		Log.d("loginbutton", "session is not postcard: " + isPostcard);
	        		setImageResource(R.drawable.facebook_login_sel);
	        	}
	        }
	    }
	    
	    public class LogoutRequestListener extends BaseRequestListener {
	        public void onComplete(String response) {
	            // callback should be run in the original thread, 
	            // not the background thread
	            mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                    SessionEvents.onLogoutFinish();
	                }
	            });
	        }
	    } 

	    private final class ButtonOnClickListener implements View.OnClickListener {
	
	    	@Override
	        public void onClick(View arg0) {
	            // Valid session means this click logs out, and the logout-finish event later
	            // switches the image back to the login drawable.
	            if(mFb.isSessionValid()){
	                SessionEvents.onLogoutBegin();
	                AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
	                asyncRunner.logout(getContext(), new LogoutRequestListener());
	            } else {
	            	
	            	FlurryManager.facebookLogin();
	                mFb.authorize(mActivity, mPermissions,  new LoginDialogListener());
	            }
	        }
	    }
	    
	    /**
	     * Turns the authorize dialog's outcomes into SessionEvents. A cancel is reported as a
	     * login error with the text "Action Canceled".
	     */
	    private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
		    	// Reaches every listener registered with SessionEvents, including this button's
		    	// SessionListener, which saves the session.
		    	SessionEvents.onLoginSuccess();
		}
		
		@Override
		public void onFacebookError(FacebookError error) {
		    	SessionEvents.onLoginError(error.getMessage());
		}
		
		@Override
		public void onError(DialogError error) {
		    	SessionEvents.onLoginError(error.getMessage());
		}
		
		@Override
		public void onCancel() {
		    	SessionEvents.onLoginError("Action Canceled");
		}
	    }
	    
}
