/*
 * Backs a list view with an in-memory list of quick comments, one plain TextView per row showing
 * the comment's name. add and remove change the list and notify the view at once. Item IDs are
 * positions, so they shift when an earlier item is removed.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvotro.reporter.report.Report;

import java.util.ArrayList;

public class QuickCommentArrayAdapter extends BaseAdapter
{
    ArrayList<Report.QuickComment> quick_comments;
    Context context;

    public QuickCommentArrayAdapter(Context context )
    {
        quick_comments = new ArrayList<Report.QuickComment>();
        this.context = context;
    }
    public Object remove(int index) {
        Object obj = quick_comments.remove(index);
        notifyDataSetChanged();
        return obj;
    }
    public void add( Report.QuickComment qc ) {
        quick_comments.add(qc);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return quick_comments.size();
    }

    @Override
    public Object getItem(int position)
    {
        return quick_comments.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is; the cast holds because every row this adapter makes
        // is a TextView.
        TextView tv = (TextView) convertView;
        if ( null == tv ) {
            tv = new TextView(context);
        }

        Report.QuickComment qc = quick_comments.get(position);

        try
        {
            tv.setText(qc.getName());
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return tv;
    }

}
