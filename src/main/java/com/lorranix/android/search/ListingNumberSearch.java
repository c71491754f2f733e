/*
 * Shows a narrow form where the user types a listing number and starts a search for it. onCreate
 * builds the form and wires two buttons. Go checks the text, puts only the listing number into the
 * shared SearchProvider state, opens the results screen and closes. Cancel just closes. onStart
 * and onStop open and close an analytics session as a pair.
 */
package com.lorranix.android.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;

/**
 * Performs search by listing number.
 */
public class ListingNumberSearch extends AppActivity {
    /**
     * Shared search state from SearchProvider.getInstance() in onCreate; the Go handler writes the
     * listing number into it before results are opened.
     */
    protected SearchProvider _server;
    /**  Flag for default view- List or thumbnail view */
    private int defaultView = -1;

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CrashReporter.Log("LOW MEMORY CALLED");
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));

        // The session continues if the app returns within 30 minutes instead of starting a new one.
        FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the analytics session opened in onStart; the two calls must stay paired.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        _server = SearchProvider.getInstance();
        // When ProjectUtil reports the app was killed, onCreate stops here with no layout and no
        // listeners set.
        if (ProjectUtil.isAppKilled(this))
            return;
        setContentView(R.layout.listing_search_new);
        // Read once here and passed unchanged to the results screen as its starting view mode.
        defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
        View listingLayout = findViewById(R.id.listingLayout);
        ViewGroup.LayoutParams params = listingLayout
                .getLayoutParams();
        // The existing params object is changed in place before first layout, so the form takes
        // 85% of the device width; for example, 480 px gives 408 px.
        params.width = (int) (ProjectUtil.DEVICE_WIDTH * 0.85);

        final EditText listingNumber = (EditText) findViewById(R.id.listingNumberField);

        View searchButton = findViewById(R.id.listingSearchGo);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                String strListingNumber = ProjectUtil.textFromEntry(listingNumber);

                // check if listing number is null or empty
                if (strListingNumber == null || strListingNumber.length() <= 0) {
                    // An empty entry only shows a required-field alert whose button cancels the
                    // dialog; the screen stays open for another try.
                    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    };
                    ProjectUtil.doAlertDialog(getString(R.string.listing_number_req),
                            ListingNumberSearch.this, negativeListener);
                } else {

                    // clean advanced search params for this instance of search
                    _server.clearAdvancedSearchParams();

                    // The application value is blanked as well as the advanced parameters, so the
                    // listing number set next is what this search carries in the provider.
                    _server.setApplication("");

                    _server.setListingNumber(strListingNumber);

                    //Log event for flurry
                    FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed", "Listing number search");
                    // go to search results
                    ProjectUtil.callSearchResults(ListingNumberSearch.this, 6, defaultView);

                    // Closing after launching results removes this form from the back stack, so
                    // Back from the results skips it.
                    finish();
                }
            }
        });

        View cancelButton = findViewById(R.id.listingSearchCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }
}
