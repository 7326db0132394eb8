package com.google.firebase.database.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: number and string leaves with and without a priority. */
public class LeafNodeTest {

    static final Node NONE = EmptyNode.INSTANCE;

    @Test
    public void valueEqualityAndHashIncludeThePriority() {
        h five = new h(5L, NONE);
        assertEquals(5L, five.getValue());
        assertEquals(new h(5L, NONE), five);
        assertEquals(new h(5L, NONE).hashCode(), five.hashCode());
        assertNotEquals(new h(6L, NONE), five);

        j text = new j("a", NONE);
        assertEquals("a", text.getValue());
        h prioritised = five.i(text);
        assertNotEquals(five, prioritised);
        assertEquals(new h(5L, new j("a", NONE)), prioritised);
        assertEquals(new h(5L, new j("a", NONE)).hashCode(), prioritised.hashCode());
        assertEquals(new j("a", five), text.i(five));
        assertNotEquals(text, text.i(five));
    }

    @Test
    public void leavesOrderByValueWithinATypeAndNumbersBeforeStrings() {
        assertTrue(new h(-3L, NONE).compareTo(new h(2L, NONE)) < 0);
        assertTrue(new j("B", NONE).compareTo(new j("a", NONE)) < 0);
        assertTrue(new h(100L, NONE).compareTo(new j("1", NONE)) < 0);
        assertTrue(new j("1", NONE).compareTo(new h(100L, NONE)) > 0);
    }

    @Test
    public void hashTextCarriesThePriorityAndTheVersionsStringForm() {
        assertEquals("number:7", new h(7L, NONE).q(Node.b_2.V1));
        assertEquals("priority:number:1:number:7", new h(7L, new h(1L, NONE)).q(Node.b_2.V2));
        j quoted = new j("say \"hi\"", NONE);
        assertEquals("string:say \"hi\"", quoted.q(Node.b_2.V1));
        assertEquals("string:\"say \\\"hi\\\"\"", quoted.q(Node.b_2.V2));
        assertEquals("priority:string:\"p\":string:\"x\"", new j("x", new j("p", NONE)).q(Node.b_2.V2));
    }
}
