/*
 * Tests the offline side: the playlist screen backed by DataSQLHelper's PlaylistMaster and
 * SongsMaster tables, the local audio player, and PlaylistCreator's XML file. Each test signs in
 * through Driver and picks the neutral mode button to reach PlayListActivity, then drives its
 * dialogs. Helpers read adapter rows as text and query the tables directly to check what was
 * saved. Before each test, four 1000-byte files are written to the SD card root, and
 * ShadowMediaPlayer gives every source ten seconds, so play and pause positions can be checked
 * against the main looper's clock.
 */
package com.brivetec.basic;

import static com.brivetec.basic.Driver.dialog;
import static com.brivetec.basic.Driver.sdCard;
import static com.brivetec.basic.Driver.song;
import static com.brivetec.basic.Driver.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import standin.GoogleServers;

@RunWith(RobolectricTestRunner.class)
public class OfflineScreenTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();
	private GoogleServers google;

	@Before
	public void startGoogleAndCopySongs() throws Exception {
		// The account's document folder is an empty temp folder; GoogleServers is only needed here
		// for the sign-in each test starts with.
		google = Driver.google(folders.newFolder());
		// Three names end in .mp3 and one does not; all share the same size and hold random bytes
		// seeded from their names.
		for (String name : new String[] { "one.mp3", "two.mp3", "three.mp3", "readme.txt" }) {
			song(Environment.getExternalStorageDirectory(), name, 1000);
		}
		// The device's decoder: every song plays for ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	@After
	public void stopGoogle() {
		google.stop();
	}

	/**
	 * The neutral button of the mode dialog opens the offline playlist screen; Driver.open signs
	 * in first and returns that screen.
	 */
	private static PlayListActivity openPlaylists() throws Exception {
		return Driver.open(DialogInterface.BUTTON_NEUTRAL, PlayListActivity.class);
	}

	/**
	 * Each item's toString stands for the text its row shows, so rows can be found by the words a
	 * user sees.
	 */
	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getItem(i).toString());
		}
		return rows;
	}

	/** Clicks the row of a dialog's list that shows this text. */
	private static void tap(AlertDialog dialog, String text) {
		// The index is passed as both position and id; no view is given, since a dialog's list
		// rows are picked by position only.
		int row = rows(dialog.getListView().getAdapter()).indexOf(text);
		dialog.getListView().performItemClick(null, row, row);
	}

	/**
	 * Follows the create flow: the name dialog, then the song dialog, where each tick taps a row.
	 * Taps toggle, so ticking one.mp3, two.mp3, two.mp3 saves only one.mp3. dialog() is called
	 * again at each step because each click opens a newer dialog, and dialog() runs the looper
	 * first.
	 */
	private static void create(PlayListActivity playlists, String name, String... ticks) {
		playlists.findViewById(R.id.Button_Create_Playlist).performClick();
		((EditText) dialog().findViewById(R.id.playlist_name)).setText(name);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog songs = dialog();
		for (String tick : ticks) {
			tap(songs, tick);
		}
		songs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main thread's queued work, so the caller sees the refreshed list and the latest
		// toast.
		Driver.idle();
	}

	/** Taps a playlist and picks Play, Edit Playlist or Delete. */
	private static AlertDialog choose(PlayListActivity playlists, String playlist, String option) {
		// The row is found by its text before the click; the child view at that row is passed to
		// the click, after idle has run the pending main-thread work.
		int row = rows(playlists.getListView().getAdapter()).indexOf(playlist);
		Driver.idle();
		playlists.getListView().performItemClick(playlists.getListView().getChildAt(row), row, row);
		tap(dialog(), option);
		// For Edit Playlist this is the dialog of the playlist's songs; for Play and Delete,
		// callers ignore it.
		return dialog();
	}

	private static int id(String playlist) {
		// get(0) throws when no playlist has this name; with two rows of the same name, it takes
		// whichever row the cursor gives first.
		return Integer.parseInt(query("SELECT Master_Index FROM PlaylistMaster WHERE Playlist_Name = ?", playlist).get(0));
	}

	private static List<String> songs(String playlist) {
		// Sorting makes the asserts independent of insert order; "" + id turns the index into the
		// string rawQuery binds.
		List<String> songs = query("SELECT Song_Name FROM SongsMaster WHERE Playlist_Id = ?", "" + id(playlist));
		songs.sort(null);
		return songs;
	}

	private static List<String> query(String sql, String value) {
		// Opens its own database through DataSQLHelper, so it reads what the screens have written,
		// not any state they hold.
		SQLiteDatabase db = new DataSQLHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		List<String> found = new ArrayList<String>();
		// Collects the first column of each row as a string; the cursor closes before the database
		// does.
		try (Cursor cursor = db.rawQuery(sql, new String[] { value })) {
			while (cursor.moveToNext()) {
				found.add(cursor.getString(0));
			}
		}
		db.close();
		return found;
	}

	@Test
	public void playlistsScreenListsSavedPlaylists() throws Exception {
		// Two playlists go straight into PlaylistMaster before the screen opens, so the list must
		// come from the database, in insert order.
		SQLiteDatabase db = new DataSQLHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (String name : new String[] { "Road", "Home" }) {
			ContentValues values = new ContentValues();
			values.put(DataSQLHelper.PLAYLIST_NAME, name);
			db.insert(DataSQLHelper.PLAYLIST_MASTER, null, values);
		}
		db.close();
		assertEquals(Arrays.asList("Road", "Home"), rows(openPlaylists().getListView().getAdapter()));
	}

	@Test
	public void createAsksANameThenTheTickedSongs() throws Exception {
		PlayListActivity playlists = openPlaylists();
		// An empty name gives a toast and saves no playlist.
		create(playlists, "");
		assertEquals("Please enter playlist name", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(playlists.getListView().getAdapter()).isEmpty());

		// two.mp3 is tapped twice, so it ends unticked and only one.mp3 is saved for Road.
		create(playlists, "Road", "one.mp3", "two.mp3", "two.mp3");
		assertEquals("Road Created.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Road"), rows(playlists.getListView().getAdapter()));
		assertEquals(Arrays.asList("one.mp3"), songs("Road"));

		// With every file on the card gone, there are no songs to tick, and no row for Empty
		// appears.
		Driver.removeSdCard();
		create(playlists, "Empty");
		assertEquals(Arrays.asList("Road"), rows(playlists.getListView().getAdapter()));
	}

	@Test
	public void playlistOptionsPlayEditOrDelete() throws Exception {
		PlayListActivity playlists = openPlaylists();
		create(playlists, "Road", "one.mp3", "two.mp3");
		create(playlists, "Home", "two.mp3", "three.mp3");

		// Play starts GDocAudioPlayer and passes the playlist's Master_Index as the playlist-id
		// extra.
		choose(playlists, "Road", "Play");
		Intent play = started();
		assertEquals(GDocAudioPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals(id("Road"), play.getIntExtra("playlist-id", -1));

		// Tapping two.mp3 in Road's edit dialog and confirming leaves Road with one.mp3, while
		// Home keeps its own two.mp3: an edit touches only the chosen playlist's SongsMaster rows.
		AlertDialog edit = choose(playlists, "Road", "Edit Playlist");
		tap(edit, "two.mp3");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.idle();
		assertEquals(Arrays.asList("one.mp3"), songs("Road"));
		assertEquals(Arrays.asList("three.mp3", "two.mp3"), songs("Home"));

		// The id is read before Delete, since id() throws once the PlaylistMaster row is gone; the
		// query then checks that the SongsMaster rows went with it.
		int home = id("Home");
		choose(playlists, "Home", "Delete");
		assertEquals(Arrays.asList("Road"), rows(playlists.getListView().getAdapter()));
		assertTrue(query("SELECT Song_Name FROM SongsMaster WHERE Playlist_Id = ?", "" + home).isEmpty());
	}

	@Test
	public void playerLoadsPlaysPausesResumesAndStops() throws Exception {
		PlayListActivity playlists = openPlaylists();
		create(playlists, "Road", "one.mp3", "two.mp3");
		choose(playlists, "Road", "Play");
		// The player is built from the intent that Play started, so it sees the playlist-id extra;
		// setup takes it through create, start and resume.
		ActivityController<GDocAudioPlayer> screen = Robolectric.buildActivity(GDocAudioPlayer.class, started()).setup();
		GDocAudioPlayer player = screen.get();
		LinearLayout songs = player.findViewById(R.id.LinearLayout_FileList);
		tap(songs, "two.mp3");
		assertEquals(State.PREPARED, shadowOf(player.mp).getState());

		// back from another screen: the songs are listed once, and the loaded one is let go
		MediaPlayer two = player.mp;
		// A full pause-to-resume round trip, as when the user returns from another screen; 4 rows
		// afterwards shows the list was not added again.
		screen.pause().stop().restart().start().resume();
		assertEquals(4, songs.getChildCount());
		tap(songs, "one.mp3");
		assertEquals(State.END, shadowOf(two).getState());
		tap(songs, "two.mp3");

		player.findViewById(R.id.Button_Play).performClick();
		// idleFor moves the main looper's clock forward 3000 ms, and ShadowMediaPlayer's position
		// follows it while the song plays. The 2000 ms spent paused must not count, so the resumed
		// position stays within 100 ms of 3000.
		shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(3000));
		player.findViewById(R.id.Button_Pause).performClick();
		assertEquals(State.PAUSED, shadowOf(player.mp).getState());
		shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(2000));
		player.findViewById(R.id.Button_Play).performClick();
		assertEquals(State.STARTED, shadowOf(player.mp).getState());
		assertTrue("resumed at " + player.mp.getCurrentPosition(), Math.abs(player.mp.getCurrentPosition() - 3000) < 100);
		// another song, picked while one is paused, plays from its beginning
		player.findViewById(R.id.Button_Pause).performClick();
		tap(songs, "one.mp3");
		player.findViewById(R.id.Button_Play).performClick();
		Driver.idle();
		assertEquals(0, player.mp.getCurrentPosition());
		player.findViewById(R.id.Button_Stop).performClick();
		assertEquals(State.STOPPED, shadowOf(player.mp).getState());

		// Back finishes the player and returns to the playlist screen. The other play button there
		// opens the player with no playlist-id and an empty song list.
		player.findViewById(R.id.Button_Back_Player).performClick();
		assertTrue(player.isFinishing());
		playlists = Start.next(PlayListActivity.class);
		playlists.findViewById(R.id.Button_Play_GDoc_list).performClick();
		player = Start.next(GDocAudioPlayer.class);
		assertFalse(player.getIntent().hasExtra("playlist-id"));
		assertEquals(0, ((LinearLayout) player.findViewById(R.id.LinearLayout_FileList)).getChildCount());
	}

	/** Taps the song of the player's list that shows this name. */
	private static void tap(LinearLayout songs, String name) {
		// Every row whose text equals the name is clicked, not only the first.
		for (int i = 0; i < songs.getChildCount(); i++) {
			if (name.equals(((TextView) songs.getChildAt(i)).getText().toString())) {
				songs.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void playlistFileIsWrittenAndReadBack() throws Exception {
		Map<String, String> playlist = new HashMap<String, String>();
		playlist.put("playlist-name", "Road");
		playlist.put("1", "one.mp3");
		// The & in this name checks that the written XML keeps it and that it reads back
		// unchanged.
		playlist.put("2", "rock & roll.mp3");
		String path = new PlaylistCreator().createPlaylist(new HashMap<String, String>(playlist));
		assertEquals(sdCard("PlayList_gdoc.xml").getAbsolutePath(), path);

		// Read back, each song name maps to itself, and playlist-name is sampleuser-doc, not the
		// name written. A file that does not exist yields only that one entry.
		Map<String, String> read = new PlaylistCreator().parseDocument(path);
		assertEquals(Map.of("playlist-name", "sampleuser-doc", "one.mp3", "one.mp3", "rock & roll.mp3", "rock & roll.mp3"), read);
		assertEquals(Map.of("playlist-name", "sampleuser-doc"), new PlaylistCreator().parseDocument(sdCard("none.xml").getPath()));
	}
}
