/*
 * Base activity for the app's screens, holding per-process state in static fields (user id, login
 * count, orientation flag) that every subclass shares. onCreate hides the title bar, takes the
 * SearchProvider singleton and hands it to DataFacade, then runs the subclass hook doOnCreate
 * inside a try block, so a failure there is logged, recorded with CrashReporter and shown as an
 * error dialog. onStart and onStop bracket a Flurry analytics session for each visible activity.
 * The alert helpers all end in one builder that makes non-cancelable dialogs, and sendIntent turns
 * key/value varargs into intent extras.
 */
package com.lorranix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.DataFacade;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

public abstract class ActivityCommon extends Activity {
    
	public static final String USER_MODE = "USER_MODE";
	public static final int USER_LOGIN_MODE = 0;
	public static final int USER_REGISTRATION_MODE = 1;

	public static final int PREFIXED_NUMBER_LENGTH = 11;
	public static final int NUMBER_LENGTH = 10;
	
	/**
	 * Static, so a value set from any activity is seen by every other one in the process.
	 */
	private static String userId;
	
	//Branding stuff
	protected View    _headerBar;
	protected BrandingInformation _brandConfig;
	protected BrandingInformation _savedBrand;
	protected boolean _showCallButton = false;
	
	/** _landscapeMode is true if landscape, false if portrait mode. */
	protected static boolean _landscapeMode;

	/**
	 * Assigned in onCreate and again in onStart, so subclasses may read it from doOnCreate onward.
	 */
	protected SearchProvider _server;
	
	//Count number of logins
	private static int _loginCount;
	
	/** Flurry session continuation timeout in milliseconds */
	public static final int FLURRY_MILLIS = 30 * 60 * 1000;
	
	public static final int ITEM_WIDTH = 420;
	public static final int LIST_FONT_SIZE = 20;
	public static final int LIST_FONT_PADDING = 11;
	public static final int TAB_PADDING = 7;
	public static final int LIST_ITEM_HEIGHT = 55;

	public static final int RANDOM_ID_1 = 23498;
	public static final int RANDOM_ID_2 = 92873; 
	public static final int RANDOM_ID_3 = 43509;
	
	protected void onOrientationChanged() {}
	
	public void onBackPressed(View view) {
		onBackPressed();
	}

	protected void setAppBackground(View view) {} // To be done in app-specific class.

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // keep the saved Bundle from being empty
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	public static String getUserId_2() {
		return userId;
	}

	public static void setUserId(String userId) {
		ActivityCommon.userId = userId;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Done before doOnCreate so subclass setup already finds _server and the DataFacade data
        // object in place.
        _server = SearchProvider.getInstance();
        DataFacade.setDataObj(_server);

    	CrashReporter.Log(this.getClass().getName());
        
        // Any exception from the subclass hook is caught here; the error dialog passes goBack as
        // true, so tapping OK finishes this activity.
        try {
            doOnCreate();
        } catch (Exception e) {
            Log.e("ActivityCommon", e.getLocalizedMessage(), e);
            CrashReporter.Log(CrashReporter.getStackTrace(e));
            doAlertDialog(getString(R.string.general_exception_error), true);
        }        
    }

    /*
     * Extension of onCreate
     */
    protected void doOnCreate(){
    	
    }

    public void onLowMemory() {
        super.onLowMemory();
        CrashReporter.Log("LOW MEMORY CALLED");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
        // Sessions that restart within 30 * 60 * 1000 = 1,800,000 ms are continued rather than
        // counted as new.
        FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
        _server = SearchProvider.getInstance();
        // When the no-argument lookup yields null, the overload that takes the application context
        // is used to obtain the provider.
        if(_server == null)
        	_server = SearchProvider.getInstance(getApplicationContext());
    }
    
    @Override
    public void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
    public void onResume() {
    	super.onResume();

    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void doRestart(){
    	super.onRestart();
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
        CrashReporter.Log("onRestart in "+this.getClass().getName());
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
    	// Both the down and the up event of the back key cancel the splash, and the event is still
    	// passed on, so normal back handling follows.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
    		SearchRunnable.cancelSplash();
    	}
		return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including undefined, sets the flag to false; the
        // subclass hook runs after the flag is updated.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        	_landscapeMode = true;
        else
        	_landscapeMode = false;
        onOrientationChanged();
    }

	/**
	 * An instance method writing a static field, so the count is shared by all activities.
	 */
	public void setLoginCount(int cnt){
		_loginCount = cnt;
	}
	
	public static int getLoginCount(){
		return _loginCount;
	}

	/**
	 * With goBack true, OK closes the dialog and finishes this activity; if the message is
	 * non-null and the trimmed last status code equals "01006", it also opens the search results
	 * screen with searchtype 9. With goBack false, OK only closes the dialog.
	 */
	protected void doAlertDialog(String title, String message, final boolean goBack){
		//custom dialog
		final Context handle = this;
		final String msg = message;
		DialogInterface.OnClickListener nL = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(goBack){
					((Activity)handle).finish();
					String statusCode = DataProvider.getLastStatusCode().trim();
					if(msg != null && "01006".equals(statusCode)){
						sendIntent("com.lorranix.android.results.SearchResults", "searchtype", 9);
					}
				}
			}
		};
		doAlertDialog(title, message, nL);
	}

	//Consolidated Alert Dialog
	protected void doAlertDialog(String title, String message, DialogInterface.OnClickListener nL){
		// Not cancelable, so the dialog can only be dismissed with its single neutral OK button,
		// whose listener the caller supplies.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this).setCancelable(false);
		alertbox.setIcon(R.drawable.icon);
		alertbox.setTitle(title);
		alertbox.setMessage(message);
		alertbox.setNeutralButton(getString(R.string.btn_ok), nL);
        AlertDialog dialog = alertbox.create();
		dialog.show();
	}

	/**
	 * Uses the generic error title string for the dialog heading.
	 */
	protected void doAlertDialog(String message, boolean goBack){
		//custom dialog
		doAlertDialog(getString(R.string.error_title), message, goBack);
	}
	
	public void addHeaderBar(boolean callBtn){
		
	}
	
	protected void configureBrand(BrandingInformation bi){
		
	}
	
	/**
	 * With goBack true, Yes finishes this activity and opens search results through ProjectUtil
	 * with 9 and -1, while No only finishes it; with goBack false, both buttons just dismiss the
	 * dialog.
	 */
	protected void doAlertDialogSplMsg(String message, boolean goBack){
		//custom dialog
		final Context handle = this;
		final boolean goHome = goBack;
		DialogInterface.OnClickListener oLYes = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							if(goHome){
								((Activity)handle).finish();
								ProjectUtil.callSearchResults(ActivityCommon.this, 9, -1);
							}
						}
					};
		DialogInterface.OnClickListener oLNo = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(goHome){
					((Activity)handle).finish();
				}
			}
		};

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this).setCancelable(false);
		alertbox.setIcon(R.drawable.icon);
		alertbox.setTitle(getString(R.string.error_title));
		alertbox.setMessage(message);
		alertbox.setNeutralButton(getString(R.string.dialog_yes), oLYes);
		alertbox.setNegativeButton(getString(R.string.dialog_no), oLNo);
		AlertDialog dialog = alertbox.create();
		dialog.show();
	}

	/**
	 * Send an intent to navigate to another activity with given parameters.
	 */
	public void sendIntent(String intentName, Object... params) {
		Intent i = new Intent();
		// The target class name is resolved inside this app's own package.
		i.setClassName(this, intentName);
		// Params are read as key, value pairs, stepping by 2; a pair whose key is not a String is
		// skipped, and values of types other than Integer, String, Boolean, Float or String[] add
		// no extra. Example: sendIntent(name, "searchtype", 9) reads key "searchtype" at index 0
		// and puts the int extra 9. The list must have even length, because a String key in last
		// place makes params[valIndx] read past the end and throw ArrayIndexOutOfBoundsException.
		for (int indx = 0; indx < params.length; indx += 2) {
			if (params[indx] instanceof String) { // String key
				String key = (String)params[indx];
				int valIndx = indx + 1; // Value index to follow
				if (params[valIndx] instanceof Integer)
					i.putExtra(key, (int)((Integer)params[valIndx]));
				if (params[valIndx] instanceof String)
					i.putExtra(key, (String)params[valIndx]);
				if (params[valIndx] instanceof Boolean)
					i.putExtra(key, (boolean)((Boolean)params[valIndx]));
				if (params[valIndx] instanceof Float)
					i.putExtra(key, (float)((Float)params[valIndx]));
				if(params[valIndx] instanceof String[])
					i.putExtra(key, (String[]) params[valIndx]);
			}
		}
		startActivity(i);
	}
	
	public void terminateApp(){
		super.onDestroy();
		finish();
	}
}
