/*
 * Lists the songs of one playlist and plays the chosen song's file through one MediaPlayer.
 * onCreate passes the intent's "playlist-id" to initUI, which reads song names and paths from
 * SQLite into both a list adapter and a layout of clickable text views. Each song view's tag holds
 * its path, so onClick can tell a song tap from a button tap: a song tap releases any current
 * player and loads the new file through handleMediaPlayer, and the Play, Pause and Stop buttons
 * then send commands. CURR_STATE, mp, fileSelected and playbackCurrPos are shared by these paths,
 * and shutDown releases the player on Back and in onDestroy.
 */
package com.brivetec.basic;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

public class GDocAudioPlayer extends ListActivity
		implements MediaPlayer.OnErrorListener, View.OnClickListener {

	private static final String TAG = "GDocAudioPlayer";
	ListView listView;
	File dir;
	FilenameFilter fileFileter;
	LinearLayout dispFilesLayout;
	// null until a song click's INIT creates the player
	MediaPlayer mp = null;
	String dirName = "\\sdcard\\";
	File mediaFile;
	FileDescriptor fd = null;
	Uri fileUri;
	Context ctx;
	Intent intent;
	/**
	 * Holds a STATE value; it is -1 until onCreate sets IDEAL after initUI.
	 */
	int CURR_STATE = -1;
	int CURR_COMMAND = -1;
	private ArrayAdapter<String> simpleAdapter = null;
	Button startButton, stopButton, pauseButton, backButton;
	View oldItemView = null;
	String fileSelected = null;
	View oldView = null;
	boolean songSelected = false;
	/**
	 * Playback position in milliseconds saved on pause; -1 means the next Play starts from the
	 * beginning.
	 */
	int playbackCurrPos = -1;

	/**
	 * Command codes that pick a branch in handleMediaPlayer; they are switch labels, so each value
	 * must be distinct.
	 */
	interface COMMAND {
		int INIT = 0;
		int PLAY = 1;
		int STOP = 2;
		int RESET = 3;
		int PAUSE = 4;
		int ERROR = 5;
		int PREPARE = 6;
	}

	/**
	 * Values kept in CURR_STATE; onClick tests IDEAL, PLAYING and STOPPED, and PLAY refuses to
	 * start in ERROR.
	 */
	interface STATE {
		int IDEAL = 0;
		int INIALISING = 1;
		int INITALISED = 2;
		int PLAYING = 3;
		int STOPPED = 4;
		int RESET = 5;
		int UNINIT = 6;
		int ERROR = 7;
		int PAUSE = 8;
	}

	private void initUI(int playlistID){

		listView = getListView();
		simpleAdapter = new
				ArrayAdapter<String>(GDocAudioPlayer.this, R.layout.list_black_text,  R.id.list_content_textview);

		listView.setAdapter(simpleAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos,
					long id) {
				// An item click only moves the grey highlight from the previous row to this one;
				// it starts no playback.
				if(oldItemView!=null){
					oldItemView.setSelected(false);
					oldItemView.setBackgroundColor(Color.TRANSPARENT);
				}
				view.setSelected(true);
				view.setBackgroundColor(Color.LTGRAY);
				oldItemView  = view;
			}
		});

		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(80);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
			    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
			    0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
			    Animation.RELATIVE_TO_SELF, 0.0f
			);

		animation.setDuration(100);
		set.addAnimation(animation);

		// Each row fades in while sliding down from one row height above, starting half an
		// animation length (about 50 ms of 100 ms) after the row before it.
		LayoutAnimationController controller =
			    new LayoutAnimationController(set, .5f);
		listView.setLayoutAnimation(controller);

		dispFilesLayout = (LinearLayout) findViewById(R.id.LinearLayout_FileList);

		fileFileter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Matches ".mp3" anywhere in the name, so "a.mp3.bak" is accepted too.
				return (filename.contains(".mp3"));
			}
		};

		dir = new File(dirName);
		Log.d(TAG, "Dir :"+dir.getAbsolutePath());
		String [] files = dir.list(fileFileter);

		// list() returns null when the directory is missing
		if (files != null) {
			for (String file : files) {
			}
		}

		// to get the Playlist Songs
		DataSQLHelper dbHelper = null;
		// A missing extra gives -1, so the query then matches only rows whose Playlist_Id is -1.
		String whereclause = "Playlist_Id = "+playlistID;

		SQLiteDatabase db;
		dbHelper = new DataSQLHelper(this.getApplicationContext());
		db = dbHelper.getReadableDatabase();
		String query = "SELECT Song_Name ,Song_Path FROM SongsMaster WHERE "+whereclause;
		Cursor cursor = db.rawQuery(query, null);
		Log.d(TAG+"-Edit","Edit Playlist SOngs COunt="+cursor.getCount());

		while (cursor.moveToNext()) {
			TextView tv = new TextView(this);
			tv.setPadding(0, 5, 0, 5);
			tv.setHeight(35);
			tv.setText(cursor.getString(cursor.getColumnIndex("Song_Name")));
			tv.setMaxLines(3);
			// The path tag is what onClick later reads as the selected song.
			tv.setTag(cursor.getString(cursor.getColumnIndex("Song_Path")));

			tv.setOnClickListener(GDocAudioPlayer.this);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(20);

			TextView seprator = new TextView(this);
			seprator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,1));
			seprator.setBackgroundResource(R.drawable.smallbar_1);
			seprator.setClickable(false);

			dispFilesLayout.addView(tv);
			dispFilesLayout.addView(seprator);
			// The adapter gets the same names in cursor order, so the list and the layout show the
			// songs in one order.
			simpleAdapter.add(cursor.getString(cursor.getColumnIndex("Song_Name")));
			simpleAdapter.notifyDataSetChanged();
		}

		cursor.close();
		db.close();

		startButton = (Button) findViewById(R.id.Button_Play);
		stopButton = (Button) findViewById(R.id.Button_Stop);
		pauseButton = (Button) findViewById(R.id.Button_Pause);
		backButton = (Button) findViewById(R.id.Button_Back_Player);
		startButton.setOnClickListener(GDocAudioPlayer.this);
		stopButton.setOnClickListener(GDocAudioPlayer.this);
		pauseButton.setOnClickListener(GDocAudioPlayer.this);
		backButton.setOnClickListener(GDocAudioPlayer.this);

	}

	private void handleMediaPlayer(String _mediaFilename,int command) {


		switch (command) {

		// A fresh player is created and always prepared, even after a load failure; a failed
		// prepare then overwrites INITALISED with ERROR.
		case COMMAND.INIT:

			mp = new MediaPlayer();

			boolean result = initialisePlayer(_mediaFilename);

			if (result) {
				CURR_STATE = STATE.INITALISED;
			} else {
				Log.d(TAG+"-Error", "STATE.INIALISING:Error");
				CURR_STATE = STATE.ERROR;
			}

			handleMediaPlayer(_mediaFilename, COMMAND.PREPARE);

			break;

		case COMMAND.PLAY:
			// a player that failed to load or prepare can't start
			if (CURR_STATE == STATE.ERROR) {
				break;
			}
			CURR_STATE = STATE.PLAYING;
			mp.start();
			break;

		case COMMAND.STOP:
			CURR_STATE = STATE.STOPPED;
			mp.stop();
			break;

		// Nulling mp and returning to IDEAL lets the next song tap go straight to INIT.
		case COMMAND.RESET:
			CURR_STATE = STATE.IDEAL;
			mp.reset();
			mp.release();
			mp=null;
			break;


		case COMMAND.PAUSE:
			CURR_STATE = STATE.PAUSE;
			mp.pause();
			break;

		case COMMAND.ERROR:
			CURR_STATE = STATE.ERROR;
			mp.reset();
			mp.release();
			break;

		// Success leaves CURR_STATE unchanged; only a thrown exception marks ERROR.
		case COMMAND.PREPARE:
			try {
				mp.prepare();
			} catch (IllegalStateException e) {
				CURR_STATE = STATE.ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				CURR_STATE = STATE.ERROR;
				e.printStackTrace();
			}
			break;


		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.media_player);
		Log.d(TAG,"intent received data.TO play Playlist is == "+getIntent().getIntExtra("playlist-id", -1));
		// Once per screen, so a restart neither lists the songs twice nor forgets the loaded player.
		int playlistID = getIntent().getIntExtra("playlist-id", -1);
		initUI(playlistID);
		// Set after initUI, so the first song tap runs INIT alone, with no RESET.
		CURR_STATE = STATE.IDEAL;

	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "Error media player:" + what);
		// Returning false reports the error as unhandled, so the player goes on to its completion
		// callback, and none is set here.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Only song rows carry a path tag, so a view whose tag is null or lacks ".mp3" skips song
		// selection and goes straight to the button switch.
		String tag = (String) v.getTag();
		if (tag != null && tag.contains(".mp3")) {
			Log.d(TAG+" Clicked", tag);
			fileSelected = tag;
			// a newly selected song plays from its beginning
			playbackCurrPos = -1;
			v.setBackgroundColor(Color.parseColor("#99CCFF"));
			if(oldView!=null){
				oldView.setBackgroundColor(Color.TRANSPARENT);
			}

			oldView = v;

			songSelected = true;

			startButton.setEnabled(true);

			// Any state other than IDEAL means a player already exists, so it is released first
			// and at most one is held.
			if (CURR_STATE != STATE.IDEAL) {
				handleMediaPlayer(tag, COMMAND.RESET);
				handleMediaPlayer(tag, COMMAND.INIT);
			} else {
				handleMediaPlayer(tag, COMMAND.INIT);
			}
		}

		// Song views built in initUI have no id, so they match no case.
		switch (v.getId()) {

		case R.id.Button_Play:
			
			Log.d(TAG+"-Play", fileSelected+","+songSelected+","+playbackCurrPos);
			if (songSelected  ) {
				// Resuming after a pause at 42000 ms seeks to 42000 before start; 0 or -1 skips
				// the seek.
				if(playbackCurrPos>0){
					mp.seekTo(playbackCurrPos);
				}
				// A stopped MediaPlayer must be prepared again before it can start.
				if (CURR_STATE == STATE.STOPPED) {
					handleMediaPlayer(fileSelected, COMMAND.PREPARE);
				}
				handleMediaPlayer(fileSelected, COMMAND.PLAY);
				// Play stays disabled while playing until Pause, Stop or a new song tap enables it
				// again.
				startButton.setEnabled(false);
			}
			break;
		case R.id.Button_Pause:
			if (songSelected) {
				if (CURR_STATE == STATE.PLAYING) {
					handleMediaPlayer(fileSelected, COMMAND.PAUSE);
					// Read after pausing, this is the point the next Play seeks back to.
					playbackCurrPos = mp.getCurrentPosition();
					startButton.setEnabled(true);
				}
			}
			break;
		case R.id.Button_Stop:
			if (songSelected) {
				if (CURR_STATE == STATE.PLAYING) {

					handleMediaPlayer(fileSelected, COMMAND.STOP);
					// Stopping drops the saved position, so the next Play starts from the
					// beginning.
					playbackCurrPos = -1;
					startButton.setEnabled(true);
				}
			}
			break;
			case R.id.Button_Back_Player:
				// Releases the player and finishes this screen before opening the playlist screen.
				shutDown();
				intent = new Intent(this, PlayListActivity.class);
				startActivity(intent);

				break;

		}
	}

	private boolean initialisePlayer(String _filename) {

		boolean ret = false;
		// Opens the file, hands its descriptor to mp and returns true only once setDataSource has
		// succeeded and the stream is closed. If the file can't be opened, fd stays null and the
		// second try ends in one of its catches, so false is returned.
		mediaFile = new File(_filename);
		FileInputStream fi = null;
		try {

			if(fd!=null){
				fd = null;
			}
			fi = new FileInputStream(mediaFile);
			fd = fi.getFD();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			if(mp != null) {
				mp.setOnErrorListener(this);
				mp.setDataSource(fd);
				// the player holds its own copy of the descriptor
				fi.close();
				ret = true;
			}
		} catch (IOException io) {
			Log.d(TAG, "Error IOException");
			io.printStackTrace();
		} catch (IllegalArgumentException ia) {
			Log.d(TAG, "Error IllegalArgumentException");
			ia.printStackTrace();
		} catch (Exception e) {
			Log.d(TAG, "Error Exception");
			e.printStackTrace();
		}

		return ret;

	}

	private void shutDown(){
		// The null check lets this run twice: Back calls it, and finish then leads to onDestroy
		// calling it again.
		if(mp!=null){
			mp.reset();
			mp.release();
			mp=null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		shutDown();
	}


}
