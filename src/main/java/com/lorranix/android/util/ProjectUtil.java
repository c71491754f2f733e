package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.widget.EditText;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.LoginShim;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.results.SearchResults;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * Shared helpers: preferences, app settings, validation, dialogs and navigation.
 */
public class ProjectUtil {

	/** The application context, set when the SearchProvider is made. */
	public static Context appContext;

	/** The display width in pixels, set when the SearchProvider is made. */
	public static int DEVICE_WIDTH;

	/** The signature app id, kept in the "sig_appid" preference. */
	public static int signatureAppId;

	public static final String SCHEMA_VERSION = "1";

	public static final AppConfig APP_CONFIG = new AppConfig();

	private static OkHttpClient okHttpClient;

	/**
	 * The app's build settings, from app_config.properties beside this class.
	 */
	public static class AppConfig extends Properties {

		private static final long serialVersionUID = 1L;

		AppConfig() {
			try {
				load(ProjectUtil.class.getResourceAsStream("app_config.properties"));
			} catch (IOException e) {
				CrashReporter.Log(CrashReporter.getStackTrace(e));
			}
		}

		public String getValue(String key) {
			return getProperty(key);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String readPrefStringParam(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/** -1 when the preference is not stored. */
	public static int readPrefIntParam(Context context, String key) {
		return prefs(context).getInt(key, -1);
	}

	public static boolean readPrefBoolParam(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void updatePrefStringParam(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void updatePrefIntParam(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void updatePrefBoolParam(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void removePrefParam(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	/**
	 * Percent-encodes, as UTF-8, every character of the URL that is neither unreserved nor one of
	 * ":/?&=;%+", so that new URL takes it and the query keeps its shape.
	 */
	public static String encode(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.~:/?&=;%+".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append(String.format("%%%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static String getAppLocale() {
		return Locale.getDefault().toLanguageTag();
	}

	public static synchronized OkHttpClient getOkHttpInstance() {
		if (okHttpClient == null)
			okHttpClient = new OkHttpClient();
		return okHttpClient;
	}

	/** The field's text without surrounding blanks, or null without a field. */
	public static String textFromEntry(EditText entry) {
		return entry == null ? null : entry.getText().toString().trim();
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** 10 digits, or 11 with the prefix; spaces, dots, dashes and brackets are allowed between. */
	public static boolean isValidPhone(String phone) {
		String digits = phone.replaceAll("[\\s().-]", "");
		return digits.matches("\\d+") && (digits.length() == ActivityCommon.NUMBER_LENGTH
				|| digits.length() == ActivityCommon.PREFIXED_NUMBER_LENGTH);
	}

	/** The device's own number, or null when it is unknown or not permitted. */
	public static String getDevicePhoneNumber(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The device GUID from the "guid" preference; a new one is made and stored when none is. */
	public static String getGuid(Context context) {
		String guid = readPrefStringParam(context, "guid");
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			updatePrefStringParam(context, "guid", guid);
		}
		return guid;
	}

	public static void removeGUIDFromDevice(Activity activity) {
		removePrefParam(activity, "guid");
	}

	/** Starts the app anew at LoginShim, in a fresh task, and finishes the activity. */
	public static void relaunchApp(Activity activity) {
		Intent intent = new Intent(activity, LoginShim.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/** True when the app's state is gone; the app is then relaunched and the activity finished. */
	public static boolean isAppKilled(Activity activity) {
		if (SearchProvider.getInstance() != null)
			return false;
		relaunchApp(activity);
		return true;
	}

	/** An OK / Cancel confirmation. */
	public static void doAlertDialog(String message, String title, Activity activity,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(activity).setCancelable(false).setIcon(R.drawable.icon).setTitle(title)
				.setMessage(message).setPositiveButton(activity.getString(R.string.btn_ok), okListener)
				.setNegativeButton(android.R.string.cancel, cancelListener).create().show();
	}

	/** A message whose OK closes it, and with finish also finishes the activity. */
	public static void doAlertDialog(String message, final Activity activity, final boolean finish) {
		doAlertDialog(message, activity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (finish)
					activity.finish();
			}
		});
	}

	public static void doAlertDialog(String message, Activity activity, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setCancelable(false).setIcon(R.drawable.icon)
				.setTitle(activity.getString(R.string.error_title)).setMessage(message)
				.setNeutralButton(activity.getString(R.string.btn_ok), listener).create().show();
	}

	public static void callSearchResults(Activity activity, int searchtype, int defaultView) {
		Intent intent = new Intent(activity, SearchResults.class);
		intent.putExtra("searchtype", searchtype);
		intent.putExtra("defaultView", defaultView);
		activity.startActivity(intent);
	}

	/** An intent for the app's screen whose filter has this action, with the extras if given. */
	public static Intent getIntentForFilterString(Context context, String filter, Bundle extras) {
		Intent intent = new Intent(filter);
		intent.setPackage(context.getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		return intent;
	}

	public static void sendIntentWithFilters(Activity activity, String filter, Bundle extras, boolean finish) {
		activity.startActivity(getIntentForFilterString(activity, filter, extras));
		if (finish)
			activity.finish();
	}

	/** Lets the user pick the email app; with finish the activity then closes. */
	public static void showEmailClientOptions(Activity activity, Intent emailIntent, boolean finish) {
		activity.startActivity(Intent.createChooser(emailIntent, null));
		if (finish)
			activity.finish();
	}
}
