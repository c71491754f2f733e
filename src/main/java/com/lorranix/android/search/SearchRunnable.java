package com.lorranix.android.search;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lorranix.android.lib.R;

/**
 * Runs a server request off the UI thread behind a loading dialog: doSearch on a worker thread,
 * then doneLoading back on the UI thread.
 */
public abstract class SearchRunnable implements Runnable {

	/** The loading dialog showing now, if any. */
	private static ProgressDialog splash;

	private final Activity activity;

	private final int progressStyle;

	private final String message;

	public SearchRunnable(Activity activity) {
		this(activity, ProgressDialog.STYLE_SPINNER, null);
	}

	/**
	 * @param progressStyle the ProgressDialog style of the loading dialog
	 * @param message the loading text; null shows the default one
	 */
	public SearchRunnable(Activity activity, int progressStyle, String message) {
		this.activity = activity;
		this.progressStyle = progressStyle;
		this.message = message;
	}

	protected abstract void doSearch();

	protected abstract void doneLoading();

	public void go() {
		splash = new ProgressDialog(activity);
		splash.setProgressStyle(progressStyle);
		splash.setIndeterminate(true);
		splash.setMessage(message != null ? message : activity.getString(R.string.loading));
		splash.show();
		new Thread(this).start();
	}

	public void run() {
		doSearch();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				cancelSplash();
				if (!activity.isFinishing())
					doneLoading();
			}
		});
	}

	public static void cancelSplash() {
		if (splash != null && splash.isShowing())
			splash.dismiss();
		splash = null;
	}
}
