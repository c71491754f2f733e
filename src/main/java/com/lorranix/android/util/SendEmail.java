/*
 * Opens a chooser of email apps for a message built from an Email passed in the intent or, when
 * none was passed, from one fetched in the background from the broker listing. onCreate reads the
 * property, recipient and request-type extras, then calls sendEmail either directly or after the
 * fetch. sendEmail fills an ACTION_SEND intent from the Email.
 */
package com.lorranix.android.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

public class SendEmail extends AppActivity {

	private SearchProvider _server;

	private Email email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final String propId = getIntent().getStringExtra("propid");
		final String emailTo = getIntent().getStringExtra("to");
		final String requestType = getIntent().getStringExtra("requestType");
		email = (Email) getIntent().getSerializableExtra("email");
		_server = SearchProvider.getInstance();
		SearchRunnable sr = new SearchRunnable(this) {
			@Override
			protected void doSearch() {
				Response obj;
				// Any non-empty propId selects the property listing; otherwise the listing for the
				// request type is fetched.
				if (propId != null && propId.length() > 0)
					obj = _server.getBrokerEmailListing(propId);
				else
					obj = _server.getBrokerListing(requestType);
				if (obj != null)
					email = obj.getEmail();
			}

			@Override
			protected void doneLoading() {
				sendEmail(email, emailTo);
			}
		};
		if (email == null)
			sr.go();
		else {
			sendEmail(email, emailTo);
		}
	}

	private void sendEmail(Email email, String emailTo) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("application/octet-stream");
		// The recipient falls back to the to extra when the Email has none. With a null Email the
		// send intent carries no addresses, text or subject.
		if (email != null) {
			if (email.getTo() != null)
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { email.getTo() });
			else
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { emailTo });
			if (email.getCc() != null)
				emailIntent.putExtra(android.content.Intent.EXTRA_CC,
						new String[] { email.getCc() });
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					email.getBody());
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					email.getSubject());
		}
		
		ProjectUtil.showEmailClientOptions(this, emailIntent, true);
	}
	
	
}
