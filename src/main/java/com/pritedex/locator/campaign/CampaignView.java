/*
 * Shows the image of the campaign that is current today for the current app. Tapping anywhere
 * opens that campaign's address list when the campaign allows it, and this screen closes once the
 * list reports RESULT_OK. Without a current app or campaign, the screen shows no campaign image
 * and taps do nothing.
 */
package com.pritedex.locator.campaign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.pritedex.locator.AppStatics;
import com.pritedex.locator.R;
import com.pritedex.locator.db.DBCampaign;

import java.util.Date;

public class CampaignView extends Activity implements View.OnClickListener {

	DBCampaign campaign;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View cView = View.inflate(this, R.layout.campaign_view, null);
    	setContentView(cView);
    	// The whole root view takes the tap, not only the image.
    	cView.setOnClickListener(this);
    	
    	if (((AppStatics)getApplication()).currentApp!=null) {
    		// Looks up the campaign for today's date and the current app's id.
    		campaign = ((AppStatics)getApplication()).getDb().getCurrentCampaign(new Date(), ((AppStatics)getApplication()).currentApp.id);    	
    		if (campaign!=null) {
    			ImageView iv = (ImageView)findViewById(R.id.campaign_view_image);
    			iv.setImageDrawable(campaign.image);
    		}
    	}    		    	
	}
	
	protected void onResume() {        	
        super.onResume();
        if (campaign!=null)
        	((AppStatics)getApplication()).trackGoogleAnalytic("GA_TRACKER_CAMPAIGN", "/"+campaign.name);   		        	        	
	}
	
	public void onRestart()
	{				
		super.onRestart();
		((AppStatics)getApplication()).showSplash(this);
	}
	
	public void onDestroy() {
		super.onDestroy();
		((AppStatics)getApplication()).delaySplash(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((AppStatics)getApplication()).delaySplash(this);
		}
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (campaign != null && campaign.show_on_map) {
			// CLEAR_TOP reuses an existing list screen in this task, dropping the screens above
			// it.
			Intent intent = new Intent(this, CampaignListView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("campaign_id", campaign.id);
			startActivityForResult(intent,10);
		}	
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 matches the one sent in onClick; RESULT_OK comes from the list's in-app
		// directions.
		if (requestCode==10) {
			 if(resultCode == RESULT_OK){
				 finish();
			 }
		}
	}
}
