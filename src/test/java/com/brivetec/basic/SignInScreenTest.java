/*
 * Tests the first screens: the splash, the sign-in screen GDataMainActivity with its remembered
 * login, the mode dialog, the purchase prompt after repeated sign-ins, and AboutUs. GoogleServers
 * holds two accounts with different passwords, so one email with the other's password must be
 * refused. A sign-in runs on the activity's thread t, so tests join it and idle the main looper
 * before looking at dialogs, toasts or started intents. Started activities are read from the
 * application's queue of started intents rather than run.
 */
package com.brivetec.basic;

import static com.brivetec.basic.Driver.EMAIL;
import static com.brivetec.basic.Driver.PASSWORD;
import static com.brivetec.basic.Driver.dialog;
import static com.brivetec.basic.Driver.signIn;
import static com.brivetec.basic.Driver.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GoogleServers;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {

	@Rule
	public TemporaryFolder folders = new TemporaryFolder();
	private GoogleServers google;

	@Before
	public void startGoogle() throws Exception {
		google = Driver.google(folders.newFolder());
		// The second account's password differs from the first's, so signing in with it and the
		// first password must fail.
		google.addAccount("bob@mail.example", "bob-secret", folders.newFolder());
	}

	@After
	public void stopGoogle() {
		google.stop();
	}

	@Test
	public void splashOpensSignInScreen() throws Exception {
		GDataMainActivity main = (GDataMainActivity) Start.launch();
		assertTrue(main.findViewById(R.id.Button_Login).isShown());

		// a rotated splash opens the sign-in screen once, and one closed by back opens nothing
		Robolectric.buildActivity(SnapSplashScreenActivity.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
		assertEquals(GDataMainActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(null, started());
		Robolectric.buildActivity(SnapSplashScreenActivity.class).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
		assertEquals(null, started());
	}

	@Test
	public void signInShowsConnectedAndModesOrSaysWhatIsWrong() throws Exception {
		GDataMainActivity main = Driver.typed(EMAIL, PASSWORD);
		main.findViewById(R.id.Button_Login).performClick();
		// the sign-in runs off the UI thread, whose queue then shows its result
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
		main.t.join();
		Driver.idle();
		assertEquals(R.drawable.connected_new,
				shadowOf(main.findViewById(R.id.TextView_HeaderLOGO).getBackground()).getCreatedFromResId());
		assertTrue(dialog().isShowing());
		assertEquals("G-Stream Lite Mode", shadowOf(dialog()).getTitle());

		signIn("bob@mail.example", PASSWORD);
		assertEquals("Invalid Username or Password", ShadowToast.getTextOfLatestToast());
		// An empty password gives a different toast from the wrong-password one above.
		signIn(EMAIL, "");
		assertEquals("Please Enter valid Username or Password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rememberedSignInIsFilledInAtNextStart() throws Exception {
		GDataMainActivity main = Driver.typed(EMAIL, PASSWORD);
		// The choice is saved on the toggle's click, before any sign-in. The next launch fills
		// both fields and ticks the toggle.
		main.findViewById(R.id.ToggleButton_SaveLogin).performClick();

		main = (GDataMainActivity) Start.launch();
		assertEquals(EMAIL, ((EditText) main.findViewById(R.id.EditText01)).getText().toString());
		assertEquals(PASSWORD, ((EditText) main.findViewById(R.id.EditText02)).getText().toString());
		assertTrue(((ToggleButton) main.findViewById(R.id.ToggleButton_SaveLogin)).isChecked());

		// Unticked and signed in, the next launch shows empty fields and an unticked toggle.
		main.findViewById(R.id.ToggleButton_SaveLogin).performClick();
		Driver.login(main);
		main = (GDataMainActivity) Start.launch();
		assertEquals("", ((EditText) main.findViewById(R.id.EditText01)).getText().toString());
		assertFalse(((ToggleButton) main.findViewById(R.id.ToggleButton_SaveLogin)).isChecked());
	}

	@Test
	public void modeDialogOpensOnlineOrOfflineOrCloses() throws Exception {
		signIn(EMAIL, PASSWORD);
		// Positive opens the online screen and passes the typed email and password as extras.
		// Neutral opens the offline screen, and negative closes the dialog and starts nothing.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent online = started();
		assertEquals(PlayListActivityOnline.class.getName(), online.getComponent().getClassName());
		assertEquals(EMAIL, online.getStringExtra("username"));
		assertEquals(PASSWORD, online.getStringExtra("password"));

		signIn(EMAIL, PASSWORD);
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(PlayListActivity.class.getName(), started().getComponent().getClassName());

		signIn(EMAIL, PASSWORD);
		AlertDialog modes = dialog();
		modes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Driver.idle();
		assertFalse(modes.isShowing());
		assertEquals(null, started());
	}

	@Test
	public void sixthSignInAsksForPurchase() throws Exception {
		GDataMainActivity main = Driver.typed(EMAIL, PASSWORD);
		// The count carries across sign-ins: five show the mode dialog, each closed with negative,
		// and the sixth shows the purchase dialog.
		for (int i = 1; i <= 5; i++) {
			Driver.login(main);
			assertEquals("G-Stream Lite Mode", shadowOf(dialog()).getTitle());
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		Driver.login(main);
		AlertDialog purchase = dialog();
		assertEquals("Purchase G-Stream", shadowOf(purchase).getTitle());
		// Positive opens the store page as a view intent; neutral goes on to the mode dialog.
		purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent market = started();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.brivetec.pro", market.getDataString());

		purchase.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("G-Stream Lite Mode", shadowOf(dialog()).getTitle());
	}

	@Test
	public void exitFinishesAndAboutOpensAboutUs() throws Exception {
		GDataMainActivity main = (GDataMainActivity) Start.launch();
		main.findViewById(R.id.Button_About).performClick();
		assertEquals(AboutUs.class.getName(), started().getComponent().getClassName());
		// Exit finishes the sign-in screen; About, above, only queues the AboutUs start.
		main.findViewById(R.id.Button_Exit).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutImagesOpenTheirLinks() throws Exception {
		Start.launch().findViewById(R.id.Button_About).performClick();
		AboutUs about = Start.next(AboutUs.class);
		String[] links = { "http://www.studio-one.example/", "http://www.studio-two.example/",
				"market://details?id=com.brivetec.pro" };
		int[] images = { R.id.ewave_img, R.id.izoolu_img, R.id.paidapp_img };
		// Images and expected targets are paired by index; each click queues a view intent for its
		// target.
		for (int i = 0; i < images.length; i++) {
			about.findViewById(images[i]).performClick();
			Intent view = started();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(links[i], view.getDataString());
		}
		CharSequence text = ((TextView) about.findViewById(R.id.aboutText5)).getText();
		// The fifth text's first link is a mailto of the support address string.
		URLSpan[] mail = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
		assertEquals("mailto:" + about.getString(R.string.email_support), mail[0].getURL());
	}
}
