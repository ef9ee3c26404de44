/*
 * Tests the online screen, PlayListActivityOnline, and GoogleDocEngine against GoogleServers,
 * whose one account serves the files of a temp folder: songs of 2.5 MB, 2.1 MB and 0.9 MB plus a
 * 10-byte text file. Tests reach the screen by signing in and pressing the positive mode button,
 * then wait for the list, which loads on another thread. From there they tap rows to stream,
 * long-press to download and press back. GoogleServers' holdAfter stops a transfer after a byte
 * count, and go lets it continue or, given false, breaks it off. Each media source plays one
 * second, so chunk-by-chunk playback can be stepped with idleFor, while progress is read from
 * temp_whole.mp3 and the temp_chunk files on the SD card.
 */
package com.brivetec.basic;

import static com.brivetec.basic.Driver.sdCard;
import static com.brivetec.basic.Driver.song;
import static com.brivetec.basic.Driver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gdata.data.docs.DocumentListFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.GoogleServers;

@RunWith(RobolectricTestRunner.class)
public class OnlineScreenTest {

	/**
	 * The account's document list feed, which the engine tests use directly without going through
	 * the screens.
	 */
	private static final String FEED = "https://docs.google.com/feeds/default/private/full";

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();
	private GoogleServers google;
	private File docs;

	@Before
	public void startGoogle() throws Exception {
		// Kept as a field, so tests can add files to the account and compare downloaded or
		// streamed bytes with the originals.
		docs = folders.newFolder();
		song(docs, "alpha song.mp3", 2_500_000);
		song(docs, "beta.mp3", 2_100_000);
		song(docs, "gamma.mp3", 900_000);
		song(docs, "notes.txt", 10);
		google = Driver.google(docs);
		// The device's decoder: every chunk plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopGoogle() {
		google.stop();
	}

	/**
	 * The adapter is set only when the loader thread ends, so a null adapter means the list is
	 * still loading.
	 */
	private PlayListActivityOnline openList() throws Exception {
		PlayListActivityOnline online = Driver.open(DialogInterface.BUTTON_POSITIVE, PlayListActivityOnline.class);
		waitFor("the list", () -> online.getListView().getAdapter() != null);
		return online;
	}

	private static String[] titles(ListView list) {
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			// Each item is a GDocListIteamPojo, and its iteamName is the document's title.
			titles[i] = ((GDocListIteamPojo) list.getAdapter().getItem(i)).iteamName;
		}
		return titles;
	}

	@Test
	public void listsAtMostSixMp3FilesOfGoogleDocs() throws Exception {
		// With song4 to song7 and rock & roll.mp3 added, the account has nine mp3 files and
		// notes.txt. Only six rows appear, in the order asserted: song6 and song7 are left out,
		// and so is the text file. The progress dialog stays as the latest dialog but is no longer
		// showing.
		for (int i = 4; i <= 7; i++) {
			song(docs, "song" + i + ".mp3", 10);
		}
		song(docs, "rock & roll.mp3", 10);
		PlayListActivityOnline online = openList();
		assertArrayEquals(new String[] { "alpha song.mp3", "beta.mp3", "gamma.mp3", "rock & roll.mp3", "song4.mp3", "song5.mp3" },
				titles(online.getListView()));
		assertTrue(online.getListView().getAdapter() instanceof CustomAdapter);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signInThatFailsOnTheListScreenEndsTheListEmpty() throws Exception {
		// The password is changed after the first sign-in, so the list screen's own sign-in fails.
		// The list still ends with an adapter, an empty one, and the progress dialog is closed.
		Driver.signIn(Driver.EMAIL, Driver.PASSWORD);
		google.addAccount(Driver.EMAIL, "changed-secret", docs);
		Driver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayListActivityOnline online = Start.next(PlayListActivityOnline.class);
		waitFor("the list", () -> online.getListView().getAdapter() != null);
		assertEquals(0, online.getListView().getAdapter().getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backWhileTheListLoadsDoesNotWaitForIt() throws Exception {
		Driver.signIn(Driver.EMAIL, Driver.PASSWORD);
		// The listing stalls after 100 bytes. The thread lets it go after 5 seconds in case back
		// waits for it; back must finish within 4 seconds, so it cannot be waiting for the loader.
		// The final wait keeps the loader from outliving the test.
		google.holdAfter(100);
		new Thread(() -> {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			google.go(true);
		}).start();
		long start = System.currentTimeMillis();
		Driver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayListActivityOnline online = Start.next(PlayListActivityOnline.class);
		online.findViewById(R.id.Button_Back).performClick();
		assertTrue(online.isFinishing());
		assertTrue(System.currentTimeMillis() - start < 4000);
		google.go(true);
		waitFor("the list loader", () -> online.getListView().getAdapter() != null);
	}

	@Test
	public void listingKeepsThePlaylistFilesDocumentIds() throws Exception {
		// road_gdoc.xml becomes the fifth document. The engine puts it in playListFiles under its
		// name with its document id. Ids follow listing order, so alpha is file:0, beta file:1 and
		// this file file:4.
		song(docs, "road_gdoc.xml", 10);
		GoogleDocEngine engine = new GoogleDocEngine(Driver.EMAIL, Driver.PASSWORD);
		engine.retriveGDocFilesList(new URL(FEED), "", "", null, new Handler(Looper.getMainLooper()));
		assertEquals(Map.of("road_gdoc.xml", "file:4"), engine.playListFiles);
		assertEquals("file:1", engine.gDocList.get(1).getDococumentId());
	}

	private static boolean playing(PlayListActivityOnline online) {
		// True only once the stream has a player and ShadowMediaPlayer reports it started; false
		// while a chunk is loading or paused.
		MediaPlayer mp = online.iStreamObj.mp;
		return mp != null && shadowOf(mp).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private static String title(PlayListActivityOnline online) {
		return ((TextView) online.findViewById(R.id.TextView_Title)).getText().toString();
	}

	/** Taps a row and waits until its whole file has streamed and its first chunk plays. */
	private void stream(PlayListActivityOnline online, int row, String name) throws Exception {
		online.getListView().performItemClick(null, row, row);
		// The title is set at once by the tap, before any bytes arrive; the message shows the
		// title when the check fails.
		assertTrue(title(online), title(online).startsWith("Now Playing : " + name));
		streamed(online, name);
	}

	/** Waits, with the main thread kept busy, until the file has streamed, then until it plays. */
	private void streamed(PlayListActivityOnline online, String name) throws Exception {
		// The main looper is not run while waiting for the file, so the file must be written off
		// the main thread. The wait for playback then runs the looper, which starts the first
		// chunk.
		byte[] bytes = read(new File(docs, name));
		waitFor("the stream of " + name, () -> Arrays.equals(bytes, read(sdCard("temp_whole.mp3"))), false);
		waitFor(name + " playing", () -> playing(online));
	}

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			// A file that does not exist yet gives null, which Arrays.equals treats as unequal to
			// the expected bytes, so waits keep polling.
			return null;
		}
	}

	@Test
	public void tappedRowStreamsInChunksThenTheNextSongFollows() throws Exception {
		PlayListActivityOnline online = openList();
		stream(online, 0, "alpha song.mp3");
		// A chunk is cut at 800 kB, then every 400 kB: 2.5 MB gives six, which together are the file.
		long first = sdCard("temp_chunk_0.mp3").length();
		// The first chunk is at least 800,000 bytes and under 1,000,000. Cuts at 800k, 1.2M, 1.6M,
		// 2.0M and 2.4M give chunks 0 to 5, and no temp_chunk_6 exists.
		assertTrue("first chunk " + first, first >= 800_000 && first < 1_000_000);
		assertFalse(sdCard("temp_chunk_6.mp3").exists());
		byte[] alpha = read(new File(docs, "alpha song.mp3"));
		waitFor("the chunks", () -> {
			ByteArrayOutputStream chunks = new ByteArrayOutputStream();
			for (int chunk = 0; chunk < 6; chunk++) {
				chunks.writeBytes(read(sdCard("temp_chunk_" + chunk + ".mp3")));
			}
			return Arrays.equals(alpha, chunks.toByteArray());
		}, false);

		// Each second of looper time ends one chunk and starts the next: five steps play chunks 1
		// to 5, and the sixth ends the song and starts beta.mp3.
		for (int chunk = 1; chunk < 6; chunk++) {
			shadowOf(online.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertTrue("chunk " + chunk + " plays", playing(online));
			assertTrue(title(online).startsWith("Now Playing : alpha song.mp3"));
		}
		shadowOf(online.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(title(online).startsWith("Now Playing : beta.mp3"));
		streamed(online, "beta.mp3");

		// the row that played before the next song followed streams again when tapped
		stream(online, 0, "alpha song.mp3");
	}

	@Test
	public void slowStreamKeepsItsSongUntilTheNextChunkArrives() throws Exception {
		PlayListActivityOnline online = openList();
		// Transfer stops at 1,300,000 bytes. That completes chunk 0 (to 800k) and chunk 1 (to
		// 1.2M), while chunk 2 needs 1.6M. After their two seconds, five seconds of looper time
		// must still leave the title on alpha.
		google.holdAfter(1_300_000);
		online.getListView().performItemClick(null, 0, 0);
		waitFor("part of the stream", () -> sdCard("temp_whole.mp3").length() == 1_300_000, false);
		// chunks 0 and 1 play, while chunk 2 is still on its way
		waitFor("alpha song.mp3 playing", () -> playing(online));
		shadowOf(online.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(title(online).startsWith("Now Playing : alpha song.mp3"));

		google.go(true);
		// chunk 2 plays whole, then chunks 3 to 5, and the next song follows
		streamed(online, "alpha song.mp3");
		// Once streamed has seen chunk 2 start, chunks 2 to 4 fill three seconds, with chunk 5
		// still playing. One more second ends the song.
		shadowOf(online.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(title(online).startsWith("Now Playing : alpha song.mp3"));
		shadowOf(online.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(title(online).startsWith("Now Playing : beta.mp3"));
	}

	@Test
	public void chunkThatFailsToLoadIsSkipped() throws Exception {
		AtomicInteger sources = new AtomicInteger();
		// Sources are counted across every player the test makes. In this test only alpha plays,
		// so the third source is chunk 2, and it gets no media info and fails to load.
		ShadowMediaPlayer.setMediaInfoProvider(source -> sources.incrementAndGet() == 3 ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
		PlayListActivityOnline online = openList();
		stream(online, 0, "alpha song.mp3");
		// chunks 0 and 1 play, chunk 2 fails and chunk 3 follows
		shadowOf(online.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(playing(online));
	}

	@Test
	public void songShorterThanTheFirstChunkPlaysWhenTapped() throws Exception {
		// 30,000 bytes is under the first 800k cut. Sorted after gamma.mp3, with the text file not
		// listed, x.mp3 is row 3.
		song(docs, "x.mp3", 30_000);
		stream(openList(), 3, "x.mp3");
	}

	@Test
	public void pauseButtonPausesAndResumes() throws Exception {
		PlayListActivityOnline online = openList();
		stream(online, 1, "beta.mp3");
		// The same button pauses and resumes, and its background switches between the play and
		// pause drawables to match.
		online.findViewById(R.id.Button_Online_Pause).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(online.iStreamObj.mp).getState());
		assertEquals(R.drawable.control_play_2,
				shadowOf(online.findViewById(R.id.Button_Online_Pause).getBackground()).getCreatedFromResId());
		online.findViewById(R.id.Button_Online_Pause).performClick();
		assertTrue(playing(online));
		assertEquals(R.drawable.control_pause_2,
				shadowOf(online.findViewById(R.id.Button_Online_Pause).getBackground()).getCreatedFromResId());

		// a paused player is let go on leaving
		online.findViewById(R.id.Button_Online_Pause).performClick();
		MediaPlayer paused = online.iStreamObj.mp;
		online.findViewById(R.id.Button_Back).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
	}

	private static void download(PlayListActivityOnline online, int row, int menuItem) {
		// Runs queued work so the list has child views to long-press. The menu's first item is the
		// row's title and the second is Download All Files; menuItem picks one of them.
		Driver.idle();
		online.getListView().getChildAt(row).performLongClick();
		ListView menu = Driver.dialog().getListView();
		assertEquals(titles(online.getListView())[row], menu.getAdapter().getItem(0).toString());
		assertEquals("Download All Files", menu.getAdapter().getItem(1).toString());
		menu.performItemClick(null, menuItem, menuItem);
	}

	@Test
	public void longPressDownloadsTheRowOrAllFiles() throws Exception {
		PlayListActivityOnline online = openList();
		// Item 0 downloads only the pressed row, so beta.mp3 arrives and alpha does not.
		download(online, 1, 0);
		byte[] beta = read(new File(docs, "beta.mp3"));
		waitFor("beta.mp3 on the SD card", () -> Arrays.equals(beta, read(sdCard("beta.mp3"))));
		assertFalse(sdCard("alpha song.mp3").exists());

		download(online, 0, 1);
		// Item 1 downloads every listed title, each compared byte for byte with its source.
		for (String name : titles(online.getListView())) {
			byte[] bytes = read(new File(docs, name));
			waitFor(name + " on the SD card", () -> Arrays.equals(bytes, read(sdCard(name))));
		}

		// a download that breaks off leaves no part of the file
		google.holdAfter(1_000_000);
		download(online, 1, 0);
		waitFor("part of beta.mp3", () -> sdCard("beta.mp3").length() == 1_000_000);
		google.go(false);
		waitFor("the part removed", () -> !sdCard("beta.mp3").exists());
	}

	@Test
	public void backStopsTheStreamAndRemovesTempFiles() throws Exception {
		PlayListActivityOnline online = openList();
		// The name contains temp, but the file is not the stream's, so back must leave it. The
		// final assert lists every file whose name has temp or tmp in it.
		song(sdCard(""), "my temp notes.txt", 10);
		stream(online, 2, "gamma.mp3");
		online.findViewById(R.id.Button_Back).performClick();
		assertTrue(online.isFinishing());
		assertEquals(null, online.iStreamObj.mp);
		assertEquals(Arrays.asList("my temp notes.txt"),
				Arrays.asList(sdCard("").list((dir, name) -> name.contains("temp") || name.contains("tmp"))));
	}

	@Test
	public void backWithTheSdCardGoneStillCloses() throws Exception {
		PlayListActivityOnline online = openList();
		// Every file on the card is deleted before back, so the cleanup of temp files finds none,
		// yet the screen must still finish.
		Driver.removeSdCard();
		online.findViewById(R.id.Button_Back).performClick();
		assertTrue(online.isFinishing());
	}

	@Test
	public void printDocumentsPrintsEachEntrysIdAndTitle() throws Exception {
		GoogleDocEngine engine = new GoogleDocEngine(Driver.EMAIL, Driver.PASSWORD);
		DocumentListFeed feed = engine.docService.getFeed(new URL(FEED), DocumentListFeed.class);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped to capture printDocuments and restored in finally, even when
		// printing throws. Each entry prints as its id, a slash and its title, in listing order.
		System.setOut(new PrintStream(out, true));
		try {
			engine.printDocuments(feed);
		} finally {
			System.setOut(console);
		}
		assertEquals(" -- Document(file:0/alpha song.mp3)\n -- Document(file:1/beta.mp3)\n"
				+ " -- Document(file:2/gamma.mp3)\n -- Document(file:3/notes.txt)\n", out.toString());
	}
}
