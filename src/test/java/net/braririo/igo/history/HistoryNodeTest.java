/*
 * Checks that a node which already has a child becomes the parent of the next node addNode makes,
 * so that node is a variation beside the first child.
 */
package net.braririo.igo.history;

import static org.junit.Assert.assertSame;

import net.braririo.igo.history.impl.HistoryNode;

import org.junit.Test;

/** The list-linked history nodes, on their own. */
@SuppressWarnings("deprecation")
public class HistoryNodeTest {

    @Test
    public void addNodeExtendsTheMainLineThenStartsVariationsBelowTheNode() {
        HistoryNode node = new HistoryNode().addNode();
        node.addNode();
        assertSame(node, node.addNode().getParent());
    }
}
