/*
 * Lists the values of one refine option (country, state or city) passed in the intent and lets the
 * user pick one, with a touch-driven letter index beside the list. onCreate fills the list from
 * the option without its "Select" entry. Once the layout has a height, onWindowFocusChanged groups
 * those labels by first letter with createIndex and draws a subset of the letters. Touches and
 * scrolls on the index update a shared position that displayListItem maps to a list row. Tapping a
 * row updates AdvancedSearch's static selection and the SearchProvider parameters, then returns to
 * the advanced search screen.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.RefineOption;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;

/**
 * Side index view.
 */
public class SideIndex extends ActivityCommon implements AdapterView.OnItemClickListener {

    /**
     * Built by createIndex: one entry per run of labels sharing a first letter, stored as {letter,
     * first list position, last list position}.
     */
    private ArrayList<Object[]> indexList = null;

    /**
     * Option values in list order; the index is derived from them, so positions stored in
     * indexList match list rows.
     */
    private String[] labels = null;
    private RefineOption opt;
    private String type = null;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.index_layout);

        Intent intent = getIntent();

        BrandingInformation homeBrand = DataProvider.getHomeBrand();
        bgColor = (homeBrand != null) ? homeBrand.getBackgroundColor() : getResources().getColor(
                R.color.app_background);
        textColor = (homeBrand != null) ? homeBrand.getTextColor() : getResources().getColor(
                R.color.app_text_color);

        // The option must be in the extras under REFINEOPT; its type decides which branch
        // onItemClick takes.
        opt = (RefineOption) intent.getSerializableExtra("REFINEOPT");

        type = opt.type;
        // added to remove Select from it
        String selectKey = opt.getKeyByVal("Select");
        // The placeholder is removed before the values are read, so it never appears in the list
        // or the index.
        opt.delete(selectKey);

        ArrayList values = opt.getValues();

        String[] strings = (String[]) values.toArray(new String[values.size()]);
        labels = strings;

        ListView listView = (ListView) findViewById(R.id.ListView01);
        // A zero cache color hint is transparent, so the list is not painted over with a solid
        // color while scrolling.
        listView.setCacheColorHint(0);
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, strings));

        listView.setOnItemClickListener(this);

        // Fed from onTouchEvent; its scroll callback moves the stored index position.
        mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {

        // Touches that no view consumed arrive here; they count as handled only when the detector
        // reports a gesture.
        if (mGestureDetector.onTouchEvent(me))
            return true;

        return false;
    }

    /**
     * Each branch resets the dependent selections only when the tapped value differs, ignoring
     * case, from the current one. It then always returns to the advanced search screen with
     * CLEAR_TOP and finishes. A type other than COUNTRY, STATE or CITY does nothing.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = null;
        if ("COUNTRY".equals(type)) {
            if (!AdvancedSearch.selCountry.equalsIgnoreCase(opt.getValue(position))) {
                // clean advanced search params that might have state and city info in it
                _server.clearAdvancedSearchParams();

                // A new country invalidates state and city, so both go back to the Select
                // placeholder with empty keys.
                AdvancedSearch.selCountry = opt.getValue(position);
                AdvancedSearch.selCountryKey = opt.getKey(position);
                AdvancedSearch.selState = "Select";
                AdvancedSearch.selStateKey = "";
                AdvancedSearch.selCity = "Select";
                AdvancedSearch.selCityKey = "";
                AdvancedSearch.cleanBeforeCallingIntent();

                _server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
            }
            intent = ProjectUtil.getIntentForFilterString(this,
                    "AdvancedSearch", null);
            intent.addCategory(getPackageName());
            String template = ProjectUtil.APP_CONFIG
                    .getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
            // Adds the configured screen template as a category, falling back to "0" when the
            // config has no value.
            intent.addCategory(template != null ? template : "0");
            // CLEAR_TOP drops any activities above an existing advanced search screen instead of
            // stacking another copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        } else if ("STATE".equals(type)) {
            if (!AdvancedSearch.selState.equalsIgnoreCase(opt.getValue(position))) {
                // before clearing get country and add these values back
                String country = _server.getAdvancedSearchParams("country");

                // clean advanced search params that might have city info in it
                _server.clearAdvancedSearchParams();

                // Country is read before the clear and written back, so picking a state keeps the
                // country and drops the other parameters.
                if (country != null) {
                    _server.setAdvancedSearchParams("country", country);
                }

                AdvancedSearch.selState = opt.getValue(position);
                AdvancedSearch.selStateKey = opt.getKey(position);
                AdvancedSearch.selCity = "Select";
                AdvancedSearch.selCityKey = "";

                // After a GPS-based lookup, only the zip and address inputs are reset and the flag
                // is cleared; otherwise the general cleanup runs.
                if (AdvancedSearch.isLastCallGPS) {
                    AdvancedSearch.inputZip = "";
                    AdvancedSearch.inputAddr = "";
                    AdvancedSearch.isLastCallGPS = false;
                } else
                    AdvancedSearch.cleanBeforeCallingIntent();

                // making next call to getAdvancedSearchSettings
                AdvancedSearch.advSettings = null;
                _server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
            }

            // in here go back to Advanced search, show cities and wait for city selection
            intent = ProjectUtil.getIntentForFilterString(this,
                    "AdvancedSearch", null);
            intent.addCategory(getPackageName());
            String template = ProjectUtil.APP_CONFIG
                    .getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
            intent.addCategory(template != null ? template : "0");
            // Gives the advanced search screen the text to show while it loads.
            intent.putExtra("loadingString", getString(R.string.loading_cities));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        } else if ("CITY".equals(type)) {
            if (!AdvancedSearch.selCity.equalsIgnoreCase(opt.getValue(position))) {
                // before clearing get country and state and add those values back
                String country = _server.getAdvancedSearchParams("country");
                String state = _server.getAdvancedSearchParams("state");

                // clean advanced search params that might have city and zip code info in it
                _server.clearAdvancedSearchParams();

                // Country and state survive the clear, so choosing a new city loses only the other
                // parameters.
                if (country != null) {
                    _server.setAdvancedSearchParams("country", country);
                }
                if (state != null) {
                    _server.setAdvancedSearchParams("state", state);
                }

                AdvancedSearch.selCity = opt.getValue(position);
                AdvancedSearch.selCityKey = opt.getKey(position);
                // On a city change, the general cleanup runs only when the selected country key is
                // US.
                if ("US".equalsIgnoreCase(AdvancedSearch.selCountryKey))
                    AdvancedSearch.cleanBeforeCallingIntent();

                _server.setAdvancedSearchParams(opt.getName(), opt.getKey(position));
            }

            // in here go back to Advanced search with the refine settings for the selected city
            intent = ProjectUtil.getIntentForFilterString(this,
                    "AdvancedSearch", null);
            intent.addCategory(getPackageName());
            String template = ProjectUtil.APP_CONFIG
                    .getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
            intent.addCategory(template != null ? template : "0");
            intent.putExtra("loadingString", getString(R.string.load_refine_settings));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        }
    }

    /**
     * Assumes labels with the same first letter are adjacent, and emits an entry each time the
     * letter changes. indexCount holds the run start plus one, so --indexCount gives the start.
     * Example: {Alabama, Alaska, Boston} first adds {"",-1,-1}, then {A,0,1} when Boston is
     * reached, and the tail adds {B,2,2}. The leading placeholder is then removed. Empty data
     * yields an empty list.
     */
    private ArrayList<Object[]> createIndex(String[] data) {
        ArrayList<Object[]> indexList = new ArrayList<Object[]>();
        String currentLabel = ""; // used to record the current label
        int indexCount = 0; // count index number for alphabet filter
        for (int i = 0; i < data.length; i++) {
            // get current name's first letter as alphabet index
            String label = data[i].substring(0, 1);
            if (!label.equals(currentLabel)) {
                // add the new label to the data source list
                indexList.add(new Object[]{currentLabel, --indexCount, i - 1});
                indexCount = i + 1;
                currentLabel = label;
            }
        }
        indexList.add(new Object[]{currentLabel, indexCount - 1, data.length - 1});
        if (indexList != null && indexList.size() > 0)
            indexList.remove(0);
        return (indexList);
    }

    /**
     * Height of the index layout in pixels, captured in onWindowFocusChanged and used by
     * displayListItem to map Y to an entry.
     */
    private int sideIndexHeight;
    /**
     * Last touch position on the index; static, so all instances share it, and onScroll moves it
     * by drag deltas.
     */
    private static float sideIndexX;
    private static float sideIndexY;

    /**
     * Set from the home brand in onCreate, or from app resources when there is no home brand.
     */
    private int bgColor;

    private int textColor;

    /** number of entries in the side index. */
    private int indexListSize;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // fill the side index layout with a view per displayed label.
        LinearLayout layout = (LinearLayout) findViewById(R.id.sideIndex);
        // Runs on each focus change after layout, so the height is real. Old label views are
        // removed first so repeated calls do not stack them.
        sideIndexHeight = layout.getHeight();
        layout.removeAllViews();

        indexList = createIndex(labels);
        indexListSize = indexList.size();

        // based on the height create approx fixed number of views.
        int maxNoItemCanFit = (int) Math.floor(layout.getHeight() / 20);

        // Halving until the count fits allows roughly one label per 20 px. Example: height 400
        // allows 20; 26 entries halve to 13, and fit = 26/13 = 2, so every second letter is shown,
        // 13 labels in all. adjustFit never exceeds the entry count, so fit is at least 1 whenever
        // entries exist; with none, fit is 0 and the loop does not run.
        int adjustFit = indexListSize;
        while (adjustFit > maxNoItemCanFit) {
            adjustFit = adjustFit / 2;
        }
        int divideBy = adjustFit < 1 ? 1 : adjustFit;
        int fit = indexListSize / divideBy;

        // Labels are sampled at 1-based steps of fit; each gets equal weight so they spread over
        // the layout height.
        for (double i = 1; i <= indexListSize; i = i + fit) {
            String label = indexList.get((int) i - 1)[0].toString();
            TextView tv = new TextView(this);
            tv.setText(label);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(15);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            tv.setLayoutParams(params);
            layout.addView(tv);
        }

        // Returning false leaves the touch unconsumed, so it can reach the activity's onTouchEvent
        // and the gesture detector.
        layout.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                displayListItem();
                return false;
            }
        });
    }

    /**
     * Maps the stored Y to an index entry, then to a row inside that entry's range. The height is
     * divided among every index entry, not only among the labels shown.
     */
    public void displayListItem() {

        if (indexListSize < 1)
            return;

        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

        // compute previous position
        int achievedPos = (int) (itemPosition * pixelPerIndexItem);

        // Clamps a Y past the bottom to the last entry; achievedPos stays the top pixel of the
        // unclamped slot.
        if (itemPosition > indexListSize - 1)
            itemPosition = indexListSize - 1;

        Object[] selectedItem = indexList.get(itemPosition);

        int start = Integer.parseInt(selectedItem[1].toString());
        int end = Integer.parseInt(selectedItem[2].toString());

        // Example: height 400 and 20 entries give 20 px each, and Y=130 picks entry 6 at offset
        // 10. If that entry spans rows 10 to 14, each row gets 20/4 = 5 px, so row 10 + 10/5 = 12
        // is selected. max(1, …) avoids dividing by zero for one-row entries.
        double pixelPerSubItem = pixelPerIndexItem / (Math.max(1, end - start));
        int subPosition = (int) (start + (sideIndexY - achievedPos) / pixelPerSubItem);

        ListView listView = (ListView) findViewById(R.id.ListView01);
        listView.setSelection(subPosition);
    }

    private GestureDetector mGestureDetector;

    /**
     * Moves the stored index point with the finger: the distances are the previous position minus
     * the current one, so subtracting them applies the drag. The list is updated only while both
     * coordinates stay non-negative.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent me1, MotionEvent me2, float distanceX, float distanceY) {
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(me1, me2, distanceX, distanceY);
        }
    }
}
