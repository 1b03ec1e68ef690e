// Stand-in for the third-party tree list library pl.polidea.treeview (not served by any
// registry here), written from this app's callers.

package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an AbstractTreeViewAdapter. Row clicks go to the adapter's handleItemClick with
 * the row's tag, which is the node id.
 */
public class TreeViewList extends ListView {

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AbstractTreeViewAdapter) {
            final AbstractTreeViewAdapter<?> treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    treeAdapter.handleItemClick(view, view.getTag());
                }
            });
        }
    }
}
