/*
 * Runs the friend finder screen, but only when the current connection mode allows it; otherwise
 * the fields stay unset and no button gets a listener. onCreate decides whether a session is live
 * by looking for a running FriendFinderService, then restores the saved pin and builds the UI. The
 * pin button either starts a session (web service call, pin saved to preferences, tracking service
 * started) or ends one (web service call, service stopped). Followed friends live in the shared
 * `friends` list shown by MenuAdapter and in the "Friends" table, and every write to that table is
 * wrapped in the database lock and unlock.
 */
package com.zenvevia.amp.lib.ff;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AMPListActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.ConnectionModeService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Activity that lets the user get a pin to share with friends, follow
 * friends by their pin, and manage the list of followed friends.
 *
 */
public class FriendFinderActivity extends AMPListActivity implements ServiceConnection, AbstractWebviewManager.WebviewManagerDelegate {

	/**
	 * The app domain id fills %1$s, and the path ends in "session/" so callers append
	 * "start?name=..." or "<pin>/end". For example, id 12 gives
	 * "friendfinder.svc/app/12/session/".
	 */
	public static final String FRIEND_FINDER_SERVICE = "friendfinder.svc/app/%1$s/session/";
	
	private static final String TAG = "FriendFinderActivity";
	
	/**
	 * A value of 0 means the user has no pin, and configureMyPinUI chooses its layout from this
	 * value. A non-zero pin is also saved under "FriendFinderPin".
	 */
	private int mySessionId;

	private AmpLocationManager mLocationManager;

	/**
	 * Starts from the scan of running services in onCreate and is then flipped by the pin button
	 * after a start or end.
	 */
	private boolean sessionActive;

	/**
	 * Host name plus the formatted service path. It is only set when friend finder is allowed.
	 */
	String serviceName;

	/**
	 * The same list object is handed to each new MenuAdapter, so appending to it and calling
	 * notifyDataSetChanged updates the rows. The remove actions replace the list and bind a new
	 * adapter to it.
	 */
	List<Friend> friends;

	/**
	 * Stays null until setupInstructions runs, and reloadWebview checks for that.
	 */
	private WebView instructions;
	
	private ConnectionModeService connectionSvc;

	AsyncTask<Void, Void, Void> task;
	
	/**
	 * Sets up the friend finder screen if the current connection mode allows it.
	 */
	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		
		String activityName = getIntent().getStringExtra("Name");
		setTitle(activityName);
		setContentView(R.layout.friendfinder);
		
		setupBackground();

		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.friend_finder_layout);
		
		connectionSvc = Factory.getConnectionMode();
		// If this returns false, onCreate leaves everything below undone: serviceName, the friends
		// list and every button listener stay unset.
		boolean allowFF = connectionSvc.isOperationAllowedAndShowAlert(this, "Friend Finder");
		
		if (allowFF){
			mLocationManager = Factory.getLocationManager();
	
			SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.prefs_file_name), 0);
	
			sessionActive = false;
			// The app_domain_id resource string is parsed as a decimal int, so a value that is not
			// numeric throws here.
			int appDomainId = Integer.parseInt(getResources().getString(AppDomain.getResID(this, "app_domain_id")));
			serviceName = getResources().getString(R.string.host_name)
							+ String.format(FRIEND_FINDER_SERVICE, appDomainId);
	
			/* Check for a friend finder session */
			final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// A session counts as active only when FriendFinderService is among up to 50 running
			// services. The stored pin alone does not decide it.
			List<ActivityManager.RunningServiceInfo> rs = activityManager.getRunningServices(50);
	
			Log.d(TAG, "friend finder service name:" + FriendFinderService.class.getName());
			for (int i = 0; i < rs.size(); i++) {
	
				ActivityManager.RunningServiceInfo rsi = rs.get(i);
				if (rsi.service.getClassName().equals(FriendFinderService.class.getName())) {
					sessionActive = true;
				}
				Log.d(TAG, "Process " + rsi.process + " with component " + rsi.service.getClassName());
			}
	
			if (sessionActive) {
				Log.d(TAG, "have an active session");
				// The pin saved by startFriendFinderSession is reused only while its service is
				// still running. A missing key gives 0, which shows the no-pin UI.
				mySessionId = settings.getInt("FriendFinderPin", 0);

			}
			else {
				Log.d(TAG, "no active session");
				mySessionId = 0;
			}
	
			/* Configure your pin ui objects */
			configureMyPinUI();
	
			LinearLayout pinLayout = (LinearLayout)findViewById(R.id.your_pin_layout);
			
			/* Make sure if the location manager is disabled, user can't get a pin */
			if (sessionActive || mLocationManager.locationServicesEnabled()) {
				// The pin area stays visible during a running session even with location off, so
				// the user can still release the pin.
				pinLayout.setVisibility(LinearLayout.VISIBLE);
			}
			else {
				pinLayout.setVisibility(LinearLayout.INVISIBLE);
				AlertService.presentAlert(this, getResources().getText(R.string.location_unavailable),getResources().getText(R.string.friend_finder_location_unavailable));
			}
	
			/* Setup friends list */
			setupFriendsList();
	
			/* set backgroun for instructions and setup button click listeners */
			setupInstructions();
	
			setupPinButton();
			
			setupFollowButton();
			
			setupRemoveFriendsButton();
		}
	}

	/**
	 * The first time, the instructions come from the intent's "Content" extra and are cached in
	 * preferences. After that, the cached copy is used in place of the intent.
	 */
	private void setupInstructions() {
		instructions = (WebView) findViewById(R.id.webview);
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.prefs_file_name), 0);
		
		instructions.setBackgroundColor(0);

		String instructionsText = settings.getString("FriendFinderInstructions", null);
		if (instructionsText == null) {
			instructionsText = getIntent().getStringExtra("Content");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("FriendFinderInstructions", instructionsText);
			editor.commit();
		}
		if (instructionsText != null) {
			int itemId = getIntent().getIntExtra("Id",0);
			String instructionsDrawable = new WebViewManager(this, itemId).getHtmlContent(this, instructionsText, true);
			// The drawable base URL lets the HTML refer to drawable resources by relative name.
			instructions.loadDataWithBaseURL("file:///android_res/drawable/", instructionsDrawable, "text/html", "UTF8", null);
		}
		instructions.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bResult = true;
				Intent newIntent;
				
				Log.d(TAG, "URL is " + url);
				if (url.startsWith("pbn")) {
					// For example "pbn:/42" becomes "42", which is opened as item 42 through the
					// navigation manager.
					String rowID =  url.replaceFirst("pbn:/", "");
					newIntent = Factory.getNavigationManager().getIntentForItem(FriendFinderActivity.this, Integer.parseInt(rowID));
					startActivity(newIntent);
				}
				else if (url.startsWith("internal")) {
					String rowId = url.replaceFirst("internal://", "");
					if (rowId.endsWith("/")) {
						rowId = rowId.substring(0, rowId.length()-1);
					}
					
					int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
					newIntent = Factory.getNavigationManager().getIntentForItem(FriendFinderActivity.this, itemId);
					startActivity(newIntent);
				}
				else {
					// Any other URL returns false, so the WebView loads it itself.
					bResult = false;
				}
				
				return bResult;
			}
			});		
	}


	private void setupPinButton() {
		Button pinButton = (Button) findViewById(R.id.pin_button);
		pinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (sessionActive) {
					endFriendFinderSession();
					Log.d(TAG, "about to dismiss dialog");
					// The session is cleared unconditionally, because endFriendFinderSession
					// ignores the server's answer.
					sessionActive = false;
				}
				else {
					EditText yourName = (EditText) findViewById(R.id.your_name_field);

					// Every space is removed, so "Ann Lee" is sent as "AnnLee". Input made only of
					// spaces ends up empty and shows the name required toast.
					String name = yourName.getText().toString().trim().replace(" ", "");
					if ((yourName.getText() != null) && (name.compareTo("") != 0)) {
						if (startFriendFinderSession(name)) {
							// sessionActive only becomes true when the server reported success and
							// the service was started.
							sessionActive = true;
						}
					} else {
						Toast.makeText(getApplicationContext(), R.string.ff_name_required_message, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
	}

	private void setupFollowButton() {
		
		Button followButton = (Button) findViewById(R.id.follow_button);
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* Check value for pin */
				EditText theirPin = (EditText) findViewById(R.id.friends_pin_field);
				if (theirPin.getText() != null) {
					int pin;
					try {
						// Empty or non-digit input throws NumberFormatException here and shows the
						// enter pin toast, so followFriend never runs for it.
						pin = Integer.parseInt(theirPin.getText().toString());
						followFriend(pin);
						Log.d(TAG, "about to dismiss dialog");
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), R.string.ff_enter_pin_message, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.ff_valid_pin_required_message, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}
	private void setupRemoveFriendsButton() {
		
		Button followButton = (Button) findViewById(R.id.remove_friends_button);
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder build = new AlertDialog.Builder(FriendFinderActivity.this);
				build.setTitle(R.string.ff_remove_all_friends_button_label);
				build.setMessage(R.string.ff_remove_all_confirm_message);
				build.setPositiveButton(R.string.ff_confirm_button_label, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The in-memory list is replaced first. The new adapter below is built
						// over this new list, so later follows add to what is displayed.
						friends = new ArrayList<Friend>();
						
						DatabaseService database = Factory.getMainDatabase();
						try {
							database.lock();
							// A where clause of "1" is true for every row, so this empties the
							// Friends table.
							int count = database.delete("Friends", "1");
							Log.d(TAG, "removed " + count + " records from Friends table");
						}
						finally{
							database.unlock();
						}
						
						setListAdapter(new MenuAdapter(FriendFinderActivity.this, friends));
						((MenuAdapter)getListAdapter()).notifyDataSetChanged();
						
					}
					});
				build.setNegativeButton("No", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}});
				build.show();
			}});
		

	}

	private void setupBackground() {

		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.friend_finder_layout);
		// A background set for this item's "Id" wins. Otherwise the ff_background drawable is
		// used, and background when getResID reports no ff_background (a value of 0 or less).
		Drawable backgroundDrawable= ImageFinder.getBackgroundImage(this, getIntent().getIntExtra("Id", 0));
		Log.d(TAG,"getting background image for " + getIntent().getIntExtra("Id", 0));
		
		if (backgroundDrawable == null) {
			int resourceID = AppDomain.getResID(getApplicationContext(), "ff_background" , "drawable");
			if (resourceID <= 0){
				resourceID = AppDomain.getResID(getApplicationContext(), "background" , "drawable");
			}
				
			Log.d(TAG, "BackgroundName is null");
			mainLayout.setBackgroundResource(resourceID);
		}
		else {
			Log.d(TAG, "BackgroundName is NOT null.  I have a drawable");
			mainLayout.setBackgroundDrawable(backgroundDrawable);
		}
		
	}

	private void setupFriendsList() {

		/* Populate friends list */
		friends = FriendFinderManager.getFriends();
		
		Log.d(TAG,"set friends array of size " + friends.size());
		setListAdapter(new MenuAdapter(this, friends));

	}

	/**
	 * Clears the pin field, then scans the list for the same pin, so a duplicate only shows a
	 * toast. A new friend is added only when the status call returns an object whose isSuccess is
	 * true. Other results are dropped without a message.
	 */
	private void followFriend(int friendsPin) {

		/* Clear text box */
		((EditText) findViewById(R.id.friends_pin_field)).setText("");

		/* Are they already following this pin */
		boolean alreadyFollowing = false;
		for (int i = 0; i < friends.size(); i++) {

			if (friends.get(i).getPin() == friendsPin) {
				alreadyFollowing = true;
				break;
			}
		}

		if (alreadyFollowing) {
			Toast.makeText(getApplicationContext(), R.string.ff_already_following_message, Toast.LENGTH_SHORT).show();
		} else {
			
			FriendStatusTo friendTO = null;
			if ((friendTO = FriendFinderManager.handleFriendStatusUpdate(friendsPin, this)) != null) {
				if (friendTO.isSuccess()) {
					FlurryManager.followFriend();
					
					Friend friend = new Friend(friendTO, friendsPin);
					// The friend is added to the shared list before it is saved, so the display
					// and the table stay in step only if saveFriend succeeds.
					friends.add(friend);
					
					DatabaseService database = Factory.getMainDatabase();
					try {
						database.lock();
						FriendFinderManager.saveFriend(friend);
					}
					finally {
						database.unlock();
					}
					
					((MenuAdapter)(getListView().getAdapter())).notifyDataSetChanged();
					
				}
			}
		}
	}

	/**
	 * Calls the friend finder session web service at the given url and
	 * parses its response. Returns null when offline or on a connection timeout.
	 * @param url
	 * @return
	 */
	private FriendSessionTO handleSessionChange(String url) {
		
		// Returns null when not online or when the connection times out. The body is parsed with
		// UPPER_CAMEL_CASE, so a Java field errorMessage is read from the JSON key "ErrorMessage".
		FriendSessionTO sessionTO = null;
		// 1 is the online connection mode
		if (Factory.getConnectionMode().getCurrentMode() == 1) {

			Gson gson;
			HttpAmpService httpService = new HttpAmpService(url);
			JsonReader reader;
			try {
				reader = httpService.getReader();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				return sessionTO;
			}
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			gson = builder.create();

			sessionTO = gson.fromJson(reader, FriendSessionTO.class);			
		}
		return sessionTO;
	}
	
	/**
	 * tell the fallow that you would like to join the app so that you can be tagged with a unique id, or pin
	 * @param name
	 * @return true if the session was started
	 */
	private boolean startFriendFinderSession(String name) {

		boolean sessionStarted = false;

		// For example serviceName + "start?name=AnnLee". Uri.encode escapes characters that are
		// reserved in a URL.
		String url = serviceName + "start?name=" + Uri.encode(name);

		FriendSessionTO response = handleSessionChange(url);
		if (response != null)
		{
			// When the server reports failure, its error message is shown. A null response
			// (offline or timeout) shows nothing and returns false.
			if (!response.getSuccess())
			{
				Toast.makeText(this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			else
			{
				/* Save session id to service */
				FlurryManager.createPin();
				// The pin comes from the response's data field. It is shown in the UI, saved to
				// preferences so onCreate can restore it while the service runs, and passed to the
				// service as the "sessionId" extra.
				mySessionId = response.getData();

				Log.d(TAG, "have ff session id:" + mySessionId);

				configureMyPinUI();

				/* Save session id local storage */
				SharedPreferences settings = getSharedPreferences(getResources()
						.getString(R.string.prefs_file_name), 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("FriendFinderPin", mySessionId);
				editor.commit();

				/* Start Tracking with session id */
				Intent friendFinderIntent = new Intent(this, FriendFinderService.class);
				friendFinderIntent.putExtra("sessionId", mySessionId);

				startService(friendFinderIntent);
				sessionStarted = true;
			}
		}

		return sessionStarted;
	}

	private boolean endFriendFinderSession() {

		// For example ".../session/4821/end". The response is ignored, and local state is cleared
		// whether or not the call succeeded.
		String url = serviceName + mySessionId + "/end";
		
		handleSessionChange(url);

		/* Clear session id */
		mySessionId = 0;

		configureMyPinUI();

		/* Stop Tracking service */
		Log.d(TAG, "stopping service");
		Intent intent = new Intent(this, FriendFinderService.class);
		stopService(intent);

		Toast.makeText(this, getString(R.string.ff_notification_stop_message), Toast.LENGTH_SHORT).show();

		return true;
	}

	/**
	 * Switches between two states. With pin 0 it shows the name field and the get pin label.
	 * Otherwise it hides and clears the name field and shows the pin with the release label.
	 */
	private void configureMyPinUI() {

		EditText yourName = (EditText) findViewById(R.id.your_name_field);
		TextView yourNameLabel = (TextView) findViewById(R.id.your_name);
		Button pinButton = (Button) findViewById(R.id.pin_button);
		TextView yourPin = (TextView) findViewById(R.id.your_pin);

		if (mySessionId == 0) {

			Log.d(TAG, "setting up ui for no pin");

			yourName.setVisibility(EditText.VISIBLE);
			yourNameLabel.setText(R.string.ff_your_name_label);
			pinButton.setText(R.string.ff_get_my_pin_button_label);
			yourPin.setText("");

		} else {

			Log.d(TAG, "setting up ui for have pin");

			yourName.setText("");
			yourName.setVisibility(EditText.INVISIBLE);
			yourNameLabel.setText(R.string.ff_your_pin_is_label);
			pinButton.setText(R.string.ff_release_pin_button_label);
			yourPin.setText(Integer.toString(mySessionId));
		}
	}

	/** This is a nested class. It is the Adapter for the ArrayList */
	private class MenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Holds the list passed at construction. It hides the activity's field of the same name,
		 * so a replaced outer list needs a new adapter.
		 */
		private List<Friend> friends;
		
		/*
		 * This is a convenience class to help the listview when it scrolls to not have to
		 * look at the actual list of views for the children.  Instead since we use a holder,
		 * we get access in constant way to each view which helps alot during list scrolling
		 */
		class FriendViewHolder {
			TextView name;
		}
		
		public MenuAdapter(Context context, List<Friend> initFriends) {
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			friends = initFriends;

		}

		public int getCount() {
			return friends.size();
		}

		/**
		 * Every row reports itself disabled, so rows can't be selected. The delete image is made
		 * clickable on its own in getView.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			return false;
		}

		public Object getItem(int position) {
			// Returns the position, not the Friend, so callers can't get the friend object through
			// getItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			/* getView() get's called whenever the listView scrolls and needs a new child tp display */
			FriendViewHolder friendHolder;
			// Declared final so the delete listener below can capture the friend this row shows.
			final Friend friend = friends.get(position);
			
			Log.d(TAG,"is friend null?" + (friend == null));
			/* This is how you save time on scrolling */
			if (convertView == null) {
				// A recycled row keeps its old views. That is why the name and the delete listener
				// are set again on every call, so the row matches the friend now at this position.
				convertView = mInflater.inflate(R.layout.cell_friend, null);
				convertView.setBackgroundDrawable(null);
			}

			friendHolder = new FriendViewHolder();
			friendHolder.name = (TextView)convertView.findViewById(R.id.friend_name);
			friendHolder.name.setText(friend.getName());
			
			ImageView deleteButton = (ImageView)convertView.findViewById(R.id.delete_btn_view);
			deleteButton.setFocusable(true);
			deleteButton.setClickable(true);
			deleteButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					Log.d(TAG,"pressed delete button");
					AlertDialog.Builder delete = new AlertDialog.Builder(FriendFinderActivity.this);
					delete.setTitle(R.string.ff_remove_friend_dialog_title);
					delete.setMessage(String.format(FriendFinderActivity.this.getString(R.string.ff_remove_friend_confirm_message), friend.getName()));
					delete.setNegativeButton(R.string.ff_cancel_button_label, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}});
					delete.setPositiveButton(R.string.ff_confirm_button_label, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {

							DatabaseService database = Factory.getMainDatabase();
							try {
								database.lock();
								// Deletes by pin. The list is then reloaded from the table rather
								// than edited in memory, so the display matches what is stored.
								int count = database.delete("Friends", "Pin=" + friend.getPin());
								Log.d(TAG, "removed " + count + " records from Friends table");
							}
							finally{
								database.unlock();
							}
							
							FriendFinderActivity.this.friends = FriendFinderManager.getFriends();
							setListAdapter(new MenuAdapter(FriendFinderActivity.this, FriendFinderActivity.this.friends));
							((MenuAdapter)getListAdapter()).notifyDataSetChanged();						
						}
						});
					delete.create().show();
				}
			});

			return convertView;
		}

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}

	/**
	 * Called back through WebviewManagerDelegate to replace the instructions HTML. It does nothing
	 * before setupInstructions has run, for example when friend finder was not allowed.
	 */
	@Override
	public void reloadWebview(String content) {
		if (instructions != null) {
			instructions.clearCache(false);
			instructions.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
		}
	}

	
}
