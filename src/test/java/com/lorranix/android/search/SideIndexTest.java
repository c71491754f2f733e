/*
 * Checks SideIndex, the screen that lists one refine option's values beside an index of first
 * letters. setUp seeds a full search of US, Texas and Austin in both the provider and the static
 * AdvancedSearch selections, with non-null refine settings, so each test can see what a tap keeps
 * and what it resets. open builds a RefineOption from XML with Simple XML and passes it in the
 * REFINEOPT extra, and tap clicks a value and returns the intent that the screen started. The
 * tests cover the letter index and the reset rules for a country, a state and a city.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.TestApp;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.xml.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class SideIndexTest {

	private SearchProvider provider;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		provider = TestApp.provider();
		provider.setAdvancedSearchParams("country", "US");
		provider.setAdvancedSearchParams("state", "Texas");
		provider.setAdvancedSearchParams("city", "Austin");
		AdvancedSearch.selCountry = "United States";
		AdvancedSearch.selCountryKey = "US";
		AdvancedSearch.selState = "Texas";
		AdvancedSearch.selCity = "Austin";
		AdvancedSearch.inputZip = "78701";
		AdvancedSearch.advSettings = new Response();
	}

	private static SideIndex open(String type, String name, String... values) throws Exception {
		// The first option has an empty key and the label Select, and each value's key is the
		// value in upper case, so Australia gets the key AUSTRALIA that the tests then expect.
		StringBuilder xml = new StringBuilder("<refineOption type='" + type + "' name='" + name + "'>");
		xml.append("<option key=''>Select</option>");
		for (String value : values)
			xml.append("<option key='").append(value.toUpperCase()).append("'>").append(value).append("</option>");
		RefineOption option = new Persister().read(RefineOption.class, xml.append("</refineOption>").toString());
		return Robolectric.buildActivity(SideIndex.class, new Intent().putExtra("REFINEOPT", option)).setup().get();
	}

	private static Intent tap(SideIndex index, String value) {
		ListView list = index.findViewById(R.id.ListView01);
		int position = AdvancedSearchTest.rows(index, R.id.ListView01).indexOf(value);
		list.performItemClick(null, position, position);
		return shadowOf(index).getNextStartedActivity();
	}

	@Test
	public void theIndexHasALetterForEachRunOfFirstLetters() throws Exception {
		SideIndex index = open("CITY", "city", "Adelaide", "Albany", "Brisbane", "Alice Springs");
		// The test gives the window focus by hand before it reads the letters.
		index.onWindowFocusChanged(true);

		LinearLayout letters = index.findViewById(R.id.sideIndex);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < letters.getChildCount(); i++)
			shown.append(((TextView) letters.getChildAt(i)).getText());
		// Adelaide, Albany, Brisbane and Alice Springs give A, B and A again: a new letter for
		// each run of values that share a first letter, not one per distinct letter.
		assertEquals("ABA", shown.toString());
	}

	@Test
	public void anotherCountryResetsTheCriteriaAndTheSameOneKeepsThem() throws Exception {
		// The same country as the seeded selection keeps the city and the refine settings.
		tap(open("COUNTRY", "country", "United States"), "United States");
		assertEquals("Austin", provider.getAdvancedSearchParams("city"));
		assertNotNull(AdvancedSearch.advSettings);

		// A different country stores its key, clears the state and city, empties the zip, drops
		// the refine settings, and returns with the action AdvancedSearch.
		Intent back = tap(open("COUNTRY", "country", "Australia"), "Australia");
		assertEquals("AUSTRALIA", provider.getAdvancedSearchParams("country"));
		assertNull(provider.getAdvancedSearchParams("state"));
		assertEquals("Select", AdvancedSearch.selState);
		assertEquals("Select", AdvancedSearch.selCity);
		assertEquals("", AdvancedSearch.inputZip);
		assertNull(AdvancedSearch.advSettings);
		assertEquals("AdvancedSearch", back.getAction());
	}

	@Test
	public void aStateKeepsTheCountryAndAfterGpsClearsOnlyTheTypedLocation() throws Exception {
		// GPS flag and typed address are set so that the state tap can be seen clearing both.
		AdvancedSearch.isLastCallGPS = true;
		AdvancedSearch.inputAddr = "5 Congress Ave";
		tap(open("STATE", "state", "California"), "California");

		assertEquals("US", provider.getAdvancedSearchParams("country"));
		assertEquals("CALIFORNIA", provider.getAdvancedSearchParams("state"));
		assertNull(provider.getAdvancedSearchParams("city"));
		assertEquals("Select", AdvancedSearch.selCity);
		// Joining the two fields checks that both zip and address are empty.
		assertEquals("", AdvancedSearch.inputZip + AdvancedSearch.inputAddr);
		assertFalse(AdvancedSearch.isLastCallGPS);
		assertNull(AdvancedSearch.advSettings);
	}

	@Test
	public void aCityKeepsCountryAndStateAndReloadsTheSettingsOnlyForUs() throws Exception {
		// With a non-US country key, choosing a city keeps the refine settings; the state keeps
		// the Texas from setUp.
		AdvancedSearch.selCountryKey = "AU";
		tap(open("CITY", "city", "Houston"), "Houston");
		assertEquals("HOUSTON", provider.getAdvancedSearchParams("city"));
		assertEquals("Texas", provider.getAdvancedSearchParams("state"));
		assertNotNull(AdvancedSearch.advSettings);

		AdvancedSearch.selCountryKey = "US";
		// With the US key the refine settings are dropped, and the return intent carries the
		// loading message used to load them again.
		Intent back = tap(open("CITY", "city", "Dallas"), "Dallas");
		assertEquals("US", provider.getAdvancedSearchParams("country"));
		assertNull(AdvancedSearch.advSettings);
		assertEquals(back.getStringExtra("loadingString"), RuntimeEnvironment.getApplication().getString(R.string.load_refine_settings));
	}
}
