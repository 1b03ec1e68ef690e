/*
 * Holds process-wide app identity and storage helpers. getPackageInfo reads the version and
 * manifest meta-data once into static fields, and the getters, the storage-path builders and the
 * Exceptions log path all depend on those fields. The getters throw until that first call has set
 * product, while the storage methods call it themselves when product is still null. The class also
 * builds breadcrumb text for report items and sections, classifies report and template files by
 * path suffix, and reports the screen size class and whether a camera or microphone is present.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;

import com.dalvotro.inspector_core.R;
import com.dalvotro.main.Exceptions;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.report.Report;

import java.io.File;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class InspectorUtils
{
	public static final int UNKOWN_TYPE = -1;
	public static final int REPORT_TYPE = 1;
	public static final int COMPRESSED_REPORT_TYPE = 2;
	public static final int TEMPLATE_TYPE = 3;
	public static final int COMPRESSED_TEMPLATE_TYPE = 4;
	/**
	 * Empty means no folder meta-data was given, so storage names fall back to the product name.
	 */
	private static String filesFolder = "";
	/**
	 * Stays null until getPackageInfo has loaded the manifest values. Once it is non-null, later
	 * calls skip that one-time setup.
	 */
	private static String product;
	private static String config_class;
	private static String app_name;
	private static int    versionNumber;
	private static String versionName;
	private static String     packageName;
	
	
	/**
	 * Throws when called before setup. It also throws after setup if the manifest has no
	 * com.dalvotro.config entry, since only that entry sets the field.
	 */
	public static String getConfigurationClass() throws RuntimeException {
		if (config_class == null)
			throw new RuntimeException("PackageInfo InspectorUtils.getPackageInfo(Context context) was probably not called");
		return config_class;
	}
	
	/**
	 * Runs getPackageInfo first, so this returns null instead of throwing when the manifest gives
	 * no config entry.
	 */
	public static String getConfigurationClass(Context context) {
		getPackageInfo(context);
		return config_class;
	}
	
	
	public static String getPackageName() throws RuntimeException {
		if (packageName  == null)
			throw new RuntimeException("PackageInfo InspectorUtils.getPackageInfo(Context context) was probably not called");
		return packageName;
	}
	
	public static String getProduct() throws RuntimeException {
		if (product == null)
			throw new RuntimeException("PackageInfo InspectorUtils.getPackageInfo(Context context) was probably not called");
		return product;
	}
	
	public static String getVersionName() throws RuntimeException {
		if (product == null)
			throw new RuntimeException("PackageInfo InspectorUtils.getPackageInfo(Context context) was probably not called");
		return versionName;
	}
	
	public static int getVersionNumber() throws RuntimeException {
		if (product == null)
			throw new RuntimeException("PackageInfo InspectorUtils.getPackageInfo(Context context) was probably not called");
		return versionNumber;
	}
	
		

	/**
	 * Reloads the app name on every call. The version, package, product, folder and config fields
	 * are read only while product is null, so later calls leave them unchanged. If the package
	 * lookup fails, the exception is printed and null is returned.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		app_name = context.getString(R.string.app_name);
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (product == null) {
				versionNumber = pinfo.versionCode;
				versionName = pinfo.versionName;
				packageName = pinfo.packageName;
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (ai.metaData != null) {
					Object o = ai.metaData.get("com.dalvotro.product");
					// Without a com.dalvotro.product entry, the product falls back to the package
					// name. The same happens when there is no meta-data bundle at all.
					if (o != null)
						product = (String)o;
					else
						product = packageName;
					o = ai.metaData.get("com.dalvotro.filesFolder");
					if (o != null)
						filesFolder = (String)o;
					o = ai.metaData.get("com.dalvotro.config");
					if (o != null)
						config_class = (String)o;
				} else
					product = packageName;
				
				// Runs after product and filesFolder are set, because getStoragePath uses both.
				// Product is non-null by now, so getStoragePath does not call back into this
				// method.
				Exceptions.setLogPath(getStoragePath(context));
			}
			
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		} 
		return pinfo;
	}
	
	/**
	 * An empty or missing app_name string falls back to the product name.
	 */
	public static String getAppName() {
		if (app_name != null && app_name.length() > 0)
			return app_name;
		else
			return getProduct();
	}
	
	
	/**
	 * Walks up from the item's parent section, prepending each name. So section A holding section
	 * B holding item X gives "A > B > X". Tags are stripped and HTML entities unescaped. Any
	 * exception is printed, and the text built so far, possibly empty, is returned.
	 */
	public static String buildItemBreadcrumb(Report.Item item) {  
		String result = "";
		try {
			Report.Section section = item.getParentSection();
			do {
				result =  HtmlUtils.removeTags(section.getName().trim()) + " > " + result;
				section = section.getParentSection();
			} while ( section != null);
			
			
			result = result + HtmlUtils.removeTags(item.getName()).trim();
			result = StringEscapeUtils.unescapeHtml3(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}
	
	/**
	 * Same walk as buildItemBreadcrumb, but it leaves out the item name and drops the trailing
	 * separator, so the same example gives "A > B".
	 */
	public static String buildSectionBreadcrumb(Report.Item item) {  
		String result = "";
		try {
			Report.Section section = item.getParentSection();
			do {
				result =  HtmlUtils.removeTags(section.getName().trim()) + " > " + result;
				section = section.getParentSection();
			} while ( section != null);
			
			result = StringUtils.removeEnd(result, " > ");
			result = StringEscapeUtils.unescapeHtml3(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}
	
	
	/**
	 * Starts from the section's parent and ends with the section's own name, so section B inside A
	 * gives "A > B". As with the other builders, an exception is printed and the partial result is
	 * returned.
	 */
	public static String buildSectionBreadcrumb(Report.Section section) {  
		String result = "";
		try {
			Report.Section parent = section.getParentSection();
			do {
				result =  HtmlUtils.removeTags(parent.getName().trim()) + " > " + result;
				parent = parent.getParentSection();
			} while (parent != null);
			
			result = result + HtmlUtils.removeTags(section.getName()).trim();
			result = StringEscapeUtils.unescapeHtml3(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}
	
	/**
	 * Only file and http URIs are classified, and any other scheme gives UNKOWN_TYPE.
	 */
	public static int reportFileType(Uri uri) {
		if (uri.getScheme().contentEquals("file") || uri.getScheme().contentEquals("http")) {
			String path = uri.getPath();
			if (path.endsWith("rpt2.h2.db"))
				return REPORT_TYPE;
			if (path.endsWith("rptz"))
				return COMPRESSED_REPORT_TYPE;
			if (path.endsWith("tmplz"))
				return COMPRESSED_TEMPLATE_TYPE;
			if (path.endsWith("tmpl2.h2.db"))
				return TEMPLATE_TYPE;
			
		}
		return UNKOWN_TYPE;
	}
	
	/**
	 * Same suffix rules as the Uri overload, without a scheme check; for example "a.tmplz" gives
	 * COMPRESSED_TEMPLATE_TYPE.
	 */
	public static int reportFileType(String path) {
		return path.endsWith("rpt2.h2.db") ? REPORT_TYPE : path.endsWith("rptz") ? COMPRESSED_REPORT_TYPE : 
			path.endsWith("tmplz") ? COMPRESSED_TEMPLATE_TYPE : path.endsWith("tmpl2.h2.db") ? TEMPLATE_TYPE : UNKOWN_TYPE;
	}

	/**
	 * Prefers external storage plus the folder name (filesFolder, or the product when empty) with
	 * a trailing separator, creating the folder as needed. When storage is not mounted or the
	 * folder cannot be made, it returns the internal files directory instead, which has no
	 * trailing separator.
	 */
	public static String getStoragePath(Context context) {
		if (product == null)
			getPackageInfo(context);
		String pathReports = "";
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			pathReports = Environment.getExternalStorageDirectory() + File.separator + 
				(filesFolder.length() == 0 ? product : filesFolder) + File.separator;
			File sd_pathReports = new File(pathReports);
			sd_pathReports.mkdirs();
			if (!sd_pathReports.isDirectory()) {
				// external folder could not be created, fall back to internal files
				File filesDir = context.getFilesDir();
				pathReports = filesDir.getAbsolutePath();
			}
		} else {
			File filesDir = context.getFilesDir();
			pathReports = filesDir.getAbsolutePath();
		}
		return pathReports;
	}
	
	/**
	 * Gives null when called before product is set and no folder is configured.
	 */
	public static String getStorageFolderName() {
		return filesFolder.length() == 0 ? product : filesFolder;
	}
	
	
	/**
	 * Uses Context.getDir, so the folder lives in app-private storage and the platform creates it
	 * if missing.
	 */
	public static String getInternalStoragePath(Context context) {
		if (product == null)
			getPackageInfo(context);
		File filesDir = context.getDir(filesFolder.length() == 0 ? product : filesFolder, Context.MODE_PRIVATE);
		return filesDir.getAbsolutePath();
	}
	
	/**
	 * Builds a temp subfolder under getStoragePath. If that folder cannot be created, it falls
	 * back to the cache directory.
	 */
	public static String getTempStoragePath(Context context) {
		if (product == null)
			getPackageInfo(context);
		File filesDir = new File(getStoragePath(context) + File.separator + "temp");
		filesDir.mkdirs();
		if (filesDir.isDirectory())
			return filesDir.getAbsolutePath();
		else
			return context.getCacheDir().getAbsolutePath();
		
	}
	
	public static String getCachePath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}
	
	public static String 
		SCREEN_SMALL = "small",
		SCREEN_NORMAL = "normal",
		SCREEN_LARGE = "large",
		SCREEN_XLARGE = "xlarge",
		SCREEN_UNDEFINED = "undefined";
	
	public static String getScreenSizeName(Context context) {
		String result = InspectorUtils.SCREEN_UNDEFINED;
        // Masking keeps only the size bits of screenLayout. Any value outside the four listed
        // cases maps to undefined.
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            	result = InspectorUtils.SCREEN_SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            	result = InspectorUtils.SCREEN_NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            	result = InspectorUtils.SCREEN_LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            	result = InspectorUtils.SCREEN_XLARGE;
                break;
            default:
            	result = InspectorUtils.SCREEN_UNDEFINED;
        }
        return result;
	}
	
	public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
	}
	
	public static boolean hasMike(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
	}

}
