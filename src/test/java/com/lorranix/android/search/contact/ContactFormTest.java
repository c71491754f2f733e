/*
 * Checks ContactForm, which is opened for listing 101 with origin, brand code and recipient
 * extras. open either runs LoginShim first so that the home brand is loaded, or only creates the
 * provider. Sending records a lead with the listing server, whose received leads are read from
 * TestApp.server.leads, and then starts SendEmail with an Email extra; cancelling starts SendEmail
 * without a lead. sentEmail checks that next screen and returns its email.
 */
package com.lorranix.android.search.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import com.lorranix.android.LoginShim;
import com.lorranix.android.TestApp;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.SendEmail;
import com.lorranix.android.xml.Email;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactFormTest {

	private ContactForm form;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
	}

	private void open(boolean branded) throws Exception {
		if (branded)
			TestApp.launch(LoginShim.class, null);
		else
			TestApp.provider();
		// TestApp.launch waits until the form's own loading has ended, so the notes are already
		// filled when the test reads them.
		form = TestApp.launch(ContactForm.class, new Intent().putExtra("propid", "101").putExtra("origin", "listing")
				.putExtra("brandCode", "LX").putExtra("to", "desk@listings.example"));
	}

	private EditText field(int id) {
		return form.findViewById(id);
	}

	private Email sentEmail() {
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(SendEmail.class.getName(), next.getComponent().getClassName());
		return (Email) next.getSerializableExtra("email");
	}

	@Test
	public void sendTracksTheLeadThenOpensSendEmail() throws Exception {
		open(true);
		// The branded background colour is checked only in tests that ran LoginShim first.
		assertEquals(Color.parseColor("#ECEFF1"), ((ColorDrawable) form.findViewById(R.id.screen).getBackground()).getColor());
		// The notes are prefilled from listing 101's address and price.
		assertEquals("I am interested in 12 Market St, San Francisco, listed at $1,250,000.", field(R.id.editNotes).getText().toString());

		field(R.id.name).setText("Ann Lee");
		field(R.id.email).setText("ann@example.com");
		field(R.id.cemail).setText("ann@example.com");
		field(R.id.phone).setText("415 555 0199");
		form.findViewById(R.id.send).performClick();
		// Sending shows a loading dialog while the lead is recorded, so the test waits for it to
		// close before reading the server's leads.
		TestApp.finishLoading();

		// The newest lead is the one this send recorded; its agent and listing fields come from
		// the listing, and its brand from the brandCode extra.
		Map<String, String> lead = TestApp.server.leads.get(TestApp.server.leads.size() - 1);
		assertEquals("ann@example.com", lead.get("email"));
		assertEquals("415 555 0199", lead.get("phone"));
		assertEquals("101", lead.get("propId"));
		assertEquals("Jane Smith", lead.get("agent"));
		assertEquals("LX", lead.get("leadBrand"));
		assertTrue(lead.get("message").startsWith("I am interested in 12 Market St"));
		// The email body starts with a newline followed by the name, email and phone lines.
		assertTrue(sentEmail().getBody().startsWith("\nName:Ann Lee\nemail:ann@example.com\nPhone:415 555 0199"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void cancelOpensSendEmailWithoutALead() throws Exception {
		open(true);
		// Counting the leads before and after the cancel shows that cancelling records none.
		int leads = TestApp.server.leads.size();
		form.findViewById(R.id.cancel).performClick();

		assertEquals("jane.smith@listings.example", sentEmail().getTo());
		assertEquals(leads, TestApp.server.leads.size());
	}

	@Test
	public void aListingWithoutAnEmailStillCancelsAndSends() throws Exception {
		TestApp.launch(LoginShim.class, null);
		for (int button : new int[] { R.id.cancel, R.id.send }) {
			// Listing 999 is opened with no extra but its id, and both buttons must still reach
			// SendEmail with the typed email in the body.
			form = TestApp.launch(ContactForm.class, new Intent().putExtra("propid", "999"));
			field(R.id.email).setText("ann@example.com");
			field(R.id.cemail).setText("ann@example.com");
			form.findViewById(button).performClick();
			TestApp.finishLoading();
			assertTrue(sentEmail().getBody().contains("email:ann@example.com"));
		}
		// Only the send records a lead, and that lead carries listing 999.
		assertEquals("999", TestApp.server.leads.get(TestApp.server.leads.size() - 1).get("propId"));
	}

	@Test
	public void validationStopsAtTheFirstBadField() throws Exception {
		open(false);
		// Each row holds the email, confirmation and phone to type, then the names of the field
		// expected to show the error and of its message. Each row passes the check that failed
		// before and fails the next one: empty email, then ann@, then a different confirmation,
		// then the phone 555-01.
		String[][] steps = { { "", "", "", "email", "email_req" }, { "ann@", "", "", "email", "email_invalid" },
				{ "ann@example.com", "ann@example.org", "", "cemail", "conf_email_invalid" },
				{ "ann@example.com", "ann@example.com", "555-01", "phone", "phone_invalid" } };
		for (String[] step : steps) {
			field(R.id.email).setText(step[0]);
			field(R.id.cemail).setText(step[1]);
			field(R.id.phone).setText(step[2]);
			form.findViewById(R.id.send).performClick();
			// Names are turned into resource ids at run time so that the table can hold plain
			// strings.
			int id = form.getResources().getIdentifier(step[3], "id", form.getPackageName());
			int message = form.getResources().getIdentifier(step[4], "string", form.getPackageName());
			assertEquals(form.getString(message), String.valueOf(field(id).getError()));
			// Clearing the error makes sure the next step's assertion sees only the error from its
			// own click.
			field(id).setError(null);
		}
		// No step got past validation, so no screen was started.
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}
