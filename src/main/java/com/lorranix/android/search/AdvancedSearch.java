package com.lorranix.android.search;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The search home: the refine options (country, state, city) with their current choice, a Search
 * button and a Listing # button. A tapped option opens SideIndex, which stores the choice here.
 */
public class AdvancedSearch extends AppActivity {

	public static String selCountry = "Select";
	public static String selCountryKey = "";
	public static String selState = "Select";
	public static String selStateKey = "";
	public static String selCity = "Select";
	public static String selCityKey = "";
	public static boolean isLastCallGPS = false;
	public static String inputZip = "";
	public static String inputAddr = "";

	/** The refine settings for the current criteria; null makes the next screen load them. */
	public static Response advSettings;

	/** Clears the typed location and the GPS flag, and drops the refine settings to reload them. */
	public static void cleanBeforeCallingIntent() {
		inputZip = "";
		inputAddr = "";
		isLastCallGPS = false;
		advSettings = null;
	}

	@Override
	protected void doOnCreate() {
		if (ProjectUtil.isAppKilled(this))
			return;
		setContentView(R.layout.advanced_search);
		findViewById(R.id.searchGo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ProjectUtil.callSearchResults(AdvancedSearch.this, 1,
						ProjectUtil.readPrefIntParam(AdvancedSearch.this, "default_view_new"));
			}
		});
		findViewById(R.id.listingNumberSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(AdvancedSearch.this, ListingNumberSearch.class));
			}
		});
		if (advSettings != null) {
			showOptions();
			return;
		}
		new SearchRunnable(this, 0, getIntent().getStringExtra("loadingString")) {
			Response settings;

			@Override
			protected void doSearch() {
				settings = _server.getAdvancedSearchSettings();
			}

			@Override
			protected void doneLoading() {
				if (settings == null || DataProvider.getLastError().length() > 0) {
					doAlertDialog(DataProvider.getLastError(), false);
					return;
				}
				advSettings = settings;
				showOptions();
			}
		}.go();
	}

	/** One row an option, its name and current choice; a tap opens SideIndex with it. */
	private void showOptions() {
		final List<RefineOption> options = advSettings.getRefineOptions() != null
				? advSettings.getRefineOptions() : new ArrayList<RefineOption>();
		List<String> rows = new ArrayList<String>();
		for (RefineOption opt : options) {
			String choice = "COUNTRY".equals(opt.type) ? selCountry : "STATE".equals(opt.type) ? selState : selCity;
			rows.add(opt.getName() + ": " + choice);
		}
		ListView list = (ListView) findViewById(R.id.refineOptions);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AdvancedSearch.this, SideIndex.class);
				intent.putExtra("REFINEOPT", options.get(position));
				startActivity(intent);
			}
		});
	}
}
