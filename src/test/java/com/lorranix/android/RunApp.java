/*
 * Instead of asserting anything, this runs the app against the server address given in the server
 * system property and prints the first screen that follows LoginShim. It prints that screen's
 * class name, the home brand's header colour and each row of its refine options list.
 */
package com.lorranix.android;

import android.app.Activity;
import android.widget.ListView;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app against the listing server at -Dserver and prints what its first screen shows (README). */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		ProjectUtil.updatePrefStringParam(RuntimeEnvironment.getApplication(), "base_url", System.getProperty("server"));
		// follow launches whatever screen LoginShim started last and waits for that screen's own
		// loading to end.
		Activity home = TestApp.follow(TestApp.launch(LoginShim.class, null));
		ListView options = home.findViewById(R.id.refineOptions);
		System.out.println(home.getClass().getSimpleName() + ", brand header colour "
				+ DataProvider.getHomeBrand().getBrinfoXmlObject().getHeaderColor() + ":");
		for (int i = 0; i < options.getCount(); i++)
			System.out.println("  " + options.getItemAtPosition(i));
	}
}
