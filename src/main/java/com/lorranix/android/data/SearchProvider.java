package com.lorranix.android.data;

import android.content.Context;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's one DataProvider: the current search criteria and the listing server's requests.
 */
public class SearchProvider extends DataProvider {

	private static SearchProvider instance;

	/** The advanced search criteria, sent as request parameters in this order. */
	private final Map<String, String> advancedSearchParams = new LinkedHashMap<String, String>();

	private SearchProvider(Context context) {
		super(context);
	}

	/** The provider, or null while the app's state is not made. */
	public static SearchProvider getInstance() {
		return instance;
	}

	/** Makes the app's state on first use: settings, server URLs and the provider. */
	public static synchronized SearchProvider getInstance(Context context) {
		if (instance == null) {
			ProjectUtil.appContext = context;
			ProjectUtil.DEVICE_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
			ProjectUtil.signatureAppId = ProjectUtil.readPrefIntParam(context, "sig_appid");
			initDataProvider(context);
			instance = new SearchProvider(context);
		}
		return instance;
	}

	public void clearAdvancedSearchParams() {
		advancedSearchParams.clear();
	}

	public void setAdvancedSearchParams(String name, String value) {
		advancedSearchParams.put(name, value);
	}

	public String getAdvancedSearchParams(String name) {
		return advancedSearchParams.get(name);
	}

	public void setListingNumber(String listingNumber) {
		advancedSearchParams.put("listingNumber", listingNumber);
	}

	/** The criteria as "name=value" pairs joined by "&", values form-encoded. */
	private String criteria() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : advancedSearchParams.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(param.getKey()).append('=').append(encodeString(param.getValue()));
		}
		return sb.toString();
	}

	/** The country, state and city options for the current criteria, through the one-day cache. */
	public Response getAdvancedSearchSettings() {
		return getServerResponseNew("RefineSettings.action?", criteria());
	}

	public Response getSearchResults(int searchtype) {
		return request("Search.action", "searchtype=" + searchtype, criteria());
	}

	/** The office's email, with the query's parameters. */
	public Response getBrokerListing(String query) {
		return request("BrokerEmail.action", query);
	}

	public Response getBrokerEmailListing(String propId) {
		return getBrokerEmailListing(propId, null);
	}

	public Response getBrokerEmailListing(String propId, String query) {
		return request("BrokerEmail.action", "propId=" + propId, query);
	}

	/** Records a lead; each part is a "name=value" pair or empty. */
	public Response trackLead(String... parts) {
		return request("TrackLead.action", parts);
	}

	/** Sends the action with the non-empty parts as its query, through okhttp. */
	private Response request(String action, String... parts) {
		StringBuilder url = new StringBuilder(_baseUrl).append(action).append('?');
		for (String part : parts) {
			if (part != null && part.length() > 0)
				url.append(part).append('&');
		}
		url.append("schemaVersion=").append(ProjectUtil.SCHEMA_VERSION);
		return getServerResponseNew(url);
	}
}
