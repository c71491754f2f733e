package com.lorranix.android.results;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;

/**
 * Runs the search of the "searchtype" extra for the current criteria and lists each listing found.
 */
public class SearchResults extends AppActivity {

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this))
			return;
		setContentView(R.layout.search_results);
		final int searchtype = getIntent().getIntExtra("searchtype", 1);
		new SearchRunnable(this) {
			Response results;

			@Override
			protected void doSearch() {
				results = _server.getSearchResults(searchtype);
			}

			@Override
			protected void doneLoading() {
				if (results == null || DataProvider.getLastError().length() > 0) {
					// A 01006 status opens the results again with searchtype 9 once OK is pressed.
					doAlertDialog(DataProvider.getLastError(), true);
					return;
				}
				ListView list = (ListView) findViewById(R.id.resultsList);
				list.setAdapter(new ArrayAdapter<String>(SearchResults.this, android.R.layout.simple_list_item_1,
						results.getListings() != null ? results.getListings() : new ArrayList<String>()));
			}
		}.go();
	}
}
