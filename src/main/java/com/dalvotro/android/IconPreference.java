package com.dalvotro.android;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that shows an icon, set with the inherited setIcon(Drawable). The default
 * preference layout already has the icon view (API 11 and later), so nothing else is needed.
 */
public class IconPreference extends Preference {

    public IconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
