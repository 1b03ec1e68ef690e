// Stand-in for the third-party tree list library pl.polidea.treeview (not served by any
// registry here), written from this app's callers.

package pl.polidea.treeview;

/**
 * Read-only snapshot of one node: its id, level, and whether it has children and is expanded.
 */
public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
