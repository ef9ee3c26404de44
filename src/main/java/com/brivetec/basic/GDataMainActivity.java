/*
 * Runs the sign-in screen. initUI binds the views, restores saved credentials, creates the
 * DocsService shared through GDocUtil and opens the activity's private preferences. Pressing login
 * saves or blanks the stored credentials according to the toggle. A worker thread then calls
 * GoogleDocLogin and posts its return code back to the UI thread. On success, a usage counter
 * decides whether the mode dialog opens at once or after a purchase prompt; that dialog starts the
 * online or offline playlist activity with the credentials as extras.
 */
package com.brivetec.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gdata.client.docs.DocsService;

import java.net.URL;

/**
 * @file	: GDataMainActivity.java
 * */
public class GDataMainActivity extends Activity implements View.OnClickListener {
	// Layout
	private TextView headerOne, headerTwo, headerThree, headerLogo;
	private Button loginButton, exitButton, aboutButton;
	private EditText usernameEditText, passwordEditText;
	private ToggleButton mSaveToggle;
	/**
	 * Snapshot of the fields taken at each login click; the worker thread and the mode dialog read
	 * these rather than the edit texts.
	 */
	String username, pass;
	// Network
	private GoogleDocLogin googleDocLogin;

	// variable
	private ProgressDialog progressDialog;
	private Context context;
	private Intent intent; // used this for intent data

	private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;


	private boolean toogleBool = false;
	private int MAX_USAGE_COUNT = 6;
	private int mCurrentUsageCount = 0;
	private String STR_USAGE_COUNT = "usage";
	/**
	 * Holds the last getUsageCount result, where true means uses remain and the mode dialog opens
	 * directly.
	 */
	private boolean mAppExpire = false;
	
	private URL docListURL;
	private String userName;
	private String password;

	int dialogSuccess = -1;
	
	private static final String TAG = "GDataMainActivity";

	
	Thread t;
	/**
	 * Views must be found before loadLoginInfo, which fills them; it reads preferences through its
	 * own handle because mPref is assigned only at the end.
	 */
	protected void initUI() {
		
		
		
		loginButton = (Button) findViewById(R.id.Button_Login);
		loginButton.setOnClickListener(this);
		exitButton = (Button) findViewById(R.id.Button_Exit);
		exitButton.setOnClickListener(this);
		aboutButton = (Button) findViewById(R.id.Button_About);
		aboutButton.setOnClickListener(this);

		
		mSaveToggle = (ToggleButton) findViewById(R.id.ToggleButton_SaveLogin);
		mSaveToggle.setOnClickListener(this);
		headerOne = (TextView) findViewById(R.id.TextView_HeaderONE);
		headerTwo = (TextView) findViewById(R.id.TextView_HeaderTWO);
		headerLogo = (TextView) findViewById(R.id.TextView_HeaderLOGO);
		headerThree = (TextView) findViewById(R.id.TextView_HeaderTHREE);
		headerOne.setText("Connection Status");
		headerTwo.setText(R.string.appnnamever);

		usernameEditText = (EditText) findViewById(R.id.EditText01);
		passwordEditText = (EditText) findViewById(R.id.EditText02);

		try {
			docListURL = new URL(
					"https://docs.google.com/feeds/default/private/full");

		} catch (Exception e) {
			e.printStackTrace();
		}

		loadLoginInfo();
		context = getApplicationContext();
		// Static and shared through GDocUtil, so each run of initUI replaces the service that
		// other classes see.
		GDocUtil.docService = new DocsService(
				"pDroid-gDocMediaAndroid-v1");

		googleDocLogin = new GoogleDocLogin();

		mPref = getPreferences(MODE_PRIVATE);
		mEditor = mPref.edit();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);
		// once per screen, so coming back to it keeps what was typed
		initUI();
	}

	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login is disabled while an attempt runs; this turns it back on when the user returns
		// from a launched activity.
		loginButton.setEnabled(true);
	}

	/** Shows the online/offline mode selection dialog. */
	private void createModeDialog() {

		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate(R.layout.mode_selection_alert, null);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(GDataMainActivity.this);
		// The dialog can't be cancelled, so it closes only through its three buttons. Online and
		// Offline differ only in the target activity, and both pass the snapshot under the keys
		// username and password.
		alt_bld.setView(view).setCancelable(false).setPositiveButton("Online",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						intent = new Intent(context,
								PlayListActivityOnline.class);
						dialogSuccess = 1;
						loginButton.setEnabled(true);
						Bundle loginCredentials = new Bundle();
						loginCredentials.putString("username", username);
						loginCredentials.putString("password", pass);
						intent.putExtras(loginCredentials);
						startActivity(intent);

					}})
				.setNeutralButton("Offline",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialogSuccess = 1;
								intent = new Intent(context,
										PlayListActivity.class);
								
								loginButton.setEnabled(true);
								Bundle loginCredentials = new Bundle();
								loginCredentials.putString("username", username);
								loginCredentials.putString("password", pass);
								intent.putExtras(loginCredentials);
								startActivity(intent);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialogSuccess = -1;
								loginButton.setEnabled(true);
								dialog.cancel();

							}
						});

		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("G-Stream Lite Mode");

		alert.show();
	}

	/** Offers the full version; "Continue" goes on to the mode selection. */
	private void marketDialog() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(
				"You are using free version.\nYou can download full version from Android Market.")
				.setPositiveButton("Market",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Opens the store listing through a market URI, while Continue
								// goes on to the mode dialog, so the free version can still
								// proceed.
								intent = new Intent(
										"android.intent.action.VIEW",
										Uri
												.parse("market://details?id=com.brivetec.pro"));
								startActivity(intent);
							}
						}).setNeutralButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								createModeDialog();

							}

						});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("Purchase G-Stream");

		alert.show();

	}

	/**
	 * Reads the stored count, defaulting to 1, and while it is below MAX_USAGE_COUNT stores count
	 * plus one and returns true. With the limit 6, reads of 1 through 5 return true and store 2
	 * through 6, so five logins go straight to the mode dialog. From the sixth on, the stored 6 is
	 * never raised and false comes back each time.
	 */
	private boolean getUsageCount() {
		int _count = mPref.getInt(STR_USAGE_COUNT, 1);
		String s = "Count=" + _count;
		boolean p = false;

		if (_count < MAX_USAGE_COUNT) {
			mEditor.putInt(STR_USAGE_COUNT, _count + 1);
			mEditor.commit();

			p = true;
		}
		return p;

	}

	/**
	 * Stores the current text of both fields, not the click snapshot; commit writes synchronously.
	 */
	private void saveLoginInfo() {
		mEditor.putString("username", usernameEditText.getText().toString());
		mEditor.putString("password", passwordEditText.getText().toString());
		mEditor.commit();
	}

	/**
	 * Writes empty strings rather than removing the keys, so loadLoginInfo later reads both as
	 * empty and leaves the toggle off.
	 */
	private void emptyLoginInfo() {
		Log.d(TAG, "Saving Login info.");
		mEditor.putString("username", "");
		mEditor.putString("password", "");
		mEditor.commit();

	}

	private void loadLoginInfo() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);

		Log.d(TAG, "Loading Login info.");
		String uname = pref.getString("username", "");
		String pass = pref.getString("password", "");

		// The non-short-circuit & evaluates both sides; the toggle is off only when both stored
		// values are empty.
		if ((uname.equals("")) & (pass.equals("")))
			mSaveToggle.setChecked(false);
		else
			mSaveToggle.setChecked(true);

		usernameEditText.setText(uname);
		passwordEditText.setText(pass);
		return;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Turning the toggle on saves at once; turning it off clears nothing until the next login
		// click.
		case R.id.ToggleButton_SaveLogin:
			if (mSaveToggle.isChecked()) {
				saveLoginInfo();
			}
			break;

		case R.id.Button_Login:

			if (mSaveToggle.isChecked()) {
				saveLoginInfo();
			} else {
				emptyLoginInfo();
			}

			// Stops a second thread from starting while one runs; the error branches, the mode
			// dialog's buttons and onResume turn it back on.
			loginButton.setEnabled(false);

			username = this.usernameEditText.getEditableText().toString();
		    pass = this.passwordEditText.getEditableText().toString();
			// The sign-in goes over the network, so it runs on its own thread; its result is shown
			// on the UI thread.
			t = new Thread() {
				public void run() {
					int retcode;// retcode of login
					// An empty name or password skips the network call and yields
					// EMPTY_UNAME_PASS.
					if (!(username.equals("")) && !(pass.equals(""))) {
				
					  retcode = googleDocLogin.googleDocLogin(docListURL, username,
								pass, context);

					} else {
						retcode = GDocUtil.GDocReturnCode.EMPTY_UNAME_PASS;
					}
					// The result touches views, toasts and dialogs, so it is handled on the UI
					// thread; retcode is assigned once on each path, so the runnable can capture
					// it.
					runOnUiThread(new Runnable() {
						public void run() {
							switch (retcode) {
							case GDocUtil.GDocReturnCode.LOGIN_SUCCESS:
								headerLogo.setBackgroundResource(R.drawable.connected_new);
				
								// Each successful login consumes one use before the dialog is
								// chosen.
								mAppExpire = getUsageCount();
				
							if(mAppExpire){
				 
								 createModeDialog();
								 if(dialogSuccess < 0) {
					
								 }
							 } else {
				 
								 marketDialog();
							 }
					
			        
								break;
							case GDocUtil.GDocReturnCode.LOGIN_ERROR:
								Toast
										.makeText(context, "Invalid Username or Password",
												Toast.LENGTH_LONG).show();
								loginButton.setEnabled(true);
								break;
							case GDocUtil.GDocReturnCode.EMPTY_UNAME_PASS:
								Toast.makeText(context,
										"Please Enter valid Username or Password",
										Toast.LENGTH_LONG).show();
								loginButton.setEnabled(true);
							break;
							// Any other code leaves the login button disabled until onResume runs.
							default:
								break;

							}
						}
					});
				}
			};
			t.start();
			break;

		case R.id.Button_Exit:
			System.gc();
			finish();
			break;

		case R.id.Button_About:

			intent = new Intent(this, AboutUs.class);
			startActivity(intent);
			break;

		}
	}

}
