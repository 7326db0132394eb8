package com.google.firebase.database.snapshot;

/**
 * Leaf node: one value plus a priority node. Leaves order by leaf type first, then by d within
 * one type.
 */
public abstract class g implements Node, Comparable<g> {

    /**
     * Leaf types, in their sort order.
     */
    protected enum b_2 {
        Number,
        String
    }

    protected final Node a_5;

    g(Node priorityNode) {
        this.a_5 = priorityNode;
    }

    public abstract Object getValue();

    /**
     * Compares with another leaf of the same type.
     */
    protected abstract int d(g other);

    protected abstract b_2 l();

    /**
     * The same value with a new priority.
     */
    public abstract g i(Node priority);

    /**
     * The priority prefix of the hash text: empty without a priority, else the priority's own
     * hash text.
     */
    protected String m(Node.b_2 version) {
        String priorityHash = this.a_5.q(version);
        return priorityHash.isEmpty() ? "" : "priority:" + priorityHash + ":";
    }

    @Override
    public int compareTo(g other) {
        if (l() == other.l()) {
            return d(other);
        }
        return l().compareTo(other.l());
    }
}
