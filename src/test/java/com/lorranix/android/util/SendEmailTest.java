/*
 * Tests that the SendEmail screen opens an email app chooser and then finishes. The send intent is
 * filled either from an Email passed in the launch intent or, when only a propid is given, from
 * what the listing server returns for that listing. Before each test, the app's shared state is
 * reset and the provider is made, so no earlier test's choices or cache carry over.
 */
package com.lorranix.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorranix.android.TestApp;
import com.lorranix.android.xml.Email;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		// Makes the provider as LoginShim does, which sets the app context that the screen's
		// requests rely on.
		TestApp.provider();
	}

	/**
	 * Returns the send intent wrapped inside the chooser that the screen started last, after
	 * checking that the screen is finishing.
	 */
	private static Intent chosen(SendEmail screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(screen.isFinishing());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void thePassedEmailFillsTheChooser() throws Exception {
		Email email = new Persister().read(Email.class,
				"<email><cc>office@x.example</cc><subject>Hi</subject><body>Call me</body></email>");
		Intent send = chosen(TestApp.launch(SendEmail.class,
				new Intent().putExtra("email", email).putExtra("to", "agent@x.example")));

		assertArrayEquals(new String[] { "agent@x.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "office@x.example" }, send.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Hi", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Call me", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutAnEmailTheListingsEmailIsFetched() throws Exception {
		Intent send = chosen(TestApp.launch(SendEmail.class, new Intent().putExtra("propid", "104")));

		// These values come from the server's listing data for property 104, not from any extra
		// passed in.
		assertArrayEquals(new String[] { "amy.chen@listings.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Listing L1004: 5 Congress Ave, Austin", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
