package com.lorranix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import listingserver.ListingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The listing server stand-in, started once, and a fresh app state for each test. */
public class TestApp {

	public static ListingServer server;
	public static String baseUrl;

	/** Forgets the app's state of an earlier test and points the base_url preference at the server. */
	public static void reset() throws Exception {
		if (server == null) {
			server = ListingServer.start(0, Paths.get("stubs/server/listings.tsv"));
			baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/rest/";
		}
		for (Class<?> c : new Class<?>[] { SearchProvider.class, DBhelper.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		ProjectUtil.appContext = null;
		DataProvider._baseUrl = DataProvider.api_server_url = null;
		ProjectUtil.signatureAppId = 0;
		DataProvider._jsessionid = null;
		DataProvider.cookie = "";
		DataProvider.clearError();
		DataProvider.setHomeBrand(null);
		ServerCache.db = null;
		AdvancedSearch.selCountry = AdvancedSearch.selState = AdvancedSearch.selCity = "Select";
		AdvancedSearch.selCountryKey = AdvancedSearch.selStateKey = AdvancedSearch.selCityKey = "";
		AdvancedSearch.advSettings = null;
		ProjectUtil.updatePrefStringParam(RuntimeEnvironment.getApplication(), "base_url", baseUrl);
	}

	/** The app's state as LoginShim makes it. */
	public static SearchProvider provider() {
		return SearchProvider.getInstance(RuntimeEnvironment.getApplication());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	/** Waits until no loading dialog shows, and what follows it has run. */
	public static void finishLoading() throws InterruptedException {
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/** Starts the activity and lets its loading finish. */
	public static <T extends Activity> T launch(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		finishLoading();
		return activity;
	}

	/** Starts the screen that the activity started last. */
	public static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		String name = next.getComponent() != null ? next.getComponent().getClassName()
				: from.getPackageManager().resolveActivity(next, 0).activityInfo.name;
		return launch(Class.forName(name).asSubclass(Activity.class), next);
	}
}
