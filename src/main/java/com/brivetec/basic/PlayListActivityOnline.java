/*
 * Lists the media files of a Google Docs account, signed in with the username and password from
 * the launching intent, and streams a tapped file in chunks through the inner iStreamOnline
 * player. onStart runs the list loader on a background thread and gives GoogleDocEngine the shared
 * handler, whose messages add rows (what 2), install the adapter and row-click listener when
 * loading ends (what 0), show toasts (what 5) and start a row's stream (what 6). A row click hands
 * the row's srcUrl to iStreamObj.onStart, whose thread runs downStreamAbstract while loadNextFile
 * and onCompletion prepare and play the chunk files one after another. When the last chunk ends
 * and the download is over, the next row starts, wrapping to the first. A long press downloads one
 * row or all rows to external storage on separate threads, and onDestroy, also reached through the
 * Back button, releases the player, waits for the stream thread and deletes the temporary files.
 */
package com.brivetec.basic;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PlayListActivityOnline extends ListActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener,CompoundButton.OnCheckedChangeListener
		
{
	private String TAG = "PlayListActivity";
	private Button playButton, backButton, pauseButton;
	/**
	 * Made on the list loader thread by displayListOfFiles, so it is null until that runs;
	 * streaming and every download go through it.
	 */
	private GoogleDocEngine gDocEngine;
	private URL docListURL;
	private Thread thread;
	/**
	 * Runs downStreamAbstract for the current stream; iStreamOnline.initUI replaces it on every
	 * stream start, and onDestroy and the unchecked checkbox join it after releasing the player.
	 */
	private Thread iStreamThread = null;
	private ProgressDialog progressDialog;
	private ArrayAdapter<String> simpleAdapter;
	/**
	 * Rows of the list, appended by handler case 2 on the UI thread; a ListView position is the
	 * index here, which the click, context menu and auto-advance code rely on.
	 */
	private ArrayList<GDocListIteamPojo> gDocArrayList;
	CustomAdapter customAdapter;
	private ListView listView;
	private TextView headerOne, headerTwo,headerThree,headerLogo;
	private Context context;
	TextView titleTV =null;
	SeekBar seekbar=null;
	CheckBox checkBoxPlayAll = null;
	int nowPlayingIndex_fromAll = 0;
	iStreamOnline iStreamObj;
	/**
	 * The pause button's tag holds the action its next press performs: TAG_PLAY starts the player,
	 * TAG_PAUSE pauses it.
	 */
	private final String TAG_PLAY = "Play";
	private final String TAG_PAUSE = "Pause";
private HashMap<String,String> playList = new  HashMap<String, String> ();
	
	/**
	 * Only _LIST_ITEAM_PLAYING starts at -1, so the first row click never matches it and starts a
	 * stream; _LIST_ITEAM_CLICKED starts at 0.
	 */
	private int _LIST_ITEAM_CLICKED,_LIST_ITEAM_PLAYING = -1;
	
	private Thread threadDownlaod;
	/**
	 * Rows are added while TOTAL_MUSIC_FILES <= MAX_MUSIC_FILES: counts 0 through 5 pass, so six
	 * rows fit, the six MP3s the header names, and later ones are dropped.
	 */
	private final int MAX_MUSIC_FILES = 5;
	private int TOTAL_MUSIC_FILES  = 0;
	
	/**
	 * Source of pojoID: the first accepted row gets 1, each later one the next number.
	 */
	int objCnt =1;
	
	String now_playing_title= "" ;
	/**
	 * Row index of the stream now playing, kept equal to _LIST_ITEAM_PLAYING; loadNextFile adds 1
	 * to it to pick the next row.
	 */
	static int nwPlaying = 0;
	 
	private boolean first = false ;
	/**
	 * Made as a field of the activity, so it is bound to the UI thread's looper and the list,
	 * adapter and toasts are touched there; onCheckedChanged calls handleMessage directly, which
	 * runs it at once on the caller's thread instead of queueing.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "Handler:" + msg.obj);
			switch (msg.what) {
			//Loading finished
			case 0: 
			{
				// Sent when the listing ends. Messages are handled in order, so rows added by
				// earlier what 2 messages are already in gDocArrayList when the adapter is built
				// over it.
				progressDialog.dismiss();			
				customAdapter = new CustomAdapter(getApplicationContext(),gDocArrayList);
				listView.setAdapter(customAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						_LIST_ITEAM_CLICKED =position;
						now_playing_title = gDocArrayList.get(_LIST_ITEAM_CLICKED).iteamName;
						// A click on the row already streaming is ignored, so that stream is not
						// torn down and downloaded again.
						if(_LIST_ITEAM_CLICKED != _LIST_ITEAM_PLAYING)
						{
						Toast.makeText(getApplicationContext(), " "+_LIST_ITEAM_CLICKED+"|"+now_playing_title+"\n"+"Streaming Strarted...", Toast.LENGTH_LONG).show();
						// _changePlayPausePng shows the pause drawable only while the tag is
						// TAG_PLAY, so the tag is set to it first to show that playback runs.
						pauseButton.setTag(TAG_PLAY);
						_changePlayPausePng();
						// the stream plays, so the button's next press pauses it
						pauseButton.setTag(TAG_PAUSE);

						Log.e("PlayList-Click","Changing Track.");
						_LIST_ITEAM_PLAYING=_LIST_ITEAM_CLICKED;						
						// onStart stops a stream that is on and deletes its chunk files before
						// downloading the new one.
						iStreamObj.onStart(gDocArrayList.get(_LIST_ITEAM_CLICKED).srcUrl);	
						
						// Lets the auto-advance in loadNextFile go on from this row.
						nwPlaying =_LIST_ITEAM_CLICKED;
						}
						else
						{
							Log.e("PlayList-Click","Same List iteam is clicked again. no need to start it. its already on.");
						}
					}

				
				});

			} 
			break;
			case 1: {
				TextView logMsg = new TextView(context);
				logMsg.setWidth(LayoutParams.FILL_PARENT);
				logMsg.setText("\n"+msg.obj.toString());
				} 
			break;
			case 2:
					// msg.obj is the row title and the data bundle carries the row's stream URL
					// under "src-url"; past the cap the message is dropped without notice.
					if(TOTAL_MUSIC_FILES <=MAX_MUSIC_FILES )
					{
						GDocListIteamPojo listPojo = new GDocListIteamPojo();
						listPojo.iteamName =  (String) msg.obj;
						listPojo.toAddPlayList = false;						
						Bundle bundle  = msg.getData();
						
						//download url
						listPojo.srcUrl = bundle.getString("src-url");
						bundle.getString("src-title");
						listPojo.pojoID = objCnt++;					
						gDocArrayList.add(listPojo);
						TOTAL_MUSIC_FILES++;
					}
			break;
			case 5:
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			// msg.obj is a boxed row index; falling into default ends the switch, as default only
			// breaks.
			case 6:
				iStreamObj.onStart(gDocArrayList.get((Integer)msg.obj).srcUrl);
			default:
				break;

			}
		}
	};

	/**
	 * Creates the player object and the row list before onStart's loader thread can post rows,
	 * wires the buttons and headers, shows the loading dialog that handler case 0 dismisses, and
	 * sets the list's entry animation.
	 */
	private void initUI() 
	{
		AdManager.setTestDevices( new String[] {"7FF66A4FD134CCFB0D87BA08E63EE3C7",});
		iStreamObj = new iStreamOnline();
		gDocArrayList = new ArrayList<GDocListIteamPojo>();
		simpleAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		listView = getListView();
		
		headerOne 		= (TextView) findViewById(R.id.TextView_HeaderONE);
		headerTwo 		= (TextView) findViewById(R.id.TextView_HeaderTWO);
		headerThree 	= (TextView) findViewById(R.id.TextView_HeaderTHREE);
		headerLogo 		= (TextView) findViewById(R.id.TextView_HeaderLOGO);
		
		headerLogo.setBackgroundResource(R.drawable.connected_new);		
		headerOne.setText("Media Files on Google Docs.");
		headerTwo.setText("");
		headerThree.setText("Lite Version Limited to 6 MP3s");
		
		listView.setItemsCanFocus(false);

		titleTV =  (TextView) findViewById(R.id.TextView_Title);
		
		backButton 		= (Button)findViewById(R.id.Button_Back);
		pauseButton 	= (Button) findViewById(R.id.Button_Online_Pause);
		seekbar 			= (SeekBar)findViewById(R.id.Seekbar_Progress_LiveStream);
		TextView t_v = (TextView)findViewById(R.id.TextView_Title);
		t_v.setSelected(true);
		t_v.setFocusable(true);
		
		pauseButton.setOnClickListener(this);
		// With this starting tag, a press before any row was clicked finds mp null and does
		// nothing.
		pauseButton.setTag(TAG_PLAY);
		backButton.setOnClickListener(this);
		try {
			// On a bad URL the exception is only printed and docListURL stays null for the loader.
			docListURL = new URL("https://docs.google.com/feeds/default/private/full");
		} catch (Exception e) {
			e.printStackTrace();
		}

		progressDialog = ProgressDialog.show(this, "", "Loading..Please wait",
				true);

		// Long-pressing a row then calls onCreateContextMenu.
		registerForContextMenu(listView);	

		
		// Each row fades in over 50 ms while sliding down from one row height above over 100 ms.
		AnimationSet set 			= new AnimationSet(true);
		Animation animation 		= new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
	
		 animation 		= new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
	
		// The 0.5 delay is a fraction of the set's 100 ms length, so each row starts about 50 ms
		// after the one before.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		listView.setLayoutAnimation(controller);
		
		setProgressBarVisibility(true);
	}

	
	/**
	 * Checking the button while no stream is on starts row 1 through handler case 6 and disables
	 * the list, so row clicks can't break into that run; unchecking re-enables the list, releases
	 * the player and waits for the stream thread.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if(isChecked == true )
		{
			Log.d(TAG,"IF,isChecked="+isChecked+"|iStreamObj.isStreamingOn="+!iStreamObj.isStreamingOn);
			if(iStreamObj.isStreamingOn == false )
			{
				// Index 1 is the second row, so this needs at least two rows in the list.
				now_playing_title = gDocArrayList.get( 1).iteamName;
				Log.d(TAG,"IF,Now playing ...="+now_playing_title);
				listView.setEnabled(false);
				Message msg = new Message();
				msg.what=6;
				msg.obj = 1;
				// Called directly, not sent, so case 6 runs before this method returns.
				handler.handleMessage(msg);
			}
		}
		else
		{
			listView.setEnabled(true);
			Log.d(TAG,"ELSE,isChecked="+isChecked);
			try
			{
				if(iStreamObj != null)
					iStreamObj.shutdownMediaPlayer();
				
				// join waits without a time limit until downStreamAbstract returns, holding the
				// calling thread meanwhile.
				if(iStreamThread != null)
						iStreamThread.join();
			}
			catch(Exception e)
			{
				Log.d(TAG,"Checkbox Clicked. Stopping shutDown error.");
				e.printStackTrace();
			}
		}
	}


	/**
	 * Runs on the UI thread through mUpdateResults after the loader returns; it only logs.
	 */
	private void updateResultsInUi() {
		Log.d(TAG, "update resultINUI....");
		
	}

	/**
	 * Runs on the loader thread started in onStart. Missing extras and sign-in or listing errors
	 * land in the catch, which only prints them, so the thread ends quietly.
	 */
	private void displayListOfFiles() {
		try {
			Intent _intent = getIntent();
			Bundle loginCredentials = _intent.getExtras();
			String username = loginCredentials.getString("username");
			String password = loginCredentials.getString("password");
			// The engine signs in over the network, so it is made here, on the list loader's
			// thread.
			gDocEngine = new GoogleDocEngine(username, password);
			// The handler goes to the engine so results come back as the messages handled above,
			// on the UI thread.
			gDocEngine.retriveGDocFilesList(docListURL, "", "", context,
					handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Window features are requested before setContentView, which Android requires; context is the
	 * application context used for toasts and the engine.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.gdoc_list_online);
		context = getApplicationContext();

		initUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh loader thread per onStart: coming back to the activity lists again, appending to
		// the same rows, but TOTAL_MUSIC_FILES is not reset, so the six-row cap still counts the
		// earlier rows.
		thread = new Thread("PlayListActivityThread") {
			@Override
			public void run() {
				displayListOfFiles();
				// Queues mUpdateResults on the UI thread once the listing call returns.
				handler.post(mUpdateResults);
			}
		};
		thread.start();
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	
	/**
	 * Also called directly by the Back button, which is why it ends with finish(). The player is
	 * released before the stream thread is joined, and temp files are deleted only after that
	 * join, when the streaming thread has stopped writing them.
	 */
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		try {
				// The list loader is not waited for, which would hold the UI thread until the network
				// answers; its late messages find the progress dialog already dismissed.
				progressDialog.dismiss();
			
			if(threadDownlaod != null )
			{
				threadDownlaod.join();
				gDocEngine.shutDownDownloading();
			}
			if(gDocEngine != null )
			{
				gDocEngine = null;
			}
			if(iStreamObj!=null)
			{
				iStreamObj.shutdownMediaPlayer();
			}
			if(iStreamThread != null)
			{
				iStreamThread.join();
			}
			removeTempFiles();
			
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		finish();

	}
	/**
	 * Sets only the drawable from the tag: TAG_PLAY shows the pause image, TAG_PAUSE the play
	 * image; the tag is left unchanged.
	 */
	private void _changePlayPausePng()
	{
		if(pauseButton.getTag().equals(TAG_PLAY) == true )
		{
			Log.d(TAG, "Button Play CLick :MP nt null");
			pauseButton.setBackgroundResource(R.drawable.control_pause_2);
		}
		else if(pauseButton.getTag().equals(TAG_PAUSE) == true)
		{
			pauseButton.setBackgroundResource(R.drawable.control_play_2);
		}
	}
	/**
	 * Toggles by the tag and does nothing without a player. With TAG_PLAY it shows the pause
	 * image, sets TAG_PAUSE and starts a stopped player; with TAG_PAUSE it shows the play image
	 * and, only if the player is playing, pauses it and sets TAG_PLAY. Between chunks the player
	 * isn't playing, so there the image changes but the tag stays TAG_PAUSE.
	 */
	private void _handlePlayPause()
	{
		Log.d(TAG, "Button CLick Play-Pause :MP Pause Event RCVD :"+pauseButton.getTag());
		if(iStreamObj.mp != null )
		{
			Log.d(TAG, "Button CLick :MP nt null");
			if(pauseButton.getTag().equals(TAG_PLAY) == true )
			{
				Log.d(TAG, "Button Play CLick :MP nt null");
				pauseButton.setBackgroundResource(R.drawable.control_pause_2);
				pauseButton.setTag(TAG_PAUSE);				
				
				if(iStreamObj.mp.isPlaying() == false )
				{	
					Log.d(TAG, "MP Pause Event RCVD.play mp...");
					iStreamObj.mp.start();				
					pauseButton.setTag(TAG_PAUSE);
				}
			}
			else if(pauseButton.getTag().equals(TAG_PAUSE) == true)
			{
				pauseButton.setBackgroundResource(R.drawable.control_play_2);
				
				if(iStreamObj.mp.isPlaying() == true )
				{	
					Log.d(TAG, "MP Pause Event RCVD.pausing mp...");
					iStreamObj.mp.pause();
					pauseButton.setTag(TAG_PLAY);
				}
			}
		}
		else if(pauseButton.getTag().equals(TAG_PLAY) )
		{
		}
	}

	@Override
	public void onClick(View v) {
		// Back calls onDestroy directly, which releases everything and finishes the activity;
		// views without a case turn gray.
		switch (v.getId()) {
		//media player controller things
		case R.id.Button_Online_Pause:
				_handlePlayPause();
			break;
		case R.id.Button_Back:
			onDestroy();
			break;
			
		case R.id.Button_Play_GDoc_list:
			Toast.makeText(this, "Click on song in list to Play.", Toast.LENGTH_LONG).show();
			Log.d(TAG, "Button CLick play :MP Pause Event RCVD.");
			if(iStreamObj.mp != null )
			{
				Log.d(TAG, "Button Play CLick :MP nt null");
				
				if(iStreamObj.mp.isPlaying() == false )
				{
					Log.d(TAG, "MP Pause Event RCVD.play mp...");
					iStreamObj.mp.start();				
					
				}
			
			}
		break;
		default:
			v.setBackgroundColor(Color.GRAY);
		}
	}

	protected void downloadMediaFiles() {
		
		gDocEngine.downlaodSelectedFiles(playList,"\\sdcard\\gDOC_Download_");
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		Toast.makeText(getBaseContext(), "You clicked on " + pos,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	/**
	 * Title of context item 1; onContextItemSelected compares titles with it, so a row with
	 * exactly this name would also start downloading all rows.
	 */
	String[] menuItems = { "Download All Files" };
	/**
	 * Row the context menu was opened on, kept because onContextItemSelected gets only the
	 * MenuItem.
	 */
	int ctx_menu_iteamClick = -1;

	/**
	 * Builds two items: item 0, titled with the pressed row's name, downloads that row; item 1
	 * downloads all rows.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle("G-Stream Download");
		Log.d("onCreateContexMenu", "onCreateContexMenu:position ID:"
				+ info.position);

		for (int i = 0; i < menuItems.length; i++) {
		}
		ctx_menu_iteamClick = info.position;
		menu.add(0, 0, 0, gDocArrayList.get(info.position).iteamName);
		menu.add(0, 1, 0, menuItems[0]);

	}

	/**
	 * Returns an unstarted thread that downloads one row into the external storage root under the
	 * row's name; the caller starts it, and the row is read when the thread runs.
	 */
	private Thread downlaodFilesThread(final int rowIndex)
	{
		String extStorageDir = ""+Environment.getExternalStorageDirectory();
		final Thread newThread  = new Thread("DownloadingThread:"+gDocArrayList.get(rowIndex).iteamName)
		{
			@Override
			public void run() 
			{
					String fileDownloadURL = gDocArrayList.get(rowIndex).srcUrl;						
					try 
					{
					URL downURL =   new URL(fileDownloadURL);						
			
					File baseDir = new File(extStorageDir);
					File targetFile = new File(baseDir, gDocArrayList.get(rowIndex).iteamName);
					String basePath = baseDir.getCanonicalPath();
					// The trailing separator keeps a sibling folder whose name only begins with
					// the base path, such as /sdcard2 beside /sdcard, from passing the prefix
					// test.
					if (!basePath.endsWith(File.separator))
						basePath += File.separator;
					// Example: with base /sdcard/, a row named ../x.mp3 resolves to /x.mp3, fails
					// the test and is skipped.
					if (!targetFile.getCanonicalPath().startsWith(basePath))
					{
						Log.e(TAG, "Skipping download, file name leaves storage directory: "+gDocArrayList.get(rowIndex).iteamName);
						return;
					}
					gDocEngine.downloadFile(downURL, ""+extStorageDir+"/"+gDocArrayList.get(rowIndex).iteamName
										,"");
				} catch (Exception e) {e.printStackTrace();}
					
				}
		};return newThread;
	}
	/**
	 * The toast names the long-pressed row even when all rows are chosen. Download All starts one
	 * thread per row at once, all running together; any other item downloads only the long-pressed
	 * row.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		Log.d("onContext", "Iteam Click:" + item.getTitle());

		Toast.makeText(context, "Downloading :" +gDocArrayList.get(ctx_menu_iteamClick).iteamName,
				Toast.LENGTH_SHORT).show();
		
		
		if (item.getTitle().equals(menuItems[0])) 
		{
			for(int i = 0 ; i < gDocArrayList.size();i++)
			{
				 downlaodFilesThread(i).start();
			}
			return true;
		} 
		
		downlaodFilesThread(ctx_menu_iteamClick).start();
		return true;
		
	}

 
	
	void showWaitingDialog(String msg) {
		progressDialog = ProgressDialog.show(context, "", msg);
	}
	
	void dismissWaitingDialog() {progressDialog.dismiss();}
	
	
	/**
	 * Deletes the files that listing and streaming leave in the external storage root.
	 */
	public void removeTempFiles() {
		Log.d(TAG, "GDoc File Recycler..");
		// Called from onDestroy and when a stream is replaced; scans only the top level of
		// external storage, not its subfolders, and ignores whether each delete succeeds.
		String dirName = Environment.getExternalStorageDirectory() + "/";
		File dir = new File(dirName);
		String[] files = dir.list(fileFileter);
		// storage that can't be read lists nothing
		for (String _file : files == null ? new String[0] : files) {
			Log.d(TAG + "-Delete", "Deleting :" + dirName + _file);
			File del = new File(dirName + _file);
			del.delete();
		}
	}

	/**
	 * String.matches tests the whole name, so temp_chunk_12.mp3 is deleted while mytemp_whole.mp3
	 * and temp_chunk_.mp3 are kept.
	 */
	FilenameFilter fileFileter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// Only the names that GoogleDocEngine gives: the feed's tmpN.N.xml, temp_chunk_N.mp3
			// and temp_whole.mp3; other files of the user stay.
			return filename.matches("tmp[0-9.E-]+\\.xml|temp_chunk_[0-9]+\\.mp3|temp_whole\\.mp3");
		}
	};

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log
				.d("onMenuIteamClick", "Id=" + item.getItemId() + ",Titel="
						+ item.getTitle());
		return true;
	}
	
	/**
	 * Plays one stream as a series of chunk files on the single MediaPlayer in mp: loadNextFile
	 * prepares the chunk at next_play, onPrepared starts it, and onCompletion resets the player
	 * and loads the next. mpBusy marks a loaded chunk and mutex a running download.
	 */
	public class iStreamOnline implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,MediaPlayer.OnCompletionListener 
	{
		String _chunkExternalPath;
		final String tag = "iStream";
		MediaPlayer mp = null;
		boolean flag_ = true ;
		boolean isStreamingOn = false;
	
		/**
		 * True while a stream's download may run: the stream runnable sets it, initUI clears it
		 * before replacing the stream, and loadNextFile moves to the next row only when it is
		 * false.
		 */
		boolean mutex = false;
	
		int counter = 0;
		int chunkCount = 0;
	
		File downloadingMediaFile = null;
		private String 				fil_name	= null;
		/**
		 * Chunk file paths in play order, read by loadNextFile at next_play and emptied when a
		 * stream is replaced.
		 */
		public ArrayList<String> 			chunkList = new ArrayList<String>();
		String _currChunkFilename =null;
		Thread mpProgressThread = null;
		boolean xClusive = false;
		
		public iStreamOnline()
		{
		}
		 
		/**
		 * Resets per-stream state at the start of each stream's runnable and builds a new progress
		 * thread, as a Thread can run once. next_play starts at 1, so loadNextFile begins with
		 * chunkList entry 1 and doesn't read entry 0.
		 */
		void initLocalVars()
		{ 
			counter 			= 0;
			chunkCount			= 0;
			mpInstanceRunning 	= false;
			flag_ 				= true;
			_fd = null;
			_f = null;
			firstPrepare = true; 
			loggedOnce = false;
			totalMSecPlay = 0; 
			mpBusy = false;
			next_play = 1;
			mpProgressThread = new Thread( ) 
			{
				public void run()
				{
					super.run();
					int CurrentPosition=0;
					int total;         
					seekbar.setProgress(0);
					total = mp.getDuration();
					Log.d(TAG,"TOTAL Duration:"+total);
					total =44000000;
					seekbar.setMax(total);
				    // Samples once a second and ends when mp turns null after shutdownMediaPlayer,
				    // when a released player throws from getCurrentPosition, on interrupt, or once
				    // the position reaches total.
				    while( mp != null && CurrentPosition<total) 
				    {
				        try 
				        {
				            Thread.sleep(1000);
				            if(loggedOnce == false)
				            {
					            Log.d(TAG,"TOTAL Duration:"+CurrentPosition);
					            loggedOnce = true;
				            }
				            CurrentPosition = mp.getCurrentPosition();
				            // the seekbar shows the latest sampled position
				            totalMSecPlay = mp.getCurrentPosition();
				        }
				        catch (InterruptedException e)
				        {
				            return;
				        }
				        catch (Exception e)
				        {
				            return;
				        }
				         
				        seekbar.setProgress(totalMSecPlay);
				    }
				}
			};
		}
		/**
		 * Before starting, a stream that is on is torn down: mutex cleared, at most 10 ms waited
		 * for each old thread, player released, chunkList emptied and temp files deleted. Then the
		 * title is shown and a new iStreamThread runs downStreamAbstract.
		 */
		private void initUI( final String streamURL) 
		{			
			//checking if stream was on ...then close it. then start new one.
			if (isStreamingOn  ) 
			{	
				Log.d(TAG,"Stream was On Closing Prev Stream | Thread Joining..");
				if(iStreamThread!= null )
				{
					mutex = false;
					try
					{
						iStreamThread.join(10);
						Log.d(TAG+"-ShutDown","Shutting Down iStreaming >>> Joinig thread");
					}
					catch(Exception e)
					{Log.d(TAG,"iStream | Thread Joining.. Error");e.printStackTrace();}
					shutdownMediaPlayer();
					if( mpProgressThread!= null )
					{
						try { mpProgressThread.join(10);} catch (Exception e) { e.printStackTrace();}
						mpProgressThread = null;
					}
					chunkList.clear();
					xClusive = false;
					removeTempFiles();					
					System.gc();
				}
			}             
				String  nowPlaying ="Now Playing : "+now_playing_title+".....";
			
	               // Example: "Now Playing : a.mp3....." is 24 characters, under 50, so trailing
	               // spaces are appended; titles of 50 or more are shown unchanged.
	               if (nowPlaying.length() < 50 ) 
	            	   nowPlaying  = nowPlaying + "                                  ";
				titleTV.setText(nowPlaying);
			
			Runnable r = new Runnable() 
		    {
		      public void run() 
		      {
		    	  // The download starts only if mutex is still false, so no other stream runnable
		    	  // has claimed it since it was last cleared.
		    	  if(mutex == false)
		    	  {
		    		  initLocalVars();
		    		  isStreamingOn = true;
		    		  mutex = true;
		    		  // The chunk download runs on this thread, not on the UI thread.
		    		  gDocEngine.downStreamAbstract(iStreamObj,streamURL);			 
		    	  }
		      }
		    };
			xClusive = true;
			
		      iStreamThread = new Thread(r);
		      iStreamThread.start();
			 
		}
		/**
		 * Makes a new player on a chunk file with this object as listener for every event and
		 * leaves it unprepared; preparing is done in loadNextFile. On an unexpected exception the
		 * player is released and mp is null.
		 */
		void initMediaPlayer(String chunkFileToPlay) 
		{
				Log.d("iStream", "init-media-player");
			try 
			{
				mp = new MediaPlayer();
			
				mp.setOnErrorListener(this);
				mp.setOnCompletionListener(this);
				mp.setOnPreparedListener(this);
				mp.setOnSeekCompleteListener(this);
				mp.setOnInfoListener(this);

				
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setScreenOnWhilePlaying(false);		
				Log.d("iStream", "initMediaPlayer(): "+flag_);
				
				_f= new File(chunkFileToPlay);
				FileInputStream in = new FileInputStream(_f);
				_fd = in.getFD();
				
				mp.setDataSource(_fd);
				// the player holds its own copy of the descriptor
				in.close();
				Log.d("iStream", "Preparing MP");
				
	
			} 
			catch (IllegalArgumentException e) 
			{
				Log.d("iStream", "IllegalArgumentException MP : "+e.getMessage());
				e.printStackTrace();
	
			} 
			catch (IllegalStateException e) 
			{
				Log.d("iStream", "IllegalStateException MP :"+e.getMessage());
				e.printStackTrace();
	
			}
			catch (Exception e) 
			{
				mp.reset();
				mp.release();
				mp = null;
				e.printStackTrace();
			}
		}
		/**
		 * Stops and releases the player only if it is playing and leaves mp pointing at it;
		 * shutdownMediaPlayer handles idle and paused players too.
		 */
		private void shutDown()
		{
			Log.d("iStream", "shutDown()");
			try 
			{
				if (mp.isPlaying()) 
				{					
					mp.stop();
					mp.reset();
					mp.release();
				}
			} catch (Exception e)
			{
				Log.e("iStream", "shutdownerrorr");
				e.printStackTrace();
			}	
				
		}
		
		
		protected void onStart(String streamURL) 
		{
			fil_name = Environment.getExternalStorageDirectory()+ "\\isome.mp3";
			initUI(streamURL);
		}
		

		 
		@Override
		public void onPrepared(MediaPlayer _mp) 
		{
			Log.d("iStream", "onPreapated : prepared");		
			mp.start();
		
			
			if(_mp!= null )
				Log.d("iStream", "mp.isPlaying()");
			
			// A Thread can be started only once. firstPrepare keeps later prepares of the same stream
			// from starting the progress thread again.
			if(firstPrepare)
			{
				firstPrepare = false;
				mpProgressThread.start();
			
			}
		}
 
		/**
		 * Returning false makes MediaPlayer go on to call onCompletion, which resets the player
		 * and loads the next chunk.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d("iStream", "onError");
			return false;
		}
 
		@Override
		public void onSeekComplete(MediaPlayer _mp) {
			Log.d("iStream-MP State", "onSeekComplete");
		
		}
 
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) 
		{
			Log.d("iStream-MP State", "onInfo:"+what+",Extra="+extra);
			
			switch(what)
			{
			
				case MediaPlayer.MEDIA_INFO_UNKNOWN:
					Log.d(TAG+"-Info", "Info-unknow : Type:"+what+","+extra+"|"+mp.getCurrentPosition());
					break;
				default:
					Log.d(TAG+"-Info", "Type:"+what+","+extra);
			}
			// Returning true marks the info as handled; it is only logged.
			return true;  
		}

		public void checkIfMpRunning()
		{
			Log.d("iStream", "checkIfMpRunning():"+mpBusy);
			 
			if( !mpBusy)
			{
				loadNextFile(); 
			}
			
		}
		/**
		 * Index into chunkList of the next chunk to load; -1 until the first stream resets it to
		 * 1.
		 */
		int next_play = -1;
		FileDescriptor _fd = null;
		File _f = null;
		boolean firstPrepare = true;
		boolean loggedOnce = false;
		int totalMSecPlay = 0;
		boolean mpInstanceRunning = false;
		/**
		 * Example: chunkList holds 3 paths and next_play is 1. Entry 1 is prepared, next_play
		 * becomes 2 and mpBusy true; its completion loads entry 2; after that one next_play is 3,
		 * equal to the size, so the next row starts if mutex is false, or else a later
		 * fireNewFileAvailable loads the next arriving chunk.
		 */
		private void loadNextFile()
		{
			Log.d("iStream-load", "loadNextFile():np="+next_play+"|cs="+chunkList.size());
		
			if(next_play < chunkList.size() )
			{
				// A playing player can't take a new data source, so the chunk waits for
				// onCompletion.
				if(mp != null && mp.isPlaying() )
				{
					Log.d(TAG, "loadNextFile(): Seems ILLEGAL STATE>..");
				}
				else
				try
				{
					// next_play moves on before the file is opened, so a chunk that fails is
					// skipped rather than retried.
					File _f = new File(chunkList.get(next_play++));
					Log.d("iStream", "Now Playing:"+_f.getAbsolutePath());
					FileInputStream in = new FileInputStream(_f);
					FileDescriptor _fd = in.getFD();
					{
						mp.setOnErrorListener(this);
						mp.setOnCompletionListener(this);
						mp.setOnPreparedListener(this);
						mp.setOnSeekCompleteListener(this);
						mp.setOnInfoListener(this);
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.setScreenOnWhilePlaying(false);	
					}
					mp.setDataSource(_fd);
					in.close();
					Log.d("iStream", "Preparing MP");
					mp.prepare();
					Log.d("iStreamMP", "making mpBusy > true");
					// From here until onCompletion, arriving chunks wait instead of loading over
					// this one.
					mpBusy = true;
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					mp.reset();
					mp.release();
					// The released player is replaced, and the next chunk is tried, as onError's
					// completion does for a chunk that fails while playing.
					mp = new MediaPlayer();
					loadNextFile();
				}
				finally
				{
					Log.d("iStream", "finally block.");
				}
			}
			else if(next_play == chunkList.size() && !mutex )
			{
				//every chunk is played and the stream is over (GoogleDocEngine clears mutex at its
				// end): play next iStream obj.
				if(chunkList.size() >= 2 )
				{
					progresivePlay = true;
					int nextAutoPlay = nwPlaying;
					// Example with six rows: after row 5 ends, 6 is not below the size, so row 0
					// plays next.
					nextAutoPlay += 1;
					// wrap around to the first item after the last one
					if( nextAutoPlay >=  gDocArrayList.size()) 
						nextAutoPlay = 0;
					//'nwPlaying' is a running list index of currently running mp; a row click
					// compares with _LIST_ITEAM_PLAYING, so it names the same row.
					nwPlaying = _LIST_ITEAM_PLAYING = nextAutoPlay;
					now_playing_title = gDocArrayList.get(nextAutoPlay).iteamName;
					// initUI finds isStreamingOn set, so it tears down this stream first, on this
					// callback's thread.
					initUI(gDocArrayList.get(nextAutoPlay).srcUrl);
				}
			}
		}
		/**
		 * True from a chunk's prepare until its completion; fireNewFileAvailable and
		 * checkIfMpRunning load only while it is false.
		 */
		boolean mpBusy = false;
		boolean progresivePlay = true;
		@Override
		public void onCompletion(MediaPlayer _mp)
		{ 
			Log.d("iStream-MP State", "onCompletion");
			mpBusy = false;
			Log.d("iStream", "MP-File Size="+mp.getDuration());
			try 
			{
				// reset returns the same player to idle, so loadNextFile can give it the next
				// chunk without a new instance.
				mp.reset();
			} catch (Exception e) 
		{
				Log.e("iStream-Error", "error in resetting mp");
				e.printStackTrace();
			}
			Log.d("iStream-MP State Change", "Loading nxt file..");
			loadNextFile();
		}


		/**
		 * Called when a new chunk is available; loads the next chunk if the
		 * player is not playing.
		 * 
		 * @param _filenam
		 */
		public void fireNewFileAvailable(String _filenam)
		{		
			Log.d("iStream", "fireNewFileAvailable() :"+_filenam);
			// A newly arrived chunk is loaded at once only while the player is idle, as in
			// checkIfMpRunning. Otherwise onCompletion picks it up.
			if( !mpBusy )
			{
					Log.d("iStream", "MP WAS STOPPED SO CALLING  mp.isPlaying : calling loadNextFile()");
					loadNextFile();
			}			
		}		
		/**
		 * Setting mp to null also ends the progress thread's loop and makes the pause and play
		 * button code skip the player.
		 */
		protected void shutdownMediaPlayer()
		{
			if(mp != null )
			{
				// A paused or idle player is released too; only a playing one has to stop first.
				if(mp.isPlaying() )
				{
					Log.d(TAG+"-ShutDown", "Shutting Down Media Player >>> releasing resourses..");
					mp.stop();		
				}
				mp.reset();
				mp.release();
				mp = null;
			}
		}
	}
}
