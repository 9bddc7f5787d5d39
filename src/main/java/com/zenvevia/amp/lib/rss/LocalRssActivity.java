/*
 * Shows one RSS article's title and text, taken with the page title from intent extras, and offers
 * a button to open the full article when a link is supplied; the button passes that link to
 * UrlActivity as the Content extra.
 */
package com.zenvevia.amp.lib.rss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.UrlActivity;

public class LocalRssActivity extends AMPActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_rss); 
		setTitle(getIntent().getStringExtra("PageTitle"));
		String rssTitle = getIntent().getStringExtra("RssTitle");
		String rssContent = getIntent().getStringExtra("RssContent");
		// Declared final so the click listener below can capture it.
		final String link = getIntent().getStringExtra("Link");
		TextView title = (TextView) findViewById(R.id.rss_title);
		TextView content = (TextView) findViewById(R.id.rss_content);
		Button fullArticleButton = (Button) findViewById(R.id.followLinkButton);
		title.setText(rssTitle);
		content.setText(rssContent);
		
		// The button is made visible, and gets its listener, only for a non-null link that is not
		// blank; otherwise its visibility is whatever the layout gives it.
		if (link != null)
			if (link.trim().length() > 0) {
				fullArticleButton.setVisibility(Button.VISIBLE);
				
				fullArticleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LocalRssActivity.this, UrlActivity.class);
						intent.putExtra("Content", link);
						startActivity(intent);
					}
				});
			}
	}
	

}
