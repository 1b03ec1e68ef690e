/*
 * Static helpers for assets and resources. They copy an asset file or folder tree into a
 * destination folder, open an asset stream, and collect resource text into arrays or id-keyed
 * maps. They also load another installed package's icon. Asset copying recurses: a path whose
 * listing is empty is streamed out as a file, while any other path gets a matching folder under
 * dest and each child is copied in turn. Errors are printed and swallowed, so callers see no
 * exception and may get null or partial output.
 */
package com.dalvotro.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourcesUtils {
	/**
	 * A plain file lists as an empty array, which is how files are told apart from folders here.
	 */
	public static void copyAssetFileOrDir(AssetManager assetManager, String path, String dest) {
	    String assets[] = null;
	    try {
	    	assets = assetManager.list(path);
	        if (assets.length == 0) {
	            copyAssetFile(assetManager, path, dest);
	        } else {
	            // Example: for path "web" with child "a.html", this makes dest/web and then copies
	            // "web/a.html" to dest/web/a.html.
	            String fullPath = dest + File.separator + path; 
	            File dir = new File(fullPath);
	            if (!dir.exists())
	                dir.mkdir();
	            for (int i = 0; i < assets.length; ++i) {
	            	copyAssetFileOrDir(assetManager, path + File.separator + assets[i], dest);
	            }
	        }
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }
	}

	public static void copyAssetFile(AssetManager assetManager, String filename, String dest) {
	    InputStream in = null;
	    OutputStream out = null;
	    String newFileName = null;
	    try {
	        in = assetManager.open(filename);
	        // The asset-relative path is appended to dest, so the parent folder must already exist
	        // or FileOutputStream throws.
	        newFileName = dest + File.separator + filename; 

	        out = new FileOutputStream(newFileName);

	        byte[] buffer = new byte[10 * 1024];
	        int read;
	        while ((read = in.read(buffer)) != -1) {
	            out.write(buffer, 0, read);
	        }
	        // Streams are closed and nulled on success, so the finally block does not close them a
	        // second time.
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (in != null)
	                in.close();
	            if (out != null)
	                out.close();
	        } catch (IOException ignored) {
	        }
	    }
	}
	
	/**
	 * Returns null instead of throwing when the asset cannot be opened, so callers must check the
	 * result.
	 */
	public static InputStream openAssetFile(AssetManager assetManager, String filename) {
	    InputStream in = null;

	    try {
	        in = assetManager.open(filename);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }         
	    return in;
	}

	/**
	 * Produces one entry per id, in the order given; with no ids, the result is an empty array.
	 */
	public static CharSequence[] getTextArray(Resources resources, int... resIds) {
		
		ArrayList<CharSequence> strings = new ArrayList<CharSequence>();
		for (int resId : resIds) {
			strings.add(resources.getText(resId));
		}
		return strings.toArray(new CharSequence[strings.size()]);
	}
	
	public static String[] getStringArray(Resources resources, int... resIds) {
		
		ArrayList<String> strings = new ArrayList<String>();
		for (int resId : resIds) {
			strings.add(resources.getString(resId));
		}
		return strings.toArray(new String[strings.size()]);
	}
	
	/**
	 * When called with a single int, Java picks this exact-match overload over the varargs one, so
	 * the id is read as an array resource, not as one string.
	 */
	public static CharSequence[] getTextArray(Resources resources, int resId) {
		TypedArray array = resources.obtainTypedArray(resId);
		ArrayList<CharSequence> strings = new ArrayList<CharSequence>();
		for (int i = 0; i < array.length(); i++) {
			strings.add(array.getText(i));
		}
		// The TypedArray is recycled after reading and must not be used afterward.
		array.recycle();
		return strings.toArray(new CharSequence[strings.size()]);
	}

	public static String[] getStringArray(Resources resources, int resId) {
		TypedArray array = resources.obtainTypedArray(resId);
		ArrayList<String> strings = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			strings.add(array.getString(i));
		}
		array.recycle();
		return strings.toArray(new String[strings.size()]);
	}
	
	/**
	 * Each entry is keyed by the item's resource id, which is 0 for literal items. The
	 * LinkedHashMap keeps resource order, and duplicate keys overwrite. For example, literal items
	 * "a" and "b" give {0: "b"}.
	 */
	public static Map<Integer, CharSequence> getTextArrayMap(Resources resources, int resId) {
		TypedArray array = resources.obtainTypedArray(resId);
		LinkedHashMap<Integer, CharSequence> strings = new LinkedHashMap<Integer, CharSequence>();
		for (int i = 0; i < array.length(); i++) {
			strings.put(array.getResourceId(i, 0), array.getText(i));
		}
		array.recycle();
		return strings;
	}

	public static Map<Integer, String> getStringArrayMap(Resources resources, int resId) {
		TypedArray array = resources.obtainTypedArray(resId);
		LinkedHashMap<Integer, String> strings = new LinkedHashMap<Integer, String>();
		for (int i = 0; i < array.length(); i++) {
			strings.put(array.getResourceId(i, 0), array.getString(i));
		}
		array.recycle();
		return strings;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static Drawable getIconFromPackageName(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		Drawable drawable = null;
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= Build.VERSION.SDK_INT) {
			try {
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				// CONTEXT_IGNORE_SECURITY allows a context for another package to be created so
				// its resources can be read.
				Context otherAppCtx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
				for (int displayDensity : new int[] {DisplayMetrics.DENSITY_XHIGH, 
						DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV}) {
				    try {
				        drawable = otherAppCtx.getResources().getDrawableForDensity(pi.applicationInfo.icon, displayDensity);
				        if(drawable != null) {
				            return drawable;
				        }
				    } catch (Resources.NotFoundException e) {
				    }
				}
			} catch (Exception ex) {
			}
		}
		// Reached below API 15, when no density gave a drawable, or when the lookup above threw.
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			// An unknown package yields null.
			ai = null;
		}
		
		if (ai != null) {
			drawable = ai.loadIcon(pm);
		}
		return drawable;
	}
}
