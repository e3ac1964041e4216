package net.braririo.igo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

    @Test
    public void childIndexAndKidLookupStayBelowTheNode() {
        assertEquals(1, NodeId.from(1, 0).getChildIndex()); // root of a collection's second game
        HistoryNode root = new HistoryNode();
        root.setProperties(new HistoryProperties("B[cc]"));
        root.addNode();
        assertNull(root.getKidFor(2, 2)); // its own move is no kid
    }
}
