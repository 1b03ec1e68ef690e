/*
 * Renders the tree built by QuickCommentTreeMapper, whose Long node IDs are the keys of its
 * quick-comment map. Each row is inflated from tree_row_quickcomment and shows the mapped
 * comment's name. A click on a node with children is left to the base class; a click on a leaf
 * looks up that node's quick comment and passes it to every registered listener. The mapper's
 * state manager and level count are read at construction, so the mapper must already be built.
 */
package com.dalvotro.inspector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.inspector_core.R;
import com.dalvotro.reporter.report.Report;

import java.util.ArrayList;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;

public class QuickCommentTreeAdapter extends AbstractTreeViewAdapter<Long>
{
    public interface OnSelectedQCListener
    {
        public void onSelectedQC(View thisControl, Report.QuickComment qc);
    }

    ArrayList<OnSelectedQCListener> listeners = new ArrayList<OnSelectedQCListener>();
    QuickCommentTreeMapper qcmapper;

    public QuickCommentTreeAdapter(Context context, QuickCommentTreeMapper qcmapper)
    {
        super(context, qcmapper.getTreeStateManager(), qcmapper.getLevels());
        this.qcmapper = qcmapper;
    }
    /**
     * Adds rather than replaces: every listener passed here stays registered and is called on each
     * leaf click, in the order added.
     */
    public void setOnSelectedQCListener(OnSelectedQCListener listener) {
        listeners.add(listener);
    }

    void fireOnSelectedItemListener(View v, Report.QuickComment qc) {
        for( OnSelectedQCListener l : listeners ) {
            l.onSelectedQC(v, qc);
        }
    }

    @Override
    public long getItemId(int position)
    {
        return getTreeId(position);
    }

    @Override
    public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo)
    {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = li.inflate(R.layout.tree_row_quickcomment, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(View view, TreeNodeInfo<Long> treeNodeInfo)
    {
        TextView descriptionView = (TextView) view.findViewById(R.id.textView1);

        Report.QuickComment qc = qcmapper.getQuickComment(treeNodeInfo.getId());
        try
        {
            descriptionView.setText(qc.getName());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // The root of the row layout must be a LinearLayout for this cast to hold.
        return (LinearLayout) view;
    }
    @Override
    public void handleItemClick(View view, Object id) {
        Long longId = (Long) id;
        TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
        if ( info.isWithChildren() ) {
            super.handleItemClick(view, id);
        } else {
            fireOnSelectedItemListener(view, qcmapper.getQuickComment((Long) id));
        }
    }


}
