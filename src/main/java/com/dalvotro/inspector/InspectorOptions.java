/*
 * Keeps company and report settings in one SharedPreferences file and exposes them through
 * CompanyInfo. Each getter reads a fixed key with a default. Each setter writes one key and
 * commits at once, so the value is persisted before it returns. The logo is held as a base64
 * string, the colour scheme as Properties XML and the report number as a decimal string. Summary
 * texts fall back to built-in defaults that are written back when first read.
 */
package com.dalvotro.inspector;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.dalvotro.android.BitmapUtils;
import com.dalvotro.main.Exceptions;
import com.dalvotro.other.StringInputStream;
import com.dalvotro.other.StringOutputStream;
import com.dalvotro.reporter.document.CompanyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class InspectorOptions implements CompanyInfo {
    /**
     * Default for document.summary.only; it uses HTML BR tags as line breaks.
     */
    private static final String SUMMARY_ONLY_TEXT = "This Summary Report is being provided solely for your convenience, so that you may reference relevant issues immediately upon completion of the Inspection.<BR>Please be aware that:<BR>1.       This is not the complete Report.<BR>2.       Items in the Summary are items that the Inspector considered to be outstanding either as Safety Hazards, Costly Repairs or in immediate need of attention.<BR>3.       The full Report may contain items that are of material interest to the reader and should be read in full.<BR>4.       As the Report is finalized, the Summary details may change with items being deleted or added at the Inspector\u2019s discretion.<BR>";
    /**
     * Default for document.summary when the stored value is empty.
     */
    private static final String SUMMARY_TEXT = "This Summary lists significant report items that in the opinion of the Inspector should be addressed in the short term. It is must not be considered as the complete report. Please review the entire report including the limitations, descriptions, overviews, appendices and/or additional materials before rendering any conclusions. Not all comments will be in the summary.";
    SharedPreferences prefs;

    public InspectorOptions(SharedPreferences prefs) {
        super();
        this.prefs = prefs;
    }

    @Override
    public InputStream getLogo() {
        InputStream in;
        Bitmap bm = getLogoBitmap();
        if (bm == null)
            in = null;
        else {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(4096);
            // JPEG keeps the stored image small
            bm.compress(Bitmap.CompressFormat.JPEG, 80, bo);
            in = new ByteArrayInputStream(bo.toByteArray());
        }
        return in;
    }

    public Bitmap getLogoBitmap() {
        // The logo is stored base64 encoded.
        String base64 = prefs.getString("company.logo", null);
        // A missing key and an empty string both mean there is no logo.
        if (base64 == null || base64.length() == 0)
            return null;

        return BitmapUtils.decodeBase64(base64);
    }

    public void setLogo(Bitmap img) throws IOException {
        // A null image changes nothing, so any stored logo stays.
        if (img == null)
            return;

        // Scale tall logos down before storing them.
        int imgHeight = img.getHeight();
        // Images taller than 150 go through BitmapUtils.scale with 150. If scaling fails, the
        // error is printed and the unscaled image is stored.
        if (imgHeight > 150) {
            try {
                img = BitmapUtils.scale(img, 150);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        String encoded64Image = BitmapUtils.encodeBase64(img);

        // Value is stored in base64.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company.logo", encoded64Image);
        editor.commit();
    }

    public String getKey() {
        // Returns an empty string when no key has been set.
        return prefs.getString("inspector.key", "");
    }

    public void setKey(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("inspector.key", name);
        editor.commit();
    }

    @Override
    public String getName() {
        // Reads company.name, the same key getCompanyName and setCompanyName use, so both pairs
        // share one value.
        return prefs.getString("company.name", "");
    }

    public void setName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company.name", name);
        editor.commit();
    }

    @Override
    public String getInspector() {
        return prefs.getString("company.inspector", "");
    }

    public void setInspector(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company.inspector", name);
        editor.commit();
    }

    @Override
    public String getAddress() {
        return prefs.getString("company.address", "");
    }

    public void setAddress(String address) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company.address", address);
        editor.commit();
    }

    @Override
    public String getPhone() {
        return prefs.getString("company.phone", "");
    }

    public void setPhone(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company.phone", name);
        editor.commit();
    }

    @Override
    public String getSummaryText() {
        // An empty value, stored or default, is replaced by SUMMARY_TEXT and written back. Setting
        // an empty string therefore brings back the default on the next read.
        String s = prefs.getString("document.summary", "");
        if (s.length() == 0) {
            setSummaryText(SUMMARY_TEXT);
            s = SUMMARY_TEXT;
        }
        return s;
    }

    public void setSummaryText(String summary) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("document.summary", summary);
        editor.commit();
    }

    @Override
    public String getSummaryOnlyText() {
        // Same write-back rule as getSummaryText, with SUMMARY_ONLY_TEXT.
        String s = prefs.getString("document.summary.only", "");
        if (s.length() == 0) {
            setSummaryOnlyText(SUMMARY_ONLY_TEXT);
            s = SUMMARY_ONLY_TEXT;
        }
        return s;
    }

    public void setSummaryOnlyText(String summary) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("document.summary.only", summary);
        editor.commit();
    }

    @Override
    public String getCompanyName() {
        return prefs.getString("company.name", "");
    }

    public void setCompanyName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company.name", name);
        editor.commit();
    }

    public int getReportNumber() {
        // Stored as a string; a missing or empty value reads as 1. Text that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        String s = prefs.getString("report.number", "1");
        if (s.length() == 0)
            s = "1";
        return Integer.parseInt(s);
    }

    /**
     * Returns the current number and stores the next one. With 7 stored, it returns 7 and leaves
     * 8.
     */
    public int nextReportNumber() {
        String s = prefs.getString("report.number", "1");
        if (s.length() == 0)
            s = "1";
        int number = Integer.parseInt(s);
        setReportNumber(number + 1);
        return number;
    }

    public void setReportNumber(int i) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("report.number", Integer.toString(i));
        editor.commit();
    }

    @Override
    public Properties getReportColourScheme() {
        java.util.Properties properties = null;
        try {
            String xml = prefs.getString("document.scheme", "");
            properties = new Properties();
            if (xml.length() == 0)
                return properties;
            properties.loadFromXML(new StringInputStream(xml, StringInputStream.Mode.ASCII));
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
            properties = new Properties();
        }
        return properties;
    }

    /**
     * Writes the properties as XML with the comment Colour Scheme. On IOException nothing is
     * written and the earlier scheme stays.
     */
    public void setReportColourScheme(Properties value) {
        try {
            StringOutputStream out = new StringOutputStream();
            value.storeToXML(out, "Colour Scheme");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("document.scheme", out.toString());
            editor.commit();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    @Override
    public boolean isSummaryAtBegining() {
        // Defaults to true, so the summary goes at the beginning unless the user turns it off.
        return prefs.getBoolean("document.summaryatbegining", true);
    }

    public void setSummaryAtBegining(boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("document.summaryatbegining", b);
        editor.commit();
    }

    @Override
    public String getInspectorEmail() {
        return prefs.getString("inspector.email", "");
    }

    public void setInspectorEmail(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("inspector.email", name);
        editor.commit();
    }

    @Override
    public String getCompanyEmail() {
        return prefs.getString("company.email", "");
    }

    public void setCompanyEmail(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("company.email", name);
        editor.commit();
    }

    /**
     * Generic string access by key; an absent key gives an empty string.
     */
    public String get(String key) {
        return prefs.getString(key, "");
    }

    public Boolean getBoolean(String key) {
        // An absent key reads as false.
        return prefs.getBoolean(key, false);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String get(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void put(String key, String value) {
        // Alias for set, committing immediately.
        this.set(key, value);
    }

    public void set(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public String getProductName() {
        // The product name comes from InspectorUtils, not from preferences.
        return InspectorUtils.getAppName();
    }

}
