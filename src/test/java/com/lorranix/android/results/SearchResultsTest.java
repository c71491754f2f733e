/*
 * Checks the SearchResults screen, which is started with a searchtype extra and lists its results
 * in resultsList. Each test sets its criteria on the SearchProvider that TestApp.provider creates,
 * and TestApp.launch waits until loading ends before the rows are read.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.lorranix.android.TestApp;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

	private SearchProvider provider;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		provider = TestApp.provider();
	}

	/**
	 * Results are chosen only by this extra and by the criteria already set on the provider.
	 */
	private static Intent search(int searchtype) {
		return new Intent().putExtra("searchtype", searchtype);
	}

	@Test
	public void listsTheListingsOfTheCurrentCriteria() throws Exception {
		// The criteria must be set before launch, because the screen loads its results while
		// starting.
		provider.setAdvancedSearchParams("country", "US");
		provider.setAdvancedSearchParams("state", "California");
		provider.setAdvancedSearchParams("city", "San Francisco");
		ListView list = TestApp.launch(SearchResults.class, search(1)).findViewById(R.id.resultsList);

		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("L1001 - 12 Market St, San Francisco"));
		assertTrue(list.getItemAtPosition(1).toString().startsWith("L1002 - 480 Pine St"));
	}

	@Test
	public void anUnknownListingNumberShowsTheServerMessageThenTheSearchtype9Results() throws Exception {
		// An unknown listing number makes the server return an error, which the screen shows as a
		// dialog instead of a list.
		provider.setListingNumber("L9999");
		SearchResults results = TestApp.launch(SearchResults.class, search(6));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No listing matches listing number L9999.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Running the looper lets the click's follow-up work run before the finishing state is
		// checked.
		TestApp.idle();
		assertTrue(results.isFinishing());
		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(9, next.getIntExtra("searchtype", 0));
		ListView list = TestApp.launch(SearchResults.class, next).findViewById(R.id.resultsList);
		// The searchtype 9 screen, started from the intent that the dialog produced, lists six
		// listings.
		assertEquals(6, list.getCount());
	}
}
