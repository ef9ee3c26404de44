package com.brivetec.basic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;

public class SnapSplashScreenActivity extends Activity 
{


	MyCount counter;
	
	public SnapSplashScreenActivity() {
		
		// Shows the splash for 2200 ms; ticks every 1000 ms are ignored, and only onFinish acts.
		counter = new MyCount(2200,1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        counter.start();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash closed by back or a rotation opens nothing; a rotated one starts its own timer.
		counter.cancel();
	}

	class MyCount extends CountDownTimer  implements Runnable {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Close the splash screen and open the main activity
			finish();
			Intent i = new Intent(getApplicationContext(),GDataMainActivity.class);
			startActivity(i);

		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void run() {
			start();
			
		}
	}
}
