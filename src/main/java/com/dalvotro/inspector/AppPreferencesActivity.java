/*
 * Edits the product's settings stored in a private preferences file named after the product. Each
 * known key has its summary kept in sync with its stored value; when a value is empty, the summary
 * falls back to the text the XML gave it. onResume rebuilds the options wrapper, replays every key
 * through onSharedPreferenceChanged and then registers for changes, and onPause unregisters. The
 * logo is picked through an external image chooser, scaled, stored through InspectorOptions, and
 * shown as the preference icon.
 */
package com.dalvotro.inspector;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;

import com.dalvotro.android.BitmapUtils;
import com.dalvotro.android.IconPreference;
import com.dalvotro.android.RegPreference;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.LicenceManager;

import java.io.IOException;
import java.util.HashMap;

public class AppPreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	EditTextPreference inspectorName;
	EditTextPreference companyName;
	EditTextPreference companyAddress;
	EditTextPreference companyPhone;
	IconPreference logo;
	EditTextPreference reportNumber;
	EditTextPreference summaryText;
	EditTextPreference summaryOnlyText;
	EditTextPreference emailBody;
	EditTextPreference emailSubject;
	/**
	 * Stays referenced even when it is removed from the screen, so its summary is still updated
	 * for "inspector.key".
	 */
	RegPreference	licence;
	/**
	 * Holds the summaries read from the XML before any value overwrites them. These are what a
	 * field shows again once its value is cleared.
	 */
	HashMap<String, CharSequence> summaryDefaults = new HashMap<String, CharSequence>();
	InspectorOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The name and mode must be set before addPreferencesFromResource so that the inflated
		// preferences read and write this product's file rather than the default one.
		PreferenceManager pm = getPreferenceManager();
		pm.setSharedPreferencesName(InspectorUtils.getProduct());
		pm.setSharedPreferencesMode(MODE_PRIVATE);
		addPreferencesFromResource(R.xml.settings_reporter);
		// A recreated screen gets the picked logo in onActivityResult before onResume runs.
		options = new InspectorOptions(getPreferenceScreen().getSharedPreferences());

		// A tap on the logo entry opens a chooser for any image type. The picked image arrives in
		// onActivityResult.
		Preference pref = findPreference("company.logo");
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// This request code is passed to the chooser; onActivityResult acts on the
					// result code alone.
					int PICK_IMAGE = 1;
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
					return true;
				}
			});
		}

		inspectorName = (EditTextPreference) getPreferenceScreen()
				.findPreference("company.inspector");
		// Each lookup is null-checked because the XML may not define the key. A missing preference
		// keeps its field null, and every later update for it is then skipped.
		if (inspectorName != null) {
			summaryDefaults.put("company.inspector",
					inspectorName.getSummary());
		}
		companyName = (EditTextPreference) getPreferenceScreen()
				.findPreference("company.name");
		if (companyName != null) {
			summaryDefaults.put("company.name",
					companyName.getSummary());
		}
		companyAddress = (EditTextPreference) getPreferenceScreen()
				.findPreference("company.address");
		if (companyAddress != null) {
			summaryDefaults.put("company.address",
					companyAddress.getSummary());
		}
		companyPhone = (EditTextPreference) getPreferenceScreen()
				.findPreference("company.phone");
		if (companyPhone != null) {
			summaryDefaults.put("company.phone",
					companyPhone.getSummary());
		}
		reportNumber = (EditTextPreference) getPreferenceScreen()
				.findPreference("report.number");
		if (reportNumber != null) {
			summaryDefaults.put("report.number",
					reportNumber.getSummary());
		}
		summaryText = (EditTextPreference) getPreferenceScreen()
				.findPreference("document.summary");
		if (summaryText != null) {
			summaryDefaults.put("document.summary",
					summaryText.getSummary());
		}
		summaryOnlyText = (EditTextPreference) getPreferenceScreen()
				.findPreference("document.summary.only");
		if (summaryOnlyText != null) {
			summaryDefaults.put("document.summary.only",
					summaryOnlyText.getSummary());
		}
		emailSubject = (EditTextPreference) getPreferenceScreen()
				.findPreference("email.client.subject");
		if (emailSubject != null) {
			summaryDefaults.put("email.client.subject",
					emailSubject.getSummary());
		}
		emailBody = (EditTextPreference) getPreferenceScreen()
				.findPreference("email.client.body");
		if (emailBody != null) {
			summaryDefaults.put("email.client.body",
					emailBody.getSummary());
		}
		logo = (IconPreference) getPreferenceScreen().findPreference("company.logo");
		licence = (RegPreference) getPreferenceScreen().findPreference("inspector.key");
		// When the licence manager refuses key entry, the key preference is taken off its
		// category. This happens only if both the preference and the "category_company" group
		// exist.
		if(!LicenceManager.getInstance().allowKeyEntry()) {
			if(licence!=null) {
				PreferenceCategory cat = (PreferenceCategory) getPreferenceScreen().findPreference("category_company");
				if(cat!=null)
					cat.removePreference(licence);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    if (resultCode == RESULT_OK) {
	    	// The picked image is read through BitmapUtils with a bound of 150 before it is
	    	// stored.
	    	Bitmap logoBitmap = BitmapUtils.scaleIfLarger(this, imageReturnedIntent.getData(), 150);
    		try {
				options.setLogo(logoBitmap);
				// Called directly so the icon refreshes at once from the stored logo, using the
				// preferences held by the options wrapper.
				onSharedPreferenceChanged(options.prefs, "company.logo");
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}

	/**
	 * Each block runs only when its preference exists and the key matches, ignoring case. Text
	 * fields show the value, or the XML default when the value is empty. For example, clearing
	 * "company.phone" brings back its original summary.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		if (inspectorName != null && key.equalsIgnoreCase("company.inspector")) {
			String value = sharedPreferences.getString("company.inspector", "");
			if (value.length() > 0) {
				inspectorName.setSummary(value);
			}
			else {
				inspectorName.setSummary(summaryDefaults.get("company.inspector"));
			}
		}
		if (companyName != null && key.equalsIgnoreCase("company.name")) {
			String value = sharedPreferences.getString("company.name", "");
			if (value.length() > 0) {
				companyName.setSummary(value);
			}
			else {
				companyName.setSummary(summaryDefaults.get("company.name"));
			}
		}
		if (companyAddress != null && key.equalsIgnoreCase("company.address")) {
			String value = sharedPreferences.getString("company.address", "");
			if (value.length() > 0) {
				companyAddress.setSummary(value);
			}
			else {
				companyAddress.setSummary(summaryDefaults.get("company.address"));
			}
		}
		if (companyPhone != null && key.equalsIgnoreCase("company.phone")) {
			String value = sharedPreferences.getString("company.phone", "");
			if (value.length() > 0) {
				companyPhone.setSummary(value);
			}
			else {
				companyPhone.setSummary(summaryDefaults.get("company.phone"));
			}
		}
		if (reportNumber != null && key.equalsIgnoreCase("report.number")) {
			// The report number is always shown as the integer from InspectorOptions, with no
			// fallback to the XML summary.
			int i = options.getReportNumber();
			reportNumber.setSummary(Integer.toString(i));
		}
		if (summaryText != null && key.equalsIgnoreCase("document.summary")) {
			// Both summary texts come from InspectorOptions getters rather than raw preference
			// reads, and the same empty-value fallback applies to them.
			String value = options.getSummaryText();
			if (value.length() > 0) {
				summaryText.setSummary(value);
			}
			else {
				summaryText.setSummary(summaryDefaults.get("document.summary"));
			}
		}
		if (summaryOnlyText != null && key.equalsIgnoreCase("document.summary.only")) {
			String value = options.getSummaryOnlyText();
			if (value.length() > 0) {
				summaryOnlyText.setSummary(value);
			}
			else {
				summaryOnlyText.setSummary(summaryDefaults.get("document.summary.only"));
			}
		}
		if (emailBody != null && key.equalsIgnoreCase("email.client.body")) {
			String value = sharedPreferences.getString("email.client.body", "");
			if (value.length() > 0) {
				emailBody.setSummary(value);
			}
			else {
				emailBody.setSummary(summaryDefaults.get("email.client.body"));
			}
		}
		if (emailSubject != null && key.equalsIgnoreCase("email.client.subject")) {
			String value = sharedPreferences.getString("email.client.subject", "");
			if (value.length() > 0) {
				emailSubject.setSummary(value);
			}
			else {
				emailSubject.setSummary(summaryDefaults.get("email.client.subject"));
			}
		}
		if (logo != null && key.equalsIgnoreCase("company.logo")) {
			// The icon is changed only when a stored logo can be decoded. A null bitmap leaves the
			// current icon in place.
			Bitmap logoB = options.getLogoBitmap();
			if(logoB!=null)
				logo.setIcon(new BitmapDrawable(logoB));
		}
		if (licence != null && key.equalsIgnoreCase("inspector.key")) {
			String value = sharedPreferences.getString("inspector.key", "");
			// An empty key leaves the summary untouched. Otherwise the summary shows the licence
			// manager's English description, not the key itself.
			if (value.length() > 0) {
				String desc = LicenceManager.getInstance().getDescription("en");
				licence.setSummary(desc);				
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getPreferenceScreen()
				.getSharedPreferences();
		// The options wrapper is rebuilt on each resume so later reads use the screen's current
		// preferences.
		options = new InspectorOptions(sp);
		// Every key is replayed by hand so all summaries and the icon match stored values before
		// the change listener is registered.
		onSharedPreferenceChanged(sp, "company.inspector");
		onSharedPreferenceChanged(sp, "company.name");
		onSharedPreferenceChanged(sp, "company.address");
		onSharedPreferenceChanged(sp, "company.phone");
		onSharedPreferenceChanged(sp, "company.logo");
		onSharedPreferenceChanged(sp, "report.number");
		onSharedPreferenceChanged(sp, "document.summary");
		onSharedPreferenceChanged(sp, "document.summary.only");
		onSharedPreferenceChanged(sp, "email.client.subject");
		onSharedPreferenceChanged(sp, "email.client.body");
		onSharedPreferenceChanged(sp, "inspector.key");
		// Registered here and unregistered in onPause, so changes are followed only while the
		// screen is in the foreground.
		sp.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * A nested PreferenceScreen opens in its own dialog. A copy of this activity's window
	 * background, made from its constant state, is put behind that dialog so the nested screen
	 * looks like the parent. The method returns false whatever the base class returned.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null) {
			if (preference instanceof PreferenceScreen) {
				if (((PreferenceScreen) preference).getDialog() != null) {
					((PreferenceScreen) preference)
							.getDialog().getWindow().getDecorView().setBackgroundDrawable(
									this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
				}
			}
		}
		return false;
	}
	
	/**
	 * Recurses depth-first, so each nested group colours its children before itself, and the root
	 * group gets the colour last.
	 */
	private static void setBackgroundColorForViewTree(ViewGroup viewGroup, int color) 
	{
	    for (int i=0 ; i<viewGroup.getChildCount() ; i++) 
	    {
	        View childView = viewGroup.getChildAt(i);

	        if (childView instanceof ViewGroup)
	            setBackgroundColorForViewTree((ViewGroup)childView, color);

	        childView.setBackgroundColor(color);
	    }

	    viewGroup.setBackgroundColor(color);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
