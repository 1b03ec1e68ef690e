/*
 * Sets up the product configuration at process start and handles install and upgrade. The
 * configuration object is taken from GlobalLookup or, when absent, created by reflection from the
 * class name InspectorUtils gives. It is then initialised and registered so later lookups share
 * it. The stored install-version then selects a first-run path, an upgrade path or neither. Both
 * paths call firstRun on the configuration and store the current version.
 */
package com.dalvotro.inspector;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvotro.android.ResourcesUtils;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.FilePackage;
import com.dalvotro.main.GlobalLookup;
import com.dalvotro.main.LicenceManager;

import java.io.IOException;
import java.io.InputStream;

public class InspectorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        String config_class = InspectorUtils.getConfigurationClass(this);
        InspectorProductConfiguration configuration_class = null;

        try {
            configuration_class = (InspectorProductConfiguration) GlobalLookup.getInstance().get(
                    InspectorProductConfiguration.class.getName());
            if (configuration_class == null) {
                // Needs a public no-argument constructor. Reflection errors are only printed.
                configuration_class = (InspectorProductConfiguration) Class.forName(config_class).newInstance();
                configuration_class.initialize(this);
                GlobalLookup.getInstance().put(InspectorProductConfiguration.class.getName(), configuration_class);
            }
        } catch (InstantiationException e2) {
            e2.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }

        // Installed version; 0 when the app has never run before.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int prevVersion = defaultPrefs.getInt("install-version", 0);
        // If the stored value is 0, the first-run branch runs. If it is 5 and the current version
        // is 7, the upgrade branch runs. If it is 7, or higher, neither branch runs and the stored
        // value stays.
        if (prevVersion == 0) {
            // First run.
            configuration_class.firstRun(this, -1);

            // Installing for the first time or upgrading
            defaultPrefs.edit().putInt("install-version", InspectorUtils.getVersionNumber()).commit();

            // Product-named preferences in private mode. The summary texts from resources
            // replace the built-in defaults in InspectorOptions.
            SharedPreferences prefs = getSharedPreferences(InspectorUtils.getProduct(), MODE_PRIVATE);
            InspectorOptions options = new InspectorOptions(prefs);
            String str = getResources().getString(R.string.SUMMARY_ONLY_TEXT);
            options.setSummaryOnlyText(str);
            str = getResources().getString(R.string.SUMMARY_TEXT);
            options.setSummaryText(str);

            // Extract the bundled templates into internal storage.
            try {
                String pathReportsStorage = InspectorUtils.getInternalStoragePath(this);
                // Lists asset names directly under templates. Only names ending in tmplz or jet
                // are unpacked, and all of them go into the same storage path. The version is
                // already stored, so a failure here is not retried on a later start.
                String[] list = getAssets().list("templates");
                for (String file : list) {
                    if (file.endsWith("tmplz") || file.endsWith("jet")) {
                        InputStream in = ResourcesUtils.openAssetFile(getAssets(), "templates/" + file);
                        FilePackage.extractAll(in, pathReportsStorage);
                        in.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        else if (prevVersion < InspectorUtils.getVersionNumber()) {
            // Passes the previous version so the configuration can migrate from it.
            configuration_class.firstRun(this, prevVersion);

            // Installing for the first time or upgrading
            defaultPrefs.edit().putInt("install-version", InspectorUtils.getVersionNumber()).commit();

        }
    }

    @Override
    public void onTerminate() {
        // Releases the licence manager before the framework's own teardown.
        LicenceManager.getInstance().onDestroy();
        super.onTerminate();
    }
}
