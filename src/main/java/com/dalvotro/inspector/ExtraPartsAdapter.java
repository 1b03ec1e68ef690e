/*
 * Maps each report part to an activity class and a fragment class. A LinkedHashMap keeps insertion
 * order, so getParts returns parts in the order put registered them.
 */
package com.dalvotro.inspector;

import com.dalvotro.reporter.report.Report.Report_part;

import java.util.LinkedHashMap;

public class ExtraPartsAdapter {
    /**
     * Each value is a two-element array, with the activity at index 0 and the fragment at index 1.
     * The getters index it directly, so call contains first for a part that may not be registered.
     */
    LinkedHashMap<Report_part, Class<?>[]> parts;

    public ExtraPartsAdapter() {
        super();
        parts = new LinkedHashMap<Report_part, Class<?>[]>();
    }

    protected void put(Report_part part, Class<?> clsActivity, Class<?> clsFragment) {
        parts.put(part, new Class[] { clsActivity, clsFragment });
    }

    public Report_part[] getParts() {
        return parts.keySet().toArray(new Report_part[parts.size()]);
    }

    public Class<?> getActivityClass(Report_part part) {
        return parts.get(part)[0];
    }

    public Class<?> getFragmentClass(Report_part part) {
        return parts.get(part)[1];
    }

    boolean contains(Report_part part) {
        return parts.containsKey(part);
    }
}
