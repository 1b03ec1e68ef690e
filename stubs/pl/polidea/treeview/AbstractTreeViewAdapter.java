// Stand-in for the third-party tree list library pl.polidea.treeview (not served by any
// registry here), written from this app's callers.

package pl.polidea.treeview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter showing the visible nodes of a tree. Each row wraps the subclass's view in a
 * horizontal LinearLayout indented by level, with a "+"/"-" indicator for nodes with children.
 * The row's tag is the node id.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT_DP = 20;
    private static final int INDICATOR_DP = 24;

    private final Context context;
    private final TreeStateManager<T> manager;
    private final int numberOfLevels;

    public AbstractTreeViewAdapter(Context context, TreeStateManager<T> manager, int numberOfLevels) {
        this.context = context;
        this.manager = manager;
        this.numberOfLevels = numberOfLevels;
    }

    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Context getContext() {
        return context;
    }

    protected TreeStateManager<T> getManager() {
        return manager;
    }

    public T getTreeId(int position) {
        return manager.getVisibleList().get(position);
    }

    /**
     * Expands a collapsed node with children, or collapses an expanded one.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        T treeId = (T) id;
        TreeNodeInfo<T> info = manager.getNodeInfo(treeId);
        if (info.isWithChildren()) {
            if (info.isExpanded()) {
                manager.collapseChildren(treeId);
            } else {
                manager.expandDirectChildren(treeId);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return manager.getVisibleList().size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(int position) {
        return manager.getNodeInfo(getTreeId(position)).getLevel();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        T id = getTreeId(position);
        TreeNodeInfo<T> info = manager.getNodeInfo(id);
        LinearLayout row;
        TextView indicator;
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 2) {
            row = (LinearLayout) convertView;
            indicator = (TextView) row.getChildAt(0);
            View oldChild = row.getChildAt(1);
            View child = updateView(oldChild, info);
            if (child != oldChild) {
                row.removeViewAt(1);
                addChild(row, child);
            }
        } else {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            indicator = new TextView(context);
            indicator.setGravity(Gravity.CENTER);
            row.addView(indicator, new LinearLayout.LayoutParams(dp(INDICATOR_DP),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            addChild(row, getNewChildView(info));
        }
        // The expand state is shown as "+" or "-" text in a TextView here, whereas the library
        // draws expanded and collapsed images as the indicator.
        if (!info.isWithChildren()) {
            indicator.setText("");
        } else {
            indicator.setText(info.isExpanded() ? "-" : "+");
        }
        row.setPadding(info.getLevel() * dp(INDENT_DP), 0, 0, 0);
        row.setTag(id);
        return row;
    }

    private void addChild(LinearLayout row, View child) {
        row.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
