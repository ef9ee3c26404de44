/*
 * Shows an about screen with no title bar. Two images open web pages through whatever app handles
 * a VIEW intent, and a third opens a store listing through a market URI. A text view shows the
 * support address from resources, with email addresses turned into tappable links.
 */
package com.brivetec.basic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutUs extends Activity{
	
	ImageView ewave,izoolu,paidApp ;
	TextView Number,AboutUsText5;
	/**
	 * Shared by all three click handlers; each click overwrites it with a new intent before
	 * starting it.
	 */
	Intent intent;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aboutus);
        
        ewave = (ImageView)findViewById(R.id.ewave_img);
        izoolu = (ImageView)findViewById(R.id.izoolu_img);
        paidApp = (ImageView)findViewById(R.id.paidapp_img);
        
        ewave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				intent = new Intent("android.intent.action.VIEW",Uri.parse("http://www.studio-one.example/"));
				startActivity(intent);
			}
		});
        
        izoolu.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				intent = new Intent("android.intent.action.VIEW",Uri.parse("http://www.studio-two.example/"));
				startActivity(intent);
			}
		});
        
        paidApp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				intent = new Intent("android.intent.action.VIEW",Uri.parse("market://details?id=com.brivetec.pro"));
				startActivity(intent);
			}
		});
        
        AboutUsText5 = (TextView) findViewById(R.id.aboutText5);
        AboutUsText5.setText(R.string.email_support);
        // Linkify has to run after setText because it scans the text already in the view; tapping
        // the address then fires a mailto link.
        Linkify.addLinks(AboutUsText5, Linkify.EMAIL_ADDRESSES);
    }

	
}
