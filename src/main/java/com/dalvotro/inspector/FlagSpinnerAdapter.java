/*
 * Spinner adapter for string items with one flag drawable per position. The closed spinner shows
 * only the flag, and the open list shows the flag beside its label. Icons are resolved once into a
 * static array shared by all instances, so icon positions must line up with item positions.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;

public class FlagSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Filled only by the first constructor call. Later instances given another icons array still
     * use the first set.
     */
    static Drawable[] flagIcons = null;

    FlagSpinnerAdapter(Context context, String[] objects, int[] icons) {
        super(context, R.layout.row_icon_spinner, objects);
        if (flagIcons == null) {
            flagIcons = new Drawable[icons.length];
            for (int i = 0; i < icons.length; i++) {
                // A resource id of 0 means no flag, leaving a null drawable at that position.
                if (icons[i] == 0)
                    flagIcons[i] = null;
                else
                    flagIcons[i] = context.getResources().getDrawable(icons[i]);
            }
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView only when it is an ImageView; otherwise a new one is created.
        ImageView icon = (ImageView) convertView;
        if (convertView == null || !(convertView instanceof ImageView)) {
            icon = new ImageView(this.getContext());
        }
        icon.setImageDrawable(flagIcons[position]);
        return icon;
    }

    // Builds a drop-down row showing the flag icon beside its label.
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call, ignoring convertView. attachToRoot false lets the
        // spinner attach the row itself.
        View row = inflater.inflate(R.layout.row_icon_spinner, parent, false);
        TextView label = (TextView) row.findViewById(R.id.text);
        label.setText(this.getItem(position));
        label.setCompoundDrawablesWithIntrinsicBounds(flagIcons[position], null, null, null);

        return row;
    }

}
