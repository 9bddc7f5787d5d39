package com.zenvevia.amp.lib.upgrade;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.res.ResourceUtils;

public class UpgradeDetailsActivity extends AMPActivity
{
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setTitle("Upgrade Now");
		
		// A missing "Id" extra sets rootId to 0.
		this.setRootId(this.getIntent().getIntExtra("Id", 0));
		Log.d("AMPActivity", "Id: " + rootId);
		
		// setupUI must run first. loadWebviewContent and setupUpgradeButton both look up views in
		// the layout it sets, and findViewById returns null before that.
		this.setupUI();
		this.loadWebviewContent();
		setupUpgradeButton();	
	}
		
	private void setupUpgradeButton()
	{
		Button upgradeButton = (Button)findViewById(R.id.upgrade_button);
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			
		public void onClick(View v) {
			
				Factory.getNavigationManager().startPurchase(UpgradeDetailsActivity.this);
			
				// The activity closes once the purchase starts, so Back does not return to this
				// page.
				UpgradeDetailsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume()
	{	
		super.onResume();
	}
		
	public void setRootId(int id)
	{
		rootId = id;
	}
	
	public void setupUI()
	{
		setContentView(R.layout.upgrade_details);
	}
	
	/**
	 * Simply calls {@link UpgradeDetailsActivity#loadWebviewContent(String)}
	 * using content found within the application
	 * at R.raw.upgrade_details
	 */
	public void loadWebviewContent()
	{
		//prepare htmldata to put into the webview
		String htmldata = "<html><body></body></html>";
		String data = ResourceUtils.loadResToString(R.raw.upgrade_details, this);
		// If the resource cannot be loaded, an empty page is shown. The white text suits the
		// transparent WebView background set below.
		if (data != null) {
			//white text
			htmldata = "<html><body style=\"color:#FFFFFF\">"
					+ data + "</body></html>";
		}
		loadWebviewContent(htmldata);
	}

	
	/**Loads some html data into the webview
	 * 
	 * @param htmldata html data to load into webview
	 */
	private void loadWebviewContent(String htmldata) {
		//prepare webview_interior to receive data
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setBackgroundColor(0); //transparent background
		
		Log.d("AMPActivity", "loading content:"+htmldata);
		webview.loadDataWithBaseURL("http://app.example",
				htmldata, "text/html", "UTF-8", null);
	}
	
	//disable search on this page
	public boolean onSearchRequested() 
	{
		  AlertService.presentAlert( this, this.getString(R.string.search_unavailable_title), this.getString(R.string.search_unavailable_text) );
		  // Returning false keeps the search UI from opening, so the user sees only the alert.
		  return false;
	}
}
