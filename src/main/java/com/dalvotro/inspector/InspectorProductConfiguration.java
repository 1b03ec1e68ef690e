/*
 * Supplies per-product behaviour. A concrete subclass decides the enabled features, the extra
 * parts adapter, and the first-run and initialization steps. The base builds the PDF report maker
 * from product-scoped preferences and gives default hooks for menus and templates that do nothing.
 */
package com.dalvotro.inspector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.actionbarsherlock.view.MenuItem;
import com.dalvotro.reporter.document.PDFReportMaker;
import com.dalvotro.reporter.document.PDFReportMakerBase;

public abstract class InspectorProductConfiguration
{
	Activity activity;
	
	public PDFReportMakerBase getReportMaker(Context context) {
		// The preferences are named after the product, so InspectorUtils.getPackageInfo must
		// already have set the product or getProduct throws here.
		SharedPreferences prefs =
			context.getSharedPreferences(InspectorUtils.getProduct(), Context.MODE_PRIVATE);
    	return new PDFReportMaker(new InspectorOptions(prefs), InspectorUtils.getStoragePath(context));
	}
	
	public static enum Feature {
		IsFree,
		EditTemplates,
		SendReports,
		SendTemplates,
		ReceiveReports,
		ReceiveTemplates,
		NoAppPreferences,
		NoFlagCheck,
		NoRequiredCheck
	}
	
	public abstract ExtraPartsAdapter getExtraPartsAdapter();
	public abstract void initialize(Context context);
	public Feature[] getFeatures() {
		return new Feature[0];
	}
	
	/**
	 * Scans getFeatures in turn. With the default empty array, every feature reports false.
	 */
	public boolean hasFeature(Feature feature) {
		boolean result = false;
		for (Feature f : getFeatures()) {
			if (f.equals(feature)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public abstract void firstRun(Context context, int versionCode);
	
	public void setCurrentActivity(Activity activity) {
		this.activity = activity;
	}
	
	public boolean handleMenuItem(Activity  activity,
			MenuItem item) {
		return false;
	}
	
	public String handleTemplate(Context context, String xml) {
		return xml;
	}
}
