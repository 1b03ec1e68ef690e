// Stand-in for the third-party tree list library pl.polidea.treeview (not served by any
// registry here), written from this app's callers.

package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a tree from nodes given in depth-first order with their levels.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    // The ids on the path to the last added node, one per level.
    private final List<T> path = new ArrayList<T>();

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Adds a node after the previous one. A child comes right after its parent at the parent's
     * level + 1; siblings share a level. Any other level jump is rejected.
     */
    public void sequentiallyAddNextNode(T id, int level) {
        if (level < 0 || level > path.size()) {
            throw new IllegalArgumentException("Invalid level " + level + " for node " + id
                    + "; expected 0.." + path.size());
        }
        T parent = level == 0 ? null : path.get(level - 1);
        manager.addChild(parent, id);
        while (path.size() > level) {
            path.remove(path.size() - 1);
        }
        path.add(id);
    }
}
