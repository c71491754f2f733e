/*
 * Checks LoginShim, the start screen, launched through TestApp.launch, which waits until no
 * loading dialog shows. On success the screen sets the shared application context, creates the
 * SearchProvider singleton, loads the home brand from the listing server, starts AdvancedSearch
 * and finishes. On failure it shows the server communication error, and dismissing that dialog
 * finishes the screen without starting another.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginShimTest {

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
	}

	@Test
	public void startLoadsTheBrandAndOpensTheSearchHome() throws Exception {
		LoginShim shim = TestApp.launch(LoginShim.class, null);

		assertSame(RuntimeEnvironment.getApplication(), ProjectUtil.appContext);
		assertNotNull(SearchProvider.getInstance());
		assertEquals("#1F4E79", DataProvider.getHomeBrand().getBrinfoXmlObject().getHeaderColor());
		assertNotNull(DataProvider.getHomeBrand().getHeaderImage());
		assertEquals(AdvancedSearch.class.getName(), shadowOf(shim).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shim.isFinishing());
	}

	@Test
	public void anUnreachableServerShowsTheErrorDialog() throws Exception {
		// Written after reset, because reset points base_url at the local server.
		ProjectUtil.updatePrefStringParam(RuntimeEnvironment.getApplication(), "base_url", "http://127.0.0.1:1/rest/");
		LoginShim shim = TestApp.launch(LoginShim.class, null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shim.getString(R.string.server_communication_error), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The finish follows the click through later looper work, so the test polls for it for up
		// to 15 seconds.
		TestApp.await(() -> shim.isFinishing());
		assertEquals(null, shadowOf(shim).getNextStartedActivity());
	}
}
