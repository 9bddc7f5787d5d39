/*
 * Displays a member card filled from Credentials with the logged-in user name and stored member
 * ID. It also shows an optional year text taken from the launching intent extra
 * NavigationManagerImpl.IEP_MEMBER_CARD_YEAR_TEXT.
 */
package com.zenvevia.amp.lib.auth;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.zenvevia.amp.lib.AMPActivity;
import com.zenvevia.amp.lib.NavigationManagerImpl;
import com.zenvevia.amp.lib.R;

public class MemberCardActivity extends AMPActivity
{
	private static final String TAG = "MemberCardActivity";

    private String mUsername;
    private String mMemberId;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_card2);
        
        mUsername = Credentials.getLoggedInUserName(this);
        mMemberId = Credentials.getMemberId(this);

        TextView textView = (TextView)findViewById(R.id.member_name);
        textView.setText(mUsername);

        textView = (TextView)findViewById(R.id.member_id);
        textView.setText(mMemberId);
        
        String cardText = this.getIntent().getStringExtra(NavigationManagerImpl.IEP_MEMBER_CARD_YEAR_TEXT);

        if(cardText != null)
        {
        	
        	textView = (TextView)findViewById(R.id.member_card_year);
        	
        	// Some layouts may not contain the year field; the text is then only logged as
        	// missing.
        	if (textView != null) {
        		textView.setText(cardText);
        		
        		// createFromAsset throws a RuntimeException if the font asset cannot be loaded;
        		// the year then keeps the layout's font.
        		try {
        			Typeface player_number = Typeface.createFromAsset(getAssets(), "fonts/Cochin-Bold.ttf");
	            	textView.setTypeface(player_number);
	        	} catch (RuntimeException e) {
	        		Log.d(TAG, "device does not have asset for type face.");
	        	}
        	} else {
        		Log.e(TAG, "Card year field not found.");
        	}
        }
    }
    
}
