package com.lorranix.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorranix.android.TestApp;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerCacheTest {

	@Test
	public void sessionSegmentsAreLeftOutOfCacheKeysAndCachedUrls() {
		assertEquals("http://h/a;?q=1", ServerCache.getNoSessionURL("http://h/a;jsessionid=X?q=1"));
		assertEquals("http://h/a?q=1", ServerCache.getNoSessionURL("http://h/a?q=1"));

		assertTrue(ServerCache.cacheServerURL("search", "http://h/a;jsessionid=X?q=1"));
		assertEquals("http://h/a;<SESSIONID>?q=1", ServerCache.getCachedURL("search"));
		assertFalse(ServerCache.cacheServerURL("search", null));
	}

	private static String firstCountry(SearchProvider provider) {
		return provider.getAdvancedSearchSettings().getRefineOptions().get(0).getValue(1);
	}

	@Test
	public void refineSettingsAreCachedForADayAndServedOnlyWhenLongEnoughAndUnexpired() throws Exception {
		TestApp.reset();
		SearchProvider provider = TestApp.provider();
		final URL url = new URL(ProjectUtil.encode(TestApp.baseUrl + "RefineSettings.action?&schemaVersion=1"));
		final DBhelper db = DBhelper.getDefaultInstance();

		assertEquals("United States", firstCountry(provider));
		TestApp.await(() -> ServerCache.getCachedResponse(url) != null);
		Cursor expiry = db.getReadableDatabase().rawQuery("SELECT expiry FROM xml_cache", null);
		expiry.moveToFirst();
		assertEquals(ServerCache.ONE_DAY, expiry.getLong(0) - System.currentTimeMillis(), 60000);
		expiry.close();

		StringBuilder cached = new StringBuilder("<response><refineOption type=\"COUNTRY\" name=\"country\">"
				+ "<option key=\"\">Select</option><option key=\"NZ\">New Zealand</option></refineOption></response>");
		db.insertXMLResponse(url.toString(), cached, System.currentTimeMillis() + 60000);
		assertEquals("New Zealand", firstCountry(provider));

		db.insertXMLResponse(url.toString(), cached, System.currentTimeMillis() - 1);
		assertEquals("United States", firstCountry(provider));
		TestApp.await(() -> ServerCache.getCachedResponse(url) != null);

		db.insertXMLResponse(url.toString(), new StringBuilder(cached.substring(0, 99)), System.currentTimeMillis() + 60000);
		assertEquals("United States", firstCountry(provider));
	}
}
