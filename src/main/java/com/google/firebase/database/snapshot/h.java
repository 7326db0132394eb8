package com.google.firebase.database.snapshot;

import p0.l;

/**
 * Number leaf that holds a long value plus a priority node; equality, hashing and ordering all use
 * both.
 */
public class h extends g {

    private final long c;

    public h(Long value, Node priorityNode) {
        super(priorityNode);
        this.c = value.longValue();
    }

    @Override
    public Object getValue() {
        return Long.valueOf(this.c);
    }

    @Override
    public int hashCode() {
        long value = this.c;
        // Folds the long the same way Long.hashCode does, then adds the priority's hash so nodes
        // differing only in priority usually hash apart.
        return ((int) (value ^ (value >>> 32))) + this.a_5.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof h)) {
            return false;
        }
        h otherLongNode = (h) other;
        return this.c == otherLongNode.c && this.a_5.equals(otherLongNode.a_5);
    }

    @Override
    protected int d(g other) {
        return p((h) other);
    }

    @Override
    protected g.b_2 l() {
        return g.b_2.Number;
    }

    protected int p(h o1) {
        return l.b(this.c, o1.c);
    }

    @Override
    public String q(Node.b_2 version) {
        // The hash text is the priority prefix from m(version) followed by "number:" and the value
        // formatted by l.c.
        return m(version) + "number:" + l.c(this.c);
    }

    @Override
    public h i(Node priority) {
        return new h(Long.valueOf(this.c), priority);
    }
}
