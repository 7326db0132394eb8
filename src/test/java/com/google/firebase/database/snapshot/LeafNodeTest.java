/*
 * Checks the number and string leaves through their public behaviour. Equality and hashCode must
 * depend on both value and priority, and updatePriority must return a distinct node. Numbers must
 * order before strings and by value within a type. Hash text must put the priority prefix before
 * the value in each version. The shared empty node serves as the bottom priority; its hash text is
 * empty, so it adds no prefix.
 */
package com.google.firebase.database.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Number and string leaves with and without a priority. */
public class LeafNodeTest {

    static final Node NONE = EmptyNode.INSTANCE;

    @Test
    public void valueEqualityAndHashIncludeThePriority() {
        LongNode five = new LongNode(5L, NONE);
        assertEquals(5L, five.getValue());
        assertEquals(new LongNode(5L, NONE), five);
        assertEquals(new LongNode(5L, NONE).hashCode(), five.hashCode());
        assertNotEquals(new LongNode(6L, NONE), five);

        StringNode text = new StringNode("a", NONE);
        assertEquals("a", text.getValue());
        // updatePriority returns a new node, so five keeps its empty priority and differs from the
        // result.
        LongNode prioritised = five.updatePriority(text);
        assertNotEquals(five, prioritised);
        assertEquals(new LongNode(5L, new StringNode("a", NONE)), prioritised);
        assertEquals(new LongNode(5L, new StringNode("a", NONE)).hashCode(), prioritised.hashCode());
        assertEquals(new StringNode("a", five), text.updatePriority(five));
        // text keeps its empty priority, so it is unequal to the copy that carries five as its
        // priority.
        assertNotEquals(text, text.updatePriority(five));
    }

    @Test
    public void leavesOrderByValueWithinATypeAndNumbersBeforeStrings() {
        assertTrue(new LongNode(-3L, NONE).compareTo(new LongNode(2L, NONE)) < 0);
        assertTrue(new StringNode("B", NONE).compareTo(new StringNode("a", NONE)) < 0);
        // Type decides before value: the number 100 sorts before the string "1" because Number
        // precedes String in LeafType.
        assertTrue(new LongNode(100L, NONE).compareTo(new StringNode("1", NONE)) < 0);
        assertTrue(new StringNode("1", NONE).compareTo(new LongNode(100L, NONE)) > 0);
    }

    @Test
    public void hashTextCarriesThePriorityAndTheVersionsStringForm() {
        assertEquals("number:7", new LongNode(7L, NONE).getHashRepresentation(Node.HashVersion.V1));
        // The priority's own hash text, number:1, is wrapped as priority:number:1: and placed in
        // front; number text is the same under both versions.
        assertEquals("priority:number:1:number:7", new LongNode(7L, new LongNode(1L, NONE)).getHashRepresentation(Node.HashVersion.V2));
        StringNode quoted = new StringNode("say \"hi\"", NONE);
        assertEquals("string:say \"hi\"", quoted.getHashRepresentation(Node.HashVersion.V1));
        assertEquals("string:\"say \\\"hi\\\"\"", quoted.getHashRepresentation(Node.HashVersion.V2));
        // Under V2 the priority string is quoted too, because the version is passed down to the
        // priority's hash text.
        assertEquals("priority:string:\"p\":string:\"x\"", new StringNode("x", new StringNode("p", NONE)).getHashRepresentation(Node.HashVersion.V2));
    }
}
