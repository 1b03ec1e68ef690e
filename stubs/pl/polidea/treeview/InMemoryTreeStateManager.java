// Stand-in for the third-party tree list library pl.polidea.treeview (not served by any
// registry here), written from this app's callers.

package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tree in memory. New nodes start visible, so the tree opens fully expanded.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    /**
     * Keeps nodes in a map keyed by id, under a hidden root at level -1 so that top-level nodes
     * get level 0. addChild rejects null or duplicate ids, and any unknown id throws
     * IllegalArgumentException. getVisibleList walks the visible children depth-first and skips
     * the whole subtree under a hidden node.
     */
    private static class Node<T> {
        final T id;
        final int level;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        boolean visible = true;

        Node(T id, int level) {
            this.id = id;
            this.level = level;
        }
    }

    private final Node<T> root = new Node<T>(null, -1);
    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();

    public InMemoryTreeStateManager() {
    }

    @Override
    public void addChild(T parent, T id) {
        if (id == null) {
            throw new IllegalArgumentException("Node id must not be null");
        }
        if (nodes.containsKey(id)) {
            throw new IllegalArgumentException("Node already in tree: " + id);
        }
        Node<T> parentNode = parent == null ? root : getNode(parent);
        Node<T> node = new Node<T>(id, parentNode.level + 1);
        parentNode.children.add(node);
        nodes.put(id, node);
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = getNode(id);
        boolean withChildren = !node.children.isEmpty();
        boolean expanded = withChildren && node.children.get(0).visible;
        return new TreeNodeInfo<T>(id, node.level, withChildren, expanded);
    }

    @Override
    public List<T> getVisibleList() {
        List<T> list = new ArrayList<T>();
        addVisible(root, list);
        return list;
    }

    @Override
    public void expandDirectChildren(T id) {
        for (Node<T> child : getNode(id).children) {
            child.visible = true;
        }
    }

    @Override
    public void collapseChildren(T id) {
        hideDescendants(getNode(id));
    }

    private Node<T> getNode(T id) {
        Node<T> node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("No such node: " + id);
        }
        return node;
    }

    private void addVisible(Node<T> node, List<T> list) {
        for (Node<T> child : node.children) {
            if (child.visible) {
                list.add(child.id);
                addVisible(child, list);
            }
        }
    }

    private void hideDescendants(Node<T> node) {
        for (Node<T> child : node.children) {
            child.visible = false;
            hideDescendants(child);
        }
    }
}
