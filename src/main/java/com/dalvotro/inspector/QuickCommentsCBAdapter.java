/*
 * Feeds a ComboBox dropdown with quick comments and edits the combo's text field from it. A TITLE
 * entry shows a "more" row that opens a dialog with a tree of its sub-comments, and picking a leaf
 * there appends that comment's text. Any other entry shows a checkbox, ticked when the field
 * already holds the comment; toggling it adds or removes the comment. Every edit turns the field's
 * styled text into HTML, lets QuickCommentUtils change it, and sets the parsed result back, so
 * each row's check state is recomputed from the text when it is drawn.
 */
package com.dalvotro.inspector;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotro.android.widget.ComboBox;
import com.dalvotro.inspector_core.R;
import com.dalvotro.main.HtmlUtils;
import com.dalvotro.reporter.QuickCommentUtils;
import com.dalvotro.reporter.report.Report;

import pl.polidea.treeview.TreeViewList;

public class QuickCommentsCBAdapter extends BaseAdapter implements Filterable
{
    Report.QuickComments qcomments = null;
    Context context;
    ComboBox cb;
    AutoCompleteTextView tv;

    QuickCommentsCBAdapter(ComboBox cb, Report.QuickComments qcs)
    {
        context = cb.getContext();
        this.cb = cb;
        tv = cb.getAutoCompleteTextView();
        setItem(qcs);
    }
    /**
     * Shows the combo's dropdown button only when there are items. A null list is stored but fails
     * on size, so neither the button nor the attached views are updated.
     */
    void setItem( Report.QuickComments qcs ) {
        try
        {
            qcomments = qcs;
            if (qcomments.size() == 0)
            {
                cb.setButtonVisible(false);
            } else
            {
                cb.setButtonVisible(true);
            }
            notifyDataSetChanged();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public int getCount()
    {
        int size = 0;
        // A null list reads as zero rows.
        try
        {
            size = qcomments.size();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public Object getItem(int position)
    {
        // Null when the position is outside the list or the list is null.
        Report.QuickComment qc = null;
        try
        {
            qc = qcomments.get(position);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return qc;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final View v = convertView;

        // A null item fails on getType and lands in the catch, so convertView is returned as
        // passed, which may be null.
        final Report.QuickComment qc = (Report.QuickComment) getItem(position);
        try
        {
            final Report.QUICKCOMMENT_TYPE qct = qc.getType();

            // The row kind is marked by setting the view's ID to its layout resource ID, and a
            // recycled view of the other kind is dropped here. For example, a recycled
            // row_report_qc_more view handed in for a COMMENT item is discarded and row_report_qc
            // is inflated instead.
            if ( null != v ) {
                if ( v.getId() == R.layout.row_report_qc_more && qct != Report.QUICKCOMMENT_TYPE.TITLE  ) {
                    convertView = null;
                } else if ( v.getId() == R.layout.row_report_qc && qct == Report.QUICKCOMMENT_TYPE.TITLE  ) {
                    convertView = null;
                }
            }
            // if view is null, inflate a quick comment
            if (null == convertView)
            {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // if the quick comment is a title, then indicate that we have more comments
                if (qct == Report.QUICKCOMMENT_TYPE.TITLE)
                {
                    convertView = vi.inflate(R.layout.row_report_qc_more, null);
                    convertView.setId(R.layout.row_report_qc_more);
                } else
                {
                    convertView = vi.inflate(R.layout.row_report_qc, null);
                    convertView.setId(R.layout.row_report_qc);
                }
            }
            // set the text (for TITLE) and description (for COMMENT)
            if ( qc != null )
            {
                // The tag and click listeners are set again on every call because a recycled row
                // may have belonged to another position.
                convertView.setTag(position);

                if (convertView.getId() == R.layout.row_report_qc_more) {
                    TextView tv = (TextView) convertView.findViewById(R.id.textView1);
                    tv.setText(HtmlUtils.fromHtml(qc.getName()));

                    final ImageView iv = (ImageView) convertView.findViewById(R.id.imageView1);
                    iv.setImageResource(R.drawable.ic_lv_more);

                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onQCTitleClicked(v,position,qc);
                        }

                    });

                } else {
                    CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox1);
                    if ( null != cb ) {
                        cb.setTag(position);

                        // The check state is recomputed from the field's current text, so it
                        // follows edits made elsewhere in the field.
                        cb.setChecked(isQCinComment(qc));
                        cb.setText(HtmlUtils.fromHtml(qc.getName()));
                        cb.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                onCBClicked(v,qc);
                            }
                        });
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                String str = null;
                try {
                    str = ((Report.QuickComment)resultValue).getComment();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                return HtmlUtils.fromHtml(str);
            }
            @Override
            protected FilterResults performFiltering(CharSequence arg0) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence arg0, FilterResults arg1) {

            }};


            return filter;
    }
    /**
     * Opens a cancelable dialog holding a tree built from this title's children only. Picking a
     * leaf closes the dialog, appends that comment to the field's text and closes the dropdown.
     */
    void onQCTitleClicked(final View thisControl,final int position, final Report.QuickComment qc) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_quick_comment);
            dialog.setTitle(qc.getName());
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            final TreeViewList list = (TreeViewList) dialog.findViewById(R.id.mainTreeView);

            final QuickCommentTreeMapper mapper = new QuickCommentTreeMapper(qc);
            final QuickCommentTreeAdapter treeAdapter = new QuickCommentTreeAdapter(context, mapper);
            treeAdapter.setOnSelectedQCListener(new QuickCommentTreeAdapter.OnSelectedQCListener() {
                int pos = position;

                @Override
                public void onSelectedQC(View thisControl, Report.QuickComment qc) {
                    dialog.dismiss();
                    try {
                        Editable s = tv.getEditableText();
                        // The field's styled text is turned into HTML so that QuickCommentUtils
                        // works on markup, and it is parsed back before being set.
                        String comment = Html.toHtml(s);
                        comment = QuickCommentUtils.addQC(comment, qc.getComment());
                        tv.setText(HtmlUtils.fromHtml(comment));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tv.dismissDropDown();
                }
            });

            list.setAdapter(treeAdapter);
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs after the checkbox has toggled, so isChecked gives the new state: ticked adds the
     * comment and unticked removes it. A failure leaves the field's text unchanged.
     */
    void onCBClicked(View cb, final Report.QuickComment qc) {
        Editable s = tv.getEditableText();
        String comment = Html.toHtml(s);
        try
        {
            if (((CheckBox) cb).isChecked())
            {
                comment = QuickCommentUtils.addQC(comment,qc.getComment());
            } else
            {
                String qcs = qc.getComment();
                comment = QuickCommentUtils.removeQC(comment,qcs);
            }
            // set the description (for comments)
            tv.setText(HtmlUtils.fromHtml(comment));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reports false on any failure, so a row whose state cannot be computed shows unticked.
     */
    boolean isQCinComment(Report.QuickComment qc) {
        String q = null;
        boolean ret = false;
        try {
            q = qc.getComment();
            Editable s = tv.getEditableText();
            String comment = Html.toHtml(s);
            ret = QuickCommentUtils.containsQC(comment,q);
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return ret;
    }
}
