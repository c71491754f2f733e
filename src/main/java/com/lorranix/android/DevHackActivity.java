/*
 * Developer settings screen, shown as a non-cancelable dialog over this activity, for editing the
 * server URLs, signature app id, user id or GUID and the crash-email switch. onCreate makes sure
 * the SearchProvider exists, fills the fields from DataProvider statics and preferences, and wires
 * up Save and Cancel. Save calls saveData, which checks each field and writes accepted values both
 * to static fields and to preferences; on success it goes on to LoginShim, otherwise a validation
 * alert closes the screen. The preset buttons call changeServerUrl, and removeGUID relies on the
 * dialog that onCreate stores in the remove button's tag, so it works only after onCreate has run.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

public class DevHackActivity extends AppActivity {

	/** Used in logging statements. */
	private static final String TAG = DevHackActivity.class.getName();
	
	/**
	 * Builder for the entry dialog; it and the fields below stay null until onCreate runs, and
	 * saveData counts a null field as a failed check.
	 */
	AlertDialog.Builder winAlert = null;
	EditText url = null;
	EditText api_url = null;
	EditText sigId = null;
	EditText userId = null;
	ToggleButton enableCrashLog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the fields below read the app's state, so it is made first when this screen starts the app
		SearchProvider.getInstance(getApplicationContext());
		// entry screen
		winAlert = new AlertDialog.Builder(this).setCancelable(false);
		View view = View.inflate(this, R.layout.devhack, null);
		url = (EditText)view.findViewById(R.id.serverURL);
		api_url = (EditText)view.findViewById(R.id.apiServerURL);
		enableCrashLog = (ToggleButton)view.findViewById(R.id.enableCrashLoging);
		// Shows the in-memory values currently in use, not values read back from preferences.
		url.setText(DataProvider._baseUrl); 
    	api_url.setText(DataProvider.api_server_url);
		sigId = (EditText)view.findViewById(R.id.sigId);
		userId = (EditText)view.findViewById(R.id.loginID);
		// The user field prefers the stored "sausernum" value and falls back to the device GUID
		// when that value is null or empty.
		String temp = ProjectUtil.readPrefStringParam(getApplicationContext(), "sausernum");
		String guid = ProjectUtil.getGuid(this);
		if(temp == null || temp.length() <=0)
			temp = guid;
        userId.setText(temp);
		// Concatenating with "" turns the int id into text for the field.
		sigId.setText(ProjectUtil.signatureAppId + "");
		
		enableCrashLog.setChecked(ProjectUtil.readPrefBoolParam(getApplicationContext(), "CRASHEMAIL_SETTING"));
		
		TextView more = (TextView)view.findViewById(R.id.details);
		more.setText(getAdditionalInfo());
		
		winAlert.setTitle("Developer Settings");
		winAlert.setNeutralButton("Save", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	// The entry dialog is dismissed only when every check passed; otherwise it
	            	// stays under the validation alert.
	            	if(saveData()){
	            		dialog.cancel();
		            	ProjectUtil.sendIntentWithFilters(DevHackActivity.this, "LoginShim", null, true);
	            	}else{
	            		AlertDialog.Builder alertbox = new AlertDialog.Builder(DevHackActivity.this).setCancelable(false);
	            		alertbox.setIcon(R.drawable.icon);
	            		alertbox.setTitle("Validation");
	            		alertbox.setMessage("Validation check failed");
	            		alertbox.setNeutralButton("Close", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										// Closing the validation alert finishes the screen, yet
										// values that passed their own checks were already saved
										// by saveData.
										finish();
								   }
					   });
	            		alertbox.create().show();
	            	}
	          	}
	    	});
                         
    	winAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	               		dialog.cancel();
	               		finish();
	          }
    	});
    	
    	winAlert.setView(view);
    	// show() returns the AlertDialog that removeGUID later cancels through the view tag.
    	AlertDialog dialog = winAlert.show();
    	// attach the dialog to the remove-GUID button so removeGUID can close it
    	View v = view.findViewById(R.id.removeGUID);
        v.setTag(dialog);
	} 

	public void changeServerUrl(View view){
		int id = view.getId();
		// Each preset button fills both URL fields with a matching pair; a view with any other id
		// leaves the fields unchanged, and nothing is saved until Save is tapped.
		if(id == R.id.dev){
			url.setText("http://dev-m.listings.example/rest/");
			api_url.setText("http://dev-api.listings.example/1.0/");
		}else if(id == R.id.qa){
			url.setText("http://qa-m.listings.example/rest/");
			api_url.setText("http://qa-api.listings.example/1.0/");
		}else if(id == R.id.prod){
			url.setText("http://m.listings.example/rest/");
			api_url.setText("http://api.listings.example/1.0/");
		}
	}
	
	/**
	 * Built anew on each call from string resources and the INTERNATIONAL_APP config value.
	 */
	private CharSequence getAdditionalInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("Additional settings:");
		sb.append("\n\t DB Version: " + getString(R.string.db_version_number));
		sb.append("\n\t App Name: " + getString(R.string.app_name));
		sb.append("\n\t Flurry Key: " + getString(R.string.flurry_key));
		sb.append("\n\t Build: " + getString(R.string.build));
		sb.append("\n\t Has International Support: " + ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		
		return sb.toString();
	}
	
	public void removeGUID(View v){
		// Reads the dialog that onCreate stored in this view's tag and closes it before asking for
		// confirmation.
		AlertDialog dialog = (AlertDialog) v.getTag();
		dialog.cancel();
		//first check if we want to uninstall the app or not
		ProjectUtil.doAlertDialog("Do you also want to uninstall the app? OK to remove guid and uninstall the app, Cancel to renew Guid", "Confirmation", DevHackActivity.this, 
			new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   ProjectUtil.removeGUIDFromDevice(DevHackActivity.this);
	            	   uninstallApp();
	          }
			}, 
			new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	  //remove the guid and relaunch the app
	            	  ProjectUtil.removeGUIDFromDevice(DevHackActivity.this);
	            	  ProjectUtil.relaunchApp(DevHackActivity.this);
	            	  ProjectUtil.removePrefParam(DevHackActivity.this, "guid");
	          }
			});
				
	}
	
	private void uninstallApp(){
		Intent intentRequestUninstall = new Intent();
		// API level 14 and above uses ACTION_UNINSTALL_PACKAGE; older versions use ACTION_DELETE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			intentRequestUninstall.setAction (Intent.ACTION_UNINSTALL_PACKAGE);
		else
			intentRequestUninstall.setAction (Intent.ACTION_DELETE);

		intentRequestUninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A package: URI naming this app tells the system which package to uninstall.
		intentRequestUninstall.setData (Uri.fromParts("package", getPackageName(), null));
		PackageManager pm = getPackageManager();
		// Checking for a handling activity first avoids the ActivityNotFoundException that
		// startActivity would throw, and falls back to asking the user to uninstall by hand.
		if (intentRequestUninstall.resolveActivity(pm) != null) {
		    startActivity (intentRequestUninstall);
		} else {
			//tell the user to uninstall the app manually
			ProjectUtil.doAlertDialog("Not able able to send you to uninstall screen, please do it manually", this, false);
		}
	}
	
	private boolean saveData(){
		// Each field is checked on its own: a failure sets flag to false, but the later fields are
		// still checked and saved.
		boolean flag = true;
		
		//Returns true only if all the components are validated
		if(url != null){
			String temp = ProjectUtil.textFromEntry(url);
			if(!(temp == null) && temp.length() > 0){
				DataProvider._baseUrl = temp.trim();
				ProjectUtil.updatePrefStringParam(this, "base_url", DataProvider._baseUrl);
			}else
				flag = false;
		}else
			flag = false;

		
		if(api_url != null){
        	String temp = ProjectUtil.textFromEntry(api_url);
        	if(!(temp == null) && temp.length() > 0){
        		DataProvider.api_server_url = temp.trim();
        		// Whenever the API field is non-empty, the saved push registration status is
        		// cleared, even if the URL did not change.
        		ProjectUtil.updatePrefStringParam(this, "api_base_url", DataProvider.api_server_url);
        		//remove the push registration status
        		Log.i(TAG, "Removing Device id from PUSH" );
        		ProjectUtil.removePrefParam(getApplicationContext(), "reg_status");
        	}else
				flag = false;
		}else
			flag = false;
	
		if(sigId != null){
        	String temp = ProjectUtil.textFromEntry(sigId);
        	if(!(temp == null) && temp.length() > 0){
        		// Text that is not a decimal int fails validation and is not stored.
        		try {
        			// For example "123" stores 123, while "12a" throws NumberFormatException, so
        			// nothing is stored and the check fails.
        			ProjectUtil.signatureAppId = Integer.parseInt(temp);
        			ProjectUtil.updatePrefIntParam(this, "sig_appid", ProjectUtil.signatureAppId);
        		} catch (NumberFormatException e) {
        			flag = false;
        		}
        	}else
				flag = false;
		}else
			flag = false;
	
		// The crash-email switch has no check and is saved whenever the view exists.
		if(enableCrashLog != null)
			ProjectUtil.updatePrefBoolParam(getApplicationContext(), "CRASHEMAIL_SETTING", enableCrashLog.isChecked());
		
		if(userId != null){
        	String temp = ProjectUtil.textFromEntry(userId);
        	// Text of 26 or more characters, such as a 36-character GUID, is saved under "guid";
        	// text of 1 to 25 characters, such as "12345", is saved under "sausernum"; empty text
        	// fails.
        	if(!(temp == null)){
        		//if length > 25 then assume it to be a GUID
        		if(temp.length() > 25)
        			ProjectUtil.updatePrefStringParam(getApplicationContext(), "guid", temp);
        		else if(temp.length() > 0)
        			ProjectUtil.updatePrefStringParam(getApplicationContext(), "sausernum", temp);
        		else
        			flag = false;
        	}else 
				flag = false;
		}else
			flag = false;
			
	
		// True only when every check above passed.
		return flag;
	}
}
