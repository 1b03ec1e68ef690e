/*
 * Flattens nested quick comments into a tree for the tree view. Nodes are added depth first, and
 * each gets the next Long ID, which is also its key in a map to its QuickComment. Only TITLE
 * comments have their children walked. The constructor does the whole build, so
 * getTreeStateManager and getLevels are ready as soon as it returns.
 */
package com.dalvotro.inspector;

import com.dalvotro.reporter.report.Report;

import java.util.HashMap;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

public class QuickCommentTreeMapper
{
    private HashMap<Long, Report.QuickComment> mapQuickComments;
    private int levels;
    TreeStateManager<Long> treeStateManager = null;
    public QuickCommentTreeMapper(Report.QuickComment qc )
    {
        mapQuickComments = new HashMap<Long, Report.QuickComment>();
        // -1 means no list has been reached yet, so getLevels reports 0 when nothing was built; a
        // non-null list raises the count even when it is empty.
        levels = -1;

        treeStateManager = buildTreeStateManager(qc);
    }
    public QuickCommentTreeMapper( Report.QuickComments qcs ) {
        mapQuickComments = new HashMap<Long, Report.QuickComment>();
        levels = -1;

        treeStateManager = buildTreeStateManager(qcs);
    }
    Report.QuickComment getQuickComment( long id ) {
        return mapQuickComments.get(id);
    }
    void fillTreeStateManager( int level, Report.QuickComments qcs, final TreeBuilder<Long> treeBuilder ) {
        if ( null != qcs ) {
            if ( level > levels ) {
                levels = level;
            }
            for (Report.QuickComment qc : qcs)
            {
                try
                {
                    // The map's size before the put is the new node's ID, so the tree and the map
                    // agree and IDs run 0, 1, 2 in visit order. A title T with children a and b,
                    // followed by a comment c, gives T=0 at level 0, a=1 and b=2 at level 1, and
                    // c=3 at level 0, and getLevels returns 2.
                    treeBuilder.sequentiallyAddNextNode((long) mapQuickComments.size(), level);
                    mapQuickComments.put((long) mapQuickComments.size(), qc);
                    if (qc.getType() == Report.QUICKCOMMENT_TYPE.TITLE)
                    {
                        Report.QuickComments more = qc.getQuickcomments();
                        if ( null != more ) {
                            fillTreeStateManager(level + 1, more, treeBuilder);
                        }
                    }
                } catch (Exception e)
                {
                    // A failure on one comment is printed, and the loop goes on with the next one.
                    e.printStackTrace();
                }
            }
        }
    }

    TreeStateManager<Long> buildTreeStateManager(Report.QuickComment qc) {
        final InMemoryTreeStateManager<Long> manager = new InMemoryTreeStateManager<Long>();
        final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);

        try
        {
            Report.QuickComments qcs = qc.getQuickcomments();
            fillTreeStateManager(0,qcs,treeBuilder);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return manager;
    }
    TreeStateManager<Long> buildTreeStateManager(Report.QuickComments qcs) {
        final InMemoryTreeStateManager<Long> manager = new InMemoryTreeStateManager<Long>();
        final TreeBuilder<Long> treeBuilder = new TreeBuilder<Long>(manager);
        fillTreeStateManager(0,qcs,treeBuilder);
        return manager;
    }
    public TreeStateManager<Long> getTreeStateManager() {
        return treeStateManager;
    }

    public int getLevels() {
        return levels + 1;
    }

}
