// Stand-in for the third-party tree list library pl.polidea.treeview (not served by any
// registry here), written from this app's callers.

package pl.polidea.treeview;

import java.util.List;

/**
 * Holds the tree's structure and which nodes are visible.
 */
public interface TreeStateManager<T> {

    /**
     * Adds id as the last child of parent, or as the last top-level node when parent is null.
     */
    void addChild(T parent, T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * The visible nodes in depth-first order.
     */
    List<T> getVisibleList();

    /**
     * Makes the node's direct children visible.
     */
    void expandDirectChildren(T id);

    /**
     * Hides all of the node's descendants.
     */
    void collapseChildren(T id);
}
