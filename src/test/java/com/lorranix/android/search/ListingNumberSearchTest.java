/*
 * Checks the ListingNumberSearch form. When the SearchProvider already exists, an empty field
 * shows a required-field message, and a filled one replaces the search criteria with the trimmed
 * listing number before it starts SearchResults with searchtype 6 and finishes. When no
 * SearchProvider exists after reset, the screen relaunches LoginShim and finishes without setting
 * up its own views.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lorranix.android.LoginShim;
import com.lorranix.android.TestApp;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.SearchResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListingNumberSearchTest {

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
	}

	@Test
	public void searchesByListingNumberAlone() throws Exception {
		// The provider must exist before the form is built; without it the form takes the relaunch
		// path of the second test.
		SearchProvider provider = TestApp.provider();
		ListingNumberSearch form = Robolectric.buildActivity(ListingNumberSearch.class).setup().get();

		form.findViewById(R.id.listingSearchGo).performClick();
		assertEquals(form.getString(R.string.listing_number_req),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The required-field message stops the search before any screen is started.
		assertNull(shadowOf(form).getNextStartedActivity());

		// Setting a country first shows that a listing number search clears the other criteria.
		provider.setAdvancedSearchParams("country", "US");
		((EditText) form.findViewById(R.id.listingNumberField)).setText(" L1003 ");
		form.findViewById(R.id.listingSearchGo).performClick();

		assertNull(provider.getAdvancedSearchParams("country"));
		// The typed value " L1003 " is stored trimmed to L1003.
		assertEquals("L1003", provider.getAdvancedSearchParams("listingNumber"));
		Intent results = shadowOf(form).getNextStartedActivity();
		assertEquals(SearchResults.class.getName(), results.getComponent().getClassName());
		assertEquals(6, results.getIntExtra("searchtype", 0));
		assertTrue(form.isFinishing());
	}

	@Test
	public void aScreenStartedWithoutTheAppStateRelaunchesTheApp() throws Exception {
		// Nothing creates a provider in this test, so the form starts without app state.
		ListingNumberSearch form = Robolectric.buildActivity(ListingNumberSearch.class).setup().get();

		assertEquals(LoginShim.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertTrue(form.isFinishing());
		// The form never set its layout, so its search button cannot be found.
		assertNull(form.findViewById(R.id.listingSearchGo));
	}
}
