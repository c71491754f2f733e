package com.lorranix.android;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

import org.w3c.dom.Document;

/**
 * The app's start: makes the app's state, loads the home brand from the server, then opens the
 * search home.
 */
public class LoginShim extends AppActivity {

	@Override
	protected void doOnCreate() {
		_server = SearchProvider.getInstance(getApplicationContext());
		new SearchRunnable(this) {
			Document branding;

			@Override
			protected void doSearch() {
				// An error-free answer sets the home brand as DataProvider reads it.
				branding = _server.getServerResponse("Branding.action?appId=", ProjectUtil.signatureAppId);
			}

			@Override
			protected void doneLoading() {
				if (branding == null) {
					doAlertDialog(DataProvider.getLastError(), true);
					return;
				}
				sendIntent("com.lorranix.android.search.AdvancedSearch");
				finish();
			}
		}.go();
	}
}
