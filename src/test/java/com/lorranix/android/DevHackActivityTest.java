/*
 * Checks the developer settings dialog that DevHackActivity shows when it is opened from its
 * launcher entry. setUp clears the app's static state, seeds a signature id of 7 and the
 * crash-email flag, builds the activity, and keeps the newest alert dialog as the settings dialog.
 * The tests fill its fields by view id and press its buttons through click, which runs the main
 * looper's pending work before returning the newest dialog. The neutral button validates and saves
 * the settings, the negative button closes without saving, and the GUID removal opens a further
 * dialog whose negative button relaunches the app.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DevHackActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DevHackActivity dev;
	private AlertDialog settings;

	@Before
	public void setUp() throws Exception {
		// reset rewrites base_url, so the two preferences written after it survive, and all of
		// them precede buildActivity so the dialog reads them when it is built.
		TestApp.reset();
		ProjectUtil.updatePrefIntParam(app, "sig_appid", 7);
		ProjectUtil.updatePrefBoolParam(app, "CRASHEMAIL_SETTING", true);
		// opened from its launcher entry, before anything has made the app's state
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		dev = Robolectric.buildActivity(DevHackActivity.class, launcher).setup().get();
		// After setup the settings dialog is the most recently shown alert, and every helper below
		// reads its views.
		settings = ShadowAlertDialog.getLatestAlertDialog();
	}

	private void setText(int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the newest dialog after the click: a new one when the click opened one, such as the
	 * validation failure, otherwise whatever was newest before.
	 */
	private AlertDialog click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		TestApp.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsTheSettingsAndSavesThemThenOpensLoginShim() throws Exception {
		// Each starting value traces back to setUp: the server address from reset, the id 7, and
		// the crash toggle checked from the true flag.
		assertEquals(TestApp.baseUrl, text(R.id.serverURL));
		assertEquals("http://api.listings.example/1.0/", text(R.id.apiServerURL));
		assertEquals(ProjectUtil.readPrefStringParam(app, "guid"), text(R.id.loginID));
		assertEquals("7", text(R.id.sigId));
		assertTrue(((ToggleButton) settings.findViewById(R.id.enableCrashLoging)).isChecked());
		assertTrue(text(R.id.details).contains("DB Version: 1"));

		// The QA button replaces both server addresses at once, before anything is saved.
		settings.findViewById(R.id.qa).performClick();
		assertEquals("http://qa-m.listings.example/rest/", text(R.id.serverURL));
		assertEquals("http://qa-api.listings.example/1.0/", text(R.id.apiServerURL));
		setText(R.id.sigId, "42");
		setText(R.id.loginID, "12345");
		click(settings, AlertDialog.BUTTON_NEUTRAL);

		// The login id is stored under the sausernum preference, while the API address is kept in
		// a static DataProvider field rather than a preference.
		assertEquals("http://qa-m.listings.example/rest/", ProjectUtil.readPrefStringParam(app, "base_url"));
		assertEquals("http://qa-api.listings.example/1.0/", DataProvider.api_server_url);
		assertEquals(42, ProjectUtil.readPrefIntParam(app, "sig_appid"));
		assertEquals("12345", ProjectUtil.readPrefStringParam(app, "sausernum"));
		Intent next = shadowOf(dev).getNextStartedActivity();
		// The started intent carries no explicit component, so it is resolved through the package
		// manager to find which activity it names.
		assertEquals(LoginShim.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		assertTrue(dev.isFinishing());
	}

	@Test
	public void aFailedValidationStillStoresTheValidFields() throws Exception {
		// An empty signature id is enough to fail validation, while the other fields keep their
		// valid starting values.
		setText(R.id.sigId, "");
		AlertDialog failed = click(settings, AlertDialog.BUTTON_NEUTRAL);

		assertEquals("Validation check failed", shadowOf(failed).getMessage());
		assertEquals(TestApp.baseUrl, ProjectUtil.readPrefStringParam(app, "base_url"));
		assertEquals(null, shadowOf(dev).getNextStartedActivity());
		// Dismissing the failure dialog still finishes the activity, although no screen was
		// started.
		click(failed, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(dev.isFinishing());
	}

	@Test
	public void aSignatureIdThatIsNotANumberFailsValidation() throws Exception {
		// A value that does not parse as a whole number fails, and the stored id stays at the 7
		// from setUp.
		setText(R.id.sigId, "7a");
		assertEquals("Validation check failed", shadowOf(click(settings, AlertDialog.BUTTON_NEUTRAL)).getMessage());
		assertEquals(7, ProjectUtil.readPrefIntParam(app, "sig_appid"));
	}

	@Test
	public void cancelClosesWithoutSaving() throws Exception {
		setText(R.id.loginID, "999");
		click(settings, AlertDialog.BUTTON_NEGATIVE);

		assertTrue(dev.isFinishing());
		// Nothing wrote sausernum during this test, so it reads null after cancelling.
		assertNull(ProjectUtil.readPrefStringParam(app, "sausernum"));
	}

	@Test
	public void removeGuidThenCancelRelaunchesWithANewGuid() throws Exception {
		// Keeps the shown GUID so it can be compared after removal; the removal button opens a
		// confirmation dialog, which the next line answers with its negative button.
		String guid = text(R.id.loginID);
		settings.findViewById(R.id.removeGUID).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

		assertNull(ProjectUtil.readPrefStringParam(app, "guid"));
		assertEquals(LoginShim.class.getName(), shadowOf(dev).getNextStartedActivity().getComponent().getClassName());
		assertNotEquals(guid, ProjectUtil.getGuid(app));
	}
}
