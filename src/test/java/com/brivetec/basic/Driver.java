package com.brivetec.basic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GoogleServers;

/** Drives the app as a user does, from the launcher, against the Google stand-in. */
class Driver {

	static final String EMAIL = "ann@mail.example", PASSWORD = "ann-secret";

	/** Starts the stand-in with Ann's account, whose documents are the files of her folder. */
	static GoogleServers google(File annsFolder) throws Exception {
		GoogleServers google = new GoogleServers();
		google.addAccount(EMAIL, PASSWORD, annsFolder);
		return google;
	}

	/** Launches the app and types these words on the sign-in screen. */
	static GDataMainActivity typed(String email, String password) throws Exception {
		GDataMainActivity main = (GDataMainActivity) Start.launch();
		((EditText) main.findViewById(R.id.EditText01)).setText(email);
		((EditText) main.findViewById(R.id.EditText02)).setText(password);
		return main;
	}

	/** Launches the app and signs in with these words typed. */
	static GDataMainActivity signIn(String email, String password) throws Exception {
		GDataMainActivity main = typed(email, password);
		login(main);
		return main;
	}

	/** Taps Login and waits for the sign-in, which runs on its own thread. */
	static void login(GDataMainActivity main) throws InterruptedException {
		main.findViewById(R.id.Button_Login).performClick();
		main.t.join();
		idle();
	}

	/** Signs Ann in and picks a mode button of the mode dialog; returns the screen it opens. */
	static <T extends Activity> T open(int modeButton, Class<T> screen) throws Exception {
		signIn(EMAIL, PASSWORD);
		dialog().getButton(modeButton).performClick();
		return Start.next(screen);
	}

	static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static Intent started() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, as the device does while the user waits. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		waitFor(what, done, true);
	}

	/** Waits until done holds; without runMainLooper the main thread stays busy meanwhile. */
	static void waitFor(String what, BooleanSupplier done, boolean runMainLooper) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (runMainLooper) {
				idle();
			}
			Thread.sleep(10);
		}
	}

	/** Takes the SD card away, as when it is unmounted. */
	static void removeSdCard() throws Exception {
		try (Stream<Path> files = Files.walk(sdCard("").toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	static File sdCard(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** Writes a file of this many random bytes, standing for a song. */
	static File song(File folder, String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(name.hashCode()).nextBytes(bytes);
		folder.mkdirs();
		return Files.write(new File(folder, name).toPath(), bytes).toFile();
	}
}
