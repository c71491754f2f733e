/*
 * Shows a branded contact form that is prefilled from a server-supplied email template and, on
 * send, records the entered details as a lead before handing off to SendEmail. onCreate styles the
 * screen from the home brand and reads the property, origin, brand and recipient extras.
 * getBodyText then fetches the Email in the background, and fillData copies it into the fields.
 * onSend runs validForm, then submitForm posts the lead; when that finishes, onCancel folds the
 * field values into the shared email, starts SendEmail and finishes this screen. The email field
 * is shared by every step and is created on demand when no template arrived.
 */
package com.lorranix.android.search.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

public class ContactForm extends AppActivity {

	
	/**
	 * Set in onCreate, falling back to the application-context instance when no shared instance
	 * exists yet.
	 */
	protected SearchProvider searchprovider;

	/**
	 * Template loaded by getBodyText; collectUserInput later rewrites its body, and the whole
	 * object is passed to SendEmail. It may stay null if the fetch returns nothing, so each writer
	 * creates it before use.
	 */
	protected Email email;

	protected String emailTo;

	protected String requestType;

	/**
	 * Layout inflated in onCreate; it is protected and non-final, so a subclass can supply another
	 * layout that keeps the same view ids.
	 */
	protected int VIEW_ID = R.layout.contact_form;

	protected String propId;

	protected String origin;

	protected String brandCode;

	protected BrandingInformation brandConfig;

	/**
	 * One listener shared by the email, confirm and phone fields, attached in validForm.
	 */
	protected ClearEditText clear = new ClearEditText();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any layout or extras are read, leaving the activity blank.
		if (ProjectUtil.isAppKilled(this))return;	
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(VIEW_ID);
		brandConfig = SearchProvider.getHomeBrand();
		// Without a home brand the layout is shown unstyled, and no buttons, extras or template
		// load are set up.
		if (brandConfig == null) {
			return;
		}
		addHeaderBar();
		Button btnSend = (Button) findViewById(R.id.send);
		Button btnCancel = (Button) findViewById(R.id.cancel);
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextView textLabel = (TextView) findViewById(R.id.textLabel);
		View rl = findViewById(R.id.screen);
		rl.setBackgroundColor(brandConfig.getBackgroundColor2());
		textView1.setTextColor(brandConfig.getTextColor2());
		textLabel.setTextColor(brandConfig.getTextColor2());
		// Both colors come from the brand XML as strings. Each button gets its own drawable with a
		// fill in the header color and a 10-pixel border in the header text color.
		int headerColor = Color.parseColor(brandConfig.getBrinfoXmlObject()
				.getHeaderColor());
		int txtColor = Color.parseColor(brandConfig.getBrinfoXmlObject()
				.getHeaderTextColor());
		btnSend.setTextColor(txtColor);
		btnCancel.setTextColor(txtColor);
		GradientDrawable cancelBackground = new GradientDrawable();
		GradientDrawable sendBackground = new GradientDrawable();
		cancelBackground.setColor(headerColor);
		sendBackground.setColor(headerColor);
		cancelBackground.setStroke(10, txtColor);
		sendBackground.setStroke(10, txtColor);
		btnCancel.setBackgroundDrawable(cancelBackground);
		btnSend.setBackgroundDrawable(sendBackground);
		
		searchprovider = SearchProvider.getInstance();
		if (searchprovider == null)
			searchprovider = SearchProvider.getInstance(this.getApplicationContext());
		
		propId = getIntent().getStringExtra("propid");
		origin = getIntent().getStringExtra("origin");
		brandCode = getIntent().getStringExtra("brandCode");
		emailTo = getIntent().getStringExtra("to");
		requestType = getIntent().getStringExtra("requestType");
		// An empty default keeps the query built in getBodyText as form=true& rather than
		// form=true&null.
		if (requestType == null)
			requestType = "";
		
		getBodyText();

	}

	private void getBodyText() {
		SearchRunnable sr = new SearchRunnable(this) {
			@Override
			protected void doSearch() {
				Response obj;
				// A propId longer than two characters picks the property-specific listing;
				// otherwise the general broker listing is asked for. Both requests carry form=true
				// plus the request type.
				if (propId != null && propId.length() > 2)
					obj = searchprovider.getBrokerEmailListing(propId, "form=true&"+requestType);
				else
					obj = searchprovider.getBrokerListing("form=true&"+requestType);
				// A null response leaves email untouched, and fillData then returns without
				// filling anything.
				if (obj != null)
					email = obj.getEmail();
			}

			@Override
			protected void doneLoading() {
				fillData(email);
			}
		};
		// The fetch only runs while no template is held; a non-null email is shown straight away.
		if (email == null)
			sr.go();
		else
			fillData(email);
	}

	protected void fillData(Email email) {
		if (email == null)
			return;
		EditText editNotes = (EditText) findViewById(R.id.editNotes);
		EditText name = (EditText) findViewById(R.id.name);
		EditText editEmail = (EditText) findViewById(R.id.email);
		EditText cemail = (EditText) findViewById(R.id.cemail);
		EditText phone = (EditText) findViewById(R.id.phone);
		String nameStr = email.getName();
		String phoneStr = email.getPhone();
		String replyTo = email.getReplyTo();
		if (nameStr==null)nameStr ="";
		// When the template carries no phone, the device's own number is tried.
		if (phoneStr==null)phoneStr = ProjectUtil.getDevicePhoneNumber(this);
		if (replyTo==null)replyTo="";
		phone.setText(phoneStr == null ? "" : phoneStr);
		name.setText(nameStr == null ? "" : nameStr);
		editNotes.setText(email.getBody());
		// Email and confirmation get the same reply-to value, so a prefilled form passes the match
		// check in validForm.
		editEmail.setText(replyTo != null ? replyTo : "");
		cemail.setText(replyTo == null ? "" : replyTo);

	}

	protected void addHeaderBar() {
		ViewGroup bar = (ViewGroup) findViewById(R.id.HeaderBar);
		if (bar == null)
			return;
		// Reloads the home brand itself, so it does not depend on onCreate having set brandConfig.
		brandConfig = SearchProvider.getHomeBrand();
		if (brandConfig == null)
			return;
		bar.setBackgroundColor(brandConfig.getHeaderColor());
		Bitmap img = brandConfig.getHeaderImage();
		BitmapDrawable d = null;
		if (img != null)
			d = new BitmapDrawable(getResources(), img);
		// With no brand image, the bundled login_header drawable is used instead.
		if (d == null) {
			img = BitmapFactory.decodeResource(getResources(),
					R.drawable.login_header);
			d = new BitmapDrawable(getResources(), img);
		}
		if (d != null) {
			ImageView iw = (ImageView) bar.findViewById(R.id.headerimage);
			iw.setImageDrawable(d);
		}

	}

	public void onSend(View view) {
		if (validForm()) {
			EditText editEmail = (EditText) findViewById(R.id.email);
			EditText name = (EditText) findViewById(R.id.name);
			EditText phone = (EditText) findViewById(R.id.phone);
			EditText editNotes = (EditText) findViewById(R.id.editNotes);
			String firstNameStr = ProjectUtil.textFromEntry(name);
			String phoneStr = ProjectUtil.textFromEntry(phone);
			String emailStr = ProjectUtil.textFromEntry(editEmail);
			String notes = ProjectUtil.textFromEntry(editNotes);
			submitForm(firstNameStr, phoneStr, emailStr, notes);
		} 
	}

	protected void submitForm(final String firstNameStr, final String phoneStr,
			final String emailStr, final String notes) {
		// Created first because doSearch reads email.getTrackingParams().
		if (email == null)
			email = new Email();
		SearchRunnable sr = new SearchRunnable(this, 1, getString(R.string.submitting_form)) {
			Response obj = null;

			@Override
			protected void doneLoading() {
				// After the lead call the notes are stored as the body, and control passes to
				// onCancel, which rebuilds the body from all fields and opens SendEmail.
				email.setBody(notes);
				onCancel(null);

			}

			@Override
			protected void doSearch() {
				// Each field becomes a key=value part only when non-empty, else an empty string;
				// for name Ann and an empty phone, the first two arguments are name=Ann and an
				// empty string. Only the message is URL-encoded.
				obj = searchprovider.trackLead((firstNameStr.length() > 0 ? "name="
						+ firstNameStr
						: "")
						,(phoneStr.length() > 0 ? "phone=" + phoneStr : "")
						, (emailStr.length() > 0 ? "email=" + emailStr : "")
						, (notes.length() > 0 ? "message=" +  URLEncoder.encode(notes) : "")
						, (propId != null && propId.length() > 0 ? "propId=" + propId
						: "")
						, email.getTrackingParams()
						, "origin="+origin
						, "leadBrand="+brandCode);

			}
		};
		sr.go();
	}

	protected boolean validForm() {
		EditText editEmail = (EditText) findViewById(R.id.email);
		EditText cemail = (EditText) findViewById(R.id.cemail);
		EditText phone = (EditText) findViewById(R.id.phone);
		// Listeners are attached on each validation, so touching a field afterwards clears its
		// error.
		editEmail.setOnTouchListener(clear);
		cemail.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);
		String phoneStr = ProjectUtil.textFromEntry(phone);
		String emailStr = ProjectUtil.textFromEntry(editEmail);
		String cemailStr = ProjectUtil.textFromEntry(cemail);
		// Checks run in this order and stop at the first failure, which gets focus and an error:
		// email present, email format, confirmation equal to email, then phone format only if a
		// phone was entered. An empty phone passes.
		if (emailStr == null || emailStr.length() < 1) {
			editEmail.requestFocus();
			editEmail.setError(getString(R.string.email_req));
			return false;
		} else if (!ProjectUtil.isValidEmail(emailStr)) {
			editEmail.requestFocus();
			editEmail.setError(getString(R.string.email_invalid));
			return false;
		} else if (!emailStr.equals(cemailStr)) {
			cemail.requestFocus();
			cemail.setError(getString(R.string.conf_email_invalid));
			return false;
		} else if (phoneStr != null && phoneStr.length() > 0
				&& !ProjectUtil.isValidPhone(phoneStr)) {
			phone.requestFocus();
			phone.setError(getString(R.string.phone_invalid));
			return false;
		}
		return true;
	}

	public void onCancel(View view) {
		collectUserInput();
		Intent intent = new Intent();
		// Started by class name with the recipient, request type, email object and, when known,
		// the property id; finish() then closes this form.
		intent.setClassName(this,
				"com.lorranix.android.util.SendEmail");
		intent.putExtra("to", emailTo);
		intent.putExtra("requestType", requestType);
		intent.putExtra("email", email);
		if (propId != null)
			intent.putExtra("propid", propId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	private void collectUserInput() {
		EditText editEmail = (EditText) findViewById(R.id.email);
		EditText name = (EditText) findViewById(R.id.name);
		EditText phone = (EditText) findViewById(R.id.phone);
		EditText editNotes = (EditText) findViewById(R.id.editNotes);
		String firstNameStr = ProjectUtil.textFromEntry(name);
		String phoneStr = ProjectUtil.textFromEntry(phone);
		String emailStr = ProjectUtil.textFromEntry(editEmail);
		String notes = ProjectUtil.textFromEntry(editNotes);
		if (email == null)
			email = new Email();
		// For name N, email E, phone P and notes T the body is a newline, Name:N, a newline,
		// email:E, a newline, Phone:P, two newlines, then T. It replaces any template body.
		email.setBody("\nName:" + firstNameStr + "\nemail:" + emailStr
				+ "\nPhone:" + phoneStr + "\n\n" + notes);

	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session starts here and ends in onStop, so it spans the visible lifetime.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ClearEditText implements android.view.View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false leaves the touch unconsumed, so the field still takes focus and
			// places the cursor.
			if (v instanceof TextView)
				((TextView) v).setError(null);
			return false;
		}
	}

}
