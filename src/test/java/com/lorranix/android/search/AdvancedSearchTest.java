/*
 * Follows the app from LoginShim to the AdvancedSearch home screen and then through its refine
 * options. Tapping a row of refineOptions starts an index screen with the row's values in
 * ListView01, and tapping a value starts the home screen again with that value chosen. pick does
 * this round trip through TestApp.follow, and rows reads a list's items as text for comparison.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.lorranix.android.LoginShim;
import com.lorranix.android.TestApp;
import com.lorranix.android.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest {

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
	}

	/**
	 * Collects each adapter item's toString in order; SideIndexTest reuses it.
	 */
	static List<String> rows(Activity screen, int list) {
		ListView view = screen.findViewById(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++)
			rows.add(view.getItemAtPosition(i).toString());
		return rows;
	}

	/** Opens the side index of the option in the row, taps the value and returns to the search home. */
	private static Activity pick(Activity home, int row, String value) throws Exception {
		((ListView) home.findViewById(R.id.refineOptions)).performItemClick(null, row, row);
		Activity index = TestApp.follow(home);
		int position = rows(index, R.id.ListView01).indexOf(value);
		((ListView) index.findViewById(R.id.ListView01)).performItemClick(null, position, position);
		return TestApp.follow(index);
	}

	/**
	 * Scans every dialog shown so far, so this returns the message of the last loading dialog even
	 * after it has closed, or null if none was shown.
	 */
	private static String lastLoadingMessage() {
		String message = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				message = String.valueOf(shadowOf((ProgressDialog) d).getMessage());
		return message;
	}

	@Test
	public void pickingCountryStateAndCityReturnsEachTimeWithTheChoice() throws Exception {
		Activity home = TestApp.follow(TestApp.launch(LoginShim.class, null));
		// At first only the country row shows; each pick adds the row for the next level.
		assertEquals(Arrays.asList("country: Select"), rows(home, R.id.refineOptions));

		((ListView) home.findViewById(R.id.refineOptions)).performItemClick(null, 0, 0);
		Activity index = TestApp.follow(home);
		assertEquals(Arrays.asList("United States", "Australia"), rows(index, R.id.ListView01));

		home = pick(home, 0, "United States");
		assertEquals(Arrays.asList("country: United States", "state: Select"), rows(home, R.id.refineOptions));
		home = pick(home, 1, "California");
		// Choosing a state shows a loading dialog for the cities before the city row appears.
		assertEquals(home.getString(R.string.loading_cities), lastLoadingMessage());
		assertEquals(Arrays.asList("country: United States", "state: California", "city: Select"),
				rows(home, R.id.refineOptions));
		home = pick(home, 2, "San Francisco");
		assertEquals("city: San Francisco", rows(home, R.id.refineOptions).get(2));

		// The search button starts the results, two listings for San Francisco, and the
		// listing-number button starts ListingNumberSearch, which is only checked and not
		// launched.
		home.findViewById(R.id.searchGo).performClick();
		assertEquals(2, rows(TestApp.follow(home), R.id.resultsList).size());
		home.findViewById(R.id.listingNumberSearch).performClick();
		assertEquals(ListingNumberSearch.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
