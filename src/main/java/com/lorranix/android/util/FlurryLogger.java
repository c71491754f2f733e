package com.lorranix.android.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends analytics events: the category is the event name, the action and label its one parameter.
 */
public class FlurryLogger {

	public static void logFlurryEvent(String category, String action, String label) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(action, label);
		FlurryAgent.logEvent(category, params);
	}
}
