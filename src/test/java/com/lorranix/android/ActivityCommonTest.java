/*
 * Robolectric tests of the shared screen behaviour in ActivityCommon. Each test runs on a
 * ListingNumberSearch built fresh after TestApp.reset and TestApp.provider. The tests check which
 * error and yes/no dialog buttons finish the screen or open type 9 results, that the back key
 * dismisses a loading dialog, the landscape flag, and which extras sendIntent puts.
 */
package com.lorranix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.ListingNumberSearch;
import com.lorranix.android.search.SearchRunnable;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityCommonTest {

	private ActivityCommon screen;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		TestApp.provider();
		screen = Robolectric.buildActivity(ListingNumberSearch.class).setup().get();
	}

	private void press(int button) {
		// This always acts on the newest alert dialog, so each press targets the dialog shown just
		// before.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestApp.idle();
	}

	private void assertOpenedType9Results() {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchResults.class.getName(), next.getComponent().getClassName());
		// The default of 0 makes a missing extra fail here instead of passing.
		assertEquals(9, next.getIntExtra("searchtype", 0));
	}

	@Test
	public void errorDialogOkFinishesOnlyWithGoBackAnd01006NeedsAMessage() {
		screen.doAlertDialog("Oops", false);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(screen.isFinishing());

		// The status code has blanks around it, and the later asserts expect it still to count as
		// 01006.
		DataProvider.checkServerResponse(new StringBuilder("<r><errorMessage>None</errorMessage><statusCode> 01006 </statusCode></r>"));
		// With a null message, OK only finishes even though a 01006 status is recorded.
		screen.doAlertDialog("Title", null, true);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// With a message given, the same status makes OK open the type 9 results.
		screen.doAlertDialog("None", true);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertOpenedType9Results();
	}

	@Test
	public void yesOpensType9ResultsAndNoOnlyFinishes() {
		screen.doAlertDialogSplMsg("Show similar listings?", true);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen.doAlertDialogSplMsg("Show similar listings?", true);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertOpenedType9Results();
	}

	@Test
	public void theBackKeyCancelsTheLoadingDialog() throws Exception {
		// The latch keeps doSearch blocked on its worker thread, so the loading dialog stays up
		// while the key is sent.
		final CountDownLatch release = new CountDownLatch(1);
		new SearchRunnable(screen) {
			protected void doSearch() {
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}

			protected void doneLoading() {
			}
		}.go();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Only ACTION_DOWN is dispatched, and the test expects that alone to dismiss the dialog.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(splash.isShowing());
		// Releasing the latch lets the worker thread finish instead of waiting on after the test.
		release.countDown();
	}

	@Test
	public void onlyLandscapeSetsTheLandscapeFlag() {
		// Copying the current configuration means only the orientation changes between the two
		// calls.
		Configuration config = new Configuration(screen.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		screen.onConfigurationChanged(config);
		assertTrue(ActivityCommon._landscapeMode);
		// UNDEFINED rather than portrait shows that any orientation other than landscape clears
		// the flag.
		config.orientation = Configuration.ORIENTATION_UNDEFINED;
		screen.onConfigurationChanged(config);
		assertFalse(ActivityCommon._landscapeMode);
	}

	@Test
	public void sendIntentPutsEachStringKeyedPairOfAKnownType() {
		screen.sendIntent(SearchResults.class.getName(), "i", 9, "s", "x", "b", true, "f", 1.5f,
				"a", new String[] { "y" }, 7, "skipped", "n", null, "l", 3L);
		Intent next = shadowOf(screen).getNextStartedActivity();

		assertEquals(9, next.getIntExtra("i", 0));
		assertEquals("x", next.getStringExtra("s"));
		assertTrue(next.getBooleanExtra("b", false));
		assertEquals(1.5f, next.getFloatExtra("f", 0), 0);
		assertArrayEquals(new String[] { "y" }, next.getStringArrayExtra("a"));
		// Five extras result: i, s, b, f and a. The pair keyed by 7, the null value for n and the
		// long for l add none.
		assertEquals(5, next.getExtras().size());
	}
}
