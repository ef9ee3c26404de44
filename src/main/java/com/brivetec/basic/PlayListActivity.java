/*
 * Lists saved playlists from a SQLite database and lets the user create, play, edit or delete them
 * through chained dialogs. Playlists live in PlaylistMaster and their songs in SongsMaster, linked
 * by Playlist_Id. getAllPlaylist rebuilds the list adapter and MasterIDArray together, so a list
 * position indexes both the shown name and its row id. Creating a playlist runs a name dialog,
 * then a picker over .mp3 files in external storage, then inserts the master row and its songs and
 * reloads the list. Each database method opens its own handle and closes it before returning.
 */
package com.brivetec.basic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PlayListActivity extends ListActivity implements View.OnClickListener,
	AdapterView.OnItemSelectedListener ,AdapterView.OnItemClickListener {
	
	private String TAG = "PlayListActivity";
	private Context context;
	private Button createPlayListButton;
	private ListView listView;
	private Intent intent;
	private HashMap<String, String> playList = new HashMap<String, String>();
	private Thread threadDownlaod;
	private Button backButton;
	private Thread thread;
	private ArrayAdapter<String> simpleAdapter;
	int prog = 0;
	DataSQLHelper sqlHelper;
	/**
	 * Master_Index row ids in list order, so MasterIDArray[i] is the database id of the playlist
	 * shown at list position i; replaced by every getAllPlaylist call.
	 */
	int[] MasterIDArray;
	/**
	 * Songs_Master_Index of each song returned by the latest getSongsForPlaylist call, in the same
	 * order as the returned names.
	 */
	int[] _songsIndexMapping;
	ProgressDialog progressDialog;
	private Button playButton;
	ArrayList<GDocListIteamPojo> gDocArrayList;
	GoogleDocEngine gDocEngine;
	int myProg;

	/**
	 * Must run after setContentView, since the list and the three buttons are looked up in that
	 * layout and wired to this activity's handlers.
	 */
	private void initUI() {
		gDocArrayList = new ArrayList<GDocListIteamPojo>();
		listView = this.getListView();
		// Keeps child views from taking focus so a tap on a row reaches onItemClick.
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(this);
		this.createPlayListButton = (Button) this.findViewById(R.id.Button_Create_Playlist);
		this.backButton = (Button) this.findViewById(R.id.Button_Back);
		this.playButton = (Button) this.findViewById(R.id.Button_Play_GDoc_list);
		this.createPlayListButton.setOnClickListener(this);
		this.playButton.setOnClickListener(this);
		this.backButton.setOnClickListener(this);

	}

	/**
	 * Ticks each list row whose text equals a value left in playList once the "playlist-name"
	 * entry is dropped, finding rows with ArrayAdapter.getPosition.
	 */
	private void updatePlaylistSelection() {

		playList.remove("playlist-name");
		Collection<String> col = playList.values();
		Iterator<String> it = col.iterator();
		while (it.hasNext()) {
			String item = it.next();
			Log.d(TAG, item);
			int pos = simpleAdapter.getPosition(item);
			listView.setItemChecked(pos, true);
		}
	}

	/**
	 * insert new playlist to master table ,return rowID in this.
	 */
	private int insertPlaylist(String playlistName) {
		// The returned row id becomes Playlist_Id on each song row; SQLiteDatabase.insert gives -1
		// when the row can't be added, and the long is narrowed to int.
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("Playlist_Name", playlistName);
		long rowID = db.insert("PlaylistMaster", null, values);
		db.close();
		return (int) rowID;
	}

	/**
	 * Builds a new adapter on each call instead of appending, so reloading after a create or
	 * delete doesn't repeat names.
	 */
	private void getAllPlaylist() {

		Log.d(TAG + "-DB", "getAllPlaylist() | Invoking get Playlist");
		simpleAdapter = new ArrayAdapter<String>(PlayListActivity.this,
				R.layout.list_black_text, R.id.list_content_textview);
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		// The leading true makes the query DISTINCT over both columns; Master_Index is listed
		// first, which is why getInt(0) below reads it.
		Cursor cursor = db.query(true, "PlaylistMaster",
				new String[] { "Master_Index",
						"Playlist_Name" }, null, null,
				null, null, null, null);

		Log.d(TAG + "-DB", "Cursor Count=" + cursor.getCount());
		for (String s : cursor.getColumnNames())
			Log.d(TAG, "Cursor COLUMS:" + s);

		int ind = cursor.getColumnIndex("Playlist_Name");
		Log.d(TAG, "Cursor COLUMS plname idx:" + ind);
		int cnt = 0;
		// Sized to the row count so each cursor row fills MasterIDArray[cnt] and the adapter entry
		// at the same position; e.g. rows (4, "Rock") and (7, "Jazz") give MasterIDArray {4, 7}
		// beside list rows Rock, Jazz.
		MasterIDArray = new int[cursor.getCount()];
		while (cursor.moveToNext()) {
			Log.d(TAG + "-DB", "valllll=" + cursor.getString(ind));
			MasterIDArray[cnt++] = cursor.getInt(0);
			simpleAdapter.add(cursor.getString(ind));
			simpleAdapter.notifyDataSetChanged();
		}
		listView.setAdapter(simpleAdapter);
		cursor.close();
		db.close();
	}

	/**
	 * Insert selected song to db
	 * 
	 * @param songsArr
	 *            :String songs to Insert in databasase
	 * @param plyalistID
	 *            : rowId of the playlist, stored as foreign key.
	 */
	private void insertSongsToDB(String songsArr[], int plyalistID) {
		// Writes one row per name, all sharing plyalistID; an empty array writes nothing.
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		Log.d(TAG + "-insertSongsToDB", "Inserting " + songsArr.length
				+ " to ");
		for (String s : songsArr) {
			ContentValues values = new ContentValues();
			values.put("Playlist_Id", plyalistID);
			values.put("Song_Name", s);
			// The path is the external storage root joined to the bare file name, e.g. "a.mp3"
			// becomes "<root>/a.mp3", matching where createSongsSelectionDialog lists files.
			values.put("Song_Path", Environment
					.getExternalStorageDirectory()
					+ "/" + s);
			long rwid = db.insert("SongsMaster", null, values);
			values.clear();
			Log.d(TAG + "-Insert", "Insertions :" + s + " at row=" + rwid);
		}
		db.close();
	}

	/**
	 * fetch songs which are included into this playlist.
	 */
	private String[] getSongsForPlaylist(int playlistId) {
		String[] retA;
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		String whereclause = "Playlist_Id" + " = "
				+ playlistId;
		Cursor cursor = db.rawQuery("SELECT Songs_Master_Index ,Song_Name FROM SongsMaster WHERE " + whereclause,
				null);
		Log.d(TAG + "-Edit", "Edit Playlist SOngs COunt=" + cursor.getCount());
		// Replaced on every call and filled in step with sname, so index i holds the row id of the
		// name at index i of the result.
		_songsIndexMapping = new int[cursor.getCount()];
		int i = 0;
		ArrayList<String> sname = new ArrayList<String>();
		while (cursor.moveToNext()) {
			_songsIndexMapping[i++] = cursor.getInt(cursor
					.getColumnIndex("Songs_Master_Index"));
			sname.add(cursor.getString(cursor
					.getColumnIndex("Song_Name")));
			Log.d(TAG + "-DB", "valllll=" + cursor.getString(0));
		}
		cursor.close();
		db.close();
		// toArray with a zero-length array returns an array sized to the list, so no matching
		// songs gives an empty array, not null.
		String dump[] = new String[0];
		retA = sname.toArray(dump);
		return retA.length > dump.length ? retA : dump;
	}

	/**
	 * Delete playlist from DB
	 */
	private void deletePlaylistFromDB(int playlistId) {

		// Deletes the master row, then every song row carrying its id as Playlist_Id, on the same
		// open database.
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		String whereClause = "Master_Index" + " = "
				+ playlistId;
		int rwDeleted = db
				.delete("PlaylistMaster", whereClause, null);
		Log.d(TAG + "-DB Delete", "PlaylistMaster : Total rws deleted="
				+ rwDeleted);
		whereClause = "Playlist_Id" + " = " + playlistId;
		rwDeleted = db.delete("SongsMaster", whereClause, null);
		Log.d(TAG + "-DB Delete", "SongsMaster : Total rws deleted="
				+ rwDeleted);
		db.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.color.white);
		setContentView(R.layout.gdoc_list);
		this.context = getApplicationContext();
		this.initUI();
		// Created after initUI but before onStart, whose getAllPlaylist call needs the helper.
		sqlHelper = new DataSQLHelper(context);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Reloads the playlists each time the activity becomes visible, e.g. after returning from
		// the player.
		this.getAllPlaylist();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sqlHelper.close();
		sqlHelper = null;
		finish();
	}

	/**
	 * get songs list to include into playlist.
	 * 
	 * @param playlistName
	 */
	void createSongsSelectionDialog(final String playlistName) {
		// Only the top level of external storage is listed, so songs in subfolders are not
		// offered.
		final String dirName = Environment.getExternalStorageDirectory() + "";

		FilenameFilter fileFileter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Matches ".mp3" anywhere in the name, so "a.mp3" and "a.mp3.bak" both pass.
				return filename.contains(".mp3");
			}
		};
		File dir = new File(dirName);
		Log.d(TAG, "Dir :" + dir.getAbsolutePath());
		final String listed[] = dir.list(fileFileter);
		// storage that can't be read lists no songs
		final String files[] = listed == null ? new String[0] : listed;
		// Holds the last tick state per file name as "true" or "false"; files never touched have
		// no entry.
		final Map<String, String> playlist = new HashMap<String, String>();

		AlertDialog.Builder songsDialog = new AlertDialog.Builder(this).setTitle(
				"Select Songs").setMultiChoiceItems(files, null,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						playlist.put(files[which], isChecked + "");
					}
				});

		songsDialog.setPositiveButton("Create Playlist",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Songs unticked again are left out; nothing is written unless one is ticked.
						playlist.values().removeAll(Collections.singleton("false"));
						if (playlist.size() > 0) {
							// A one-slot array for toArray: one ticked song overwrites the
							// placeholder in place, more than one makes toArray allocate a new
							// array, so with the map non-empty here songsOb holds just the ticked
							// names.
							String songsArr[] = { "tep_grbj" };
							Set<String> songs = playlist.keySet();
							String songsOb[] = songs.toArray(songsArr);
							for (String st : songsOb)
								Log.d(TAG + "-Playlist", "Iteams in playlist = "
										+ st);
							// The master row goes in first because its row id becomes the
							// Playlist_Id of each song row.
							int row = insertPlaylist(playlistName);
							Log.d(TAG + "-inser Playlist", "Row no in master= "
									+ row);
							insertSongsToDB(songsOb, row);
							Toast
									.makeText(context,
											playlistName + " Created.",
											Toast.LENGTH_LONG).show();

							// Reloads the list so the new playlist and its id appear in
							// MasterIDArray.
							getAllPlaylist();
						}

					}
				});
		songsDialog.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = songsDialog.create();
		alert.setTitle("Create Playlist");
		alert.show();
	}

	
	@Override
	public void onClick(View v) {

		// Dispatches on view id; any view other than the three buttons is only greyed out.
		switch (v.getId()) {
		case R.id.Button_Back:
			this.finish();

			break;
		case R.id.Button_Create_Playlist:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.alert_dialog_text_entry, null);
			AlertDialog crtp = new AlertDialog.Builder(PlayListActivity.this)
					.setIcon(R.drawable.logo1).setTitle("Create Playlist")
					.setView(textEntryView).setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									EditText et = (EditText) textEntryView
											.findViewById(R.id.playlist_name);

									// Only an exactly empty name is rejected, and the dialog still
									// closes, so the user taps Create Playlist again; a name of
									// spaces passes.
									if (et.getText().toString().equals("")) {
										Toast
												.makeText(context,
														"Please enter playlist name",
														Toast.LENGTH_LONG)
												.show();

									} else {
										Toast.makeText(context,
												et.getText().toString(),
												Toast.LENGTH_LONG).show();
										// The picker gets the typed name and inserts nothing until
										// songs are ticked and confirmed.
										createSongsSelectionDialog(et.getText()
												.toString());
									}
								}
							}).setNegativeButton("Cancle",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			crtp.show();
			Log.d(TAG, "Button_Create_Playlist Clicked."
					+ Thread.currentThread());
			break;
		case R.id.Button_Play_GDoc_list:
			// Waits for worker threads before the player starts; this intent carries no
			// playlist-id extra, unlike the Play option in showPlaylistOptions.
			shutDown();

			this.finish();
			intent = new Intent(this, GDocAudioPlayer.class);
			startActivity(intent);
			break;
		default:
			v.setBackgroundColor(Color.GRAY);
		}
	}

	// waits for the worker threads, stopping the download first
	private void shutDown() {
		// Blocks the calling thread, here the UI thread, with no timeout; thread is joined before
		// the engine is asked to stop downloading, and an interrupt only prints its stack trace
		// and moves on.
		Log.d(TAG, "Shutting Down Downloading.." + Thread.currentThread());
		try {
			if (thread != null) {
				thread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			if (threadDownlaod != null) {
				gDocEngine.shutDownDownloading();
				threadDownlaod.join();
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "shutting : theradDownload in Playlist , Sothing went wrong.");
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// ArrayAdapter ids equal positions, so id serves as the position; the handler only logs.
		Object o = parent.getItemAtPosition((int) id);
		Log.d(TAG, "onItemSelected():pos" + pos + ",id=" + id + o.toString()
				+ view.getId() + "Item at :"
				+ simpleAdapter.getItem((int) id));

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	private int removeSongFromPlaylist(String name, int playlistId) {
		// Removes the song from the playlist being edited only.
		SQLiteDatabase database = sqlHelper.getWritableDatabase();
		// Bound arguments limit the delete to rows with this exact name in this playlist; the
		// return is the count deleted, 0 when none match.
		String where = "Song_Name" + " = ? AND Playlist_Id = ?";
		int ret = database.delete("SongsMaster", where, new String[] { name, "" + playlistId });
		database.close();
		return ret;

	}

	/**
	 * Shows the playlist's songs all ticked; editHash keeps only the last state of songs the user
	 * toggled, so untouched songs are not removed.
	 */
	private void editPlaylist(int playlistId) {
		final String[] songToEdit = getSongsForPlaylist(playlistId);
		Log.d(TAG + "-Edit Items", "getSongsForPlaylist Cnt="
				+ songToEdit.length);
		for (String sedit : songToEdit) {
			Log.d(TAG + "-Song2Edit", sedit);
		}
		final HashMap<String, String> editHash = new HashMap<String, String>();
		boolean checkedArr[] = new boolean[songToEdit.length];
		for (int ii = 0; ii < songToEdit.length; ii++)
			checkedArr[ii] = true;
		AlertDialog.Builder editPlaylistDialog = new AlertDialog.Builder(this)
				.setTitle("Edit Playlist").setMultiChoiceItems(songToEdit,
						checkedArr, new DialogInterface.OnMultiChoiceClickListener() {
							
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {

								Log.d("Cehckcefd", songToEdit[which] + " | "
										+ isChecked);
								editHash.put(songToEdit[which], isChecked + "");

							}
						}).setPositiveButton("Edit Playlist",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

								editHash.size();
								Set set = editHash.keySet();
								Iterator it = set.iterator();
								String name;
								int retcode;
								// Only songs whose final state is "false" are removed; unticking
								// then reticking a song leaves "true" and keeps it.
								while (it.hasNext()) {
									name = (String) it.next();
									if (editHash.get(name).contains("false")) {
										Log.d(TAG + "-Edit Playlist", "invoking removeing : -Code=" + name);
										retcode = removeSongFromPlaylist(name, playlistId);
										Log.d(TAG + "-Edit Playlist", "removeing : -Code=" + retcode);
									}
								}

							}
						}).setNegativeButton("Cancle",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

		Dialog d1 = editPlaylistDialog.create();
		d1.show();

	}

	/**
	 * playlistId is a list position, not a row id; MasterIDArray turns it into the Master_Index
	 * each option uses, which holds only while the array matches the current adapter.
	 */
	private void showPlaylistOptions(final int playlistId) {
		final CharSequence[] items = { "Play", "Edit Playlist", "Delete" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(simpleAdapter.getItem(playlistId));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					Intent intent = new Intent(context, GDocAudioPlayer.class);
					// Passes the row id, not the list position, as the playlist-id extra.
					intent.putExtra("playlist-id", MasterIDArray[playlistId]);
					startActivity(intent);
					break;
				case 1:
					Log.d(TAG, "Click : Edit PlayList");
					editPlaylist(MasterIDArray[playlistId]);
					break;
				case 2:
					deletePlaylistFromDB(MasterIDArray[playlistId]);
					// Reloading keeps the adapter and MasterIDArray in step after the removal, so
					// later positions don't map to stale ids.
					getAllPlaylist();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Object value = simpleAdapter.getItem((int) id);
		Log.d(TAG, "onItemClick():pos" + pos + ",id=" + id + value.toString()
				+ view.getId() + "Item at :"
				+ simpleAdapter.getItem((int) id));
		// The id of an ArrayAdapter row equals its position, which showPlaylistOptions expects.
		showPlaylistOptions((int) id);
	}

}
