/*
 * Supplies the home-maintenance product's hooks to the inspector framework. It builds the PDF
 * report maker from the product's private preferences and storage path, and builds the adapter for
 * extra report parts from the report currently held by ReportServiceHandler. It also declares two
 * feature flags and installs a licence checker in initialize. The report maker and the adapter are
 * built anew on each call, so they reflect the preferences and the report as they are at that
 * moment.
 */
package com.dalvotro.home_maintenance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.actionbarsherlock.view.MenuItem;
import com.dalvotro.inspector.ExtraPartsAdapter;
import com.dalvotro.inspector.InspectorOptions;
import com.dalvotro.inspector.InspectorProductConfiguration;
import com.dalvotro.inspector.InspectorUtils;
import com.dalvotro.main.LicenceManager;
import com.dalvotro.reporter.document.PDFReportMakerBase;
import com.dalvotro.reporter.document.PDFReportMakerCustom;
import com.dalvotro.reporter.report.ReportServiceHandler;

public class ConfigureProduct extends InspectorProductConfiguration {
	
	@Override
	public boolean handleMenuItem(final Activity activity, MenuItem item) {
		// Adds no handling of its own: every menu item goes to the base class.
		return super.handleMenuItem(activity, item);

	}
	
	@Override
	public PDFReportMakerBase getReportMaker(Context context) {
		// The preferences file is named after the product, which is the same file
		// AppPreferencesActivity binds to, so options edited there feed the report maker.
		SharedPreferences prefs = context.getSharedPreferences(InspectorUtils.getProduct(),Context.MODE_PRIVATE);
		return new PDFReportMakerCustom(new InspectorOptions(prefs),InspectorUtils.getStoragePath(context)); 
	}
	
	@Override
	public ExtraPartsAdapter getExtraPartsAdapter() {
		return new ExtraPartsAdapterImpl(ReportServiceHandler.getInstance().getReport());
	}
	
	@Override
	public Feature[] getFeatures() {
		return new Feature[] {
			Feature.NoRequiredCheck,
			Feature.NoAppPreferences,
		};
	}
	
	@Override
	public void initialize(Context context) {
		InspectorUtils.getPackageInfo(context);
		// NEED IMPLEMENTATION OF LICENCE MANAGER FOR THIS PRODUCT
		LicenceManager licenceManager = LicenceManager.getInstance();
		// The installed checker reports the licence as valid, returns a constant licence value and
		// the description "Valid", and refuses key entry, so AppPreferencesActivity removes its
		// licence key entry.
		licenceManager.setLicenceChecker(new LicenceManager.LicenceChecker() {
            @Override
            public boolean isOk() {
                return true;
            }

            @Override
            public int getLicence() {
                return 0x600DC0DE;
            }

            @Override
            public String getDescription(String lang) {
                return "Valid";
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public boolean allowKeyEntry() {
                return false;
            }

            @Override
            public void reCheck(String key) {
            }
        });
	}
	
	@Override
	public void firstRun(Context context,int versionCode) {
	}
	
}
