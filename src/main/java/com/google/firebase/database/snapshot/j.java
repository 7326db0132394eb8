package com.google.firebase.database.snapshot;

import p0.l;

/**
 * String leaf that holds the text plus a priority node; equality, hashing and ordering all use
 * both.
 */
public class j extends g {

    private final String c;

    public j(String stringValue, Node priorityNode) {
        super(priorityNode);
        this.c = stringValue;
    }

    @Override
    public Object getValue() {
        return this.c;
    }

    @Override
    public int hashCode() {
        // The stored string must be non-null, or hashing, equals and ordering throw
        // NullPointerException.
        return this.c.hashCode() + this.a_5.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof j)) {
            return false;
        }
        j otherStringNode = (j) other;
        return this.c.equals(otherStringNode.c) && this.a_5.equals(otherStringNode.a_5);
    }

    @Override
    protected int d(g other) {
        return p((j) other);
    }

    @Override
    protected g.b_2 l() {
        return g.b_2.String;
    }

    protected int p(j o1) {
        // Lexicographic String.compareTo order, which is case-sensitive.
        return this.c.compareTo(o1.c);
    }

    @Override
    public String q(Node.b_2 version) {
        // V1 appends the raw text, while V2 passes it through l.j first, so the two versions can
        // produce different hash input for the same string. Any other version throws.
        switch (version) {
            case V1:
                return m(version) + "string:" + this.c;
            case V2:
                return m(version) + "string:" + l.j(this.c);
            default:
                throw new IllegalArgumentException("Invalid hash version for string node: " + version);
        }
    }

    @Override
    public j i(Node priority) {
        return new j(this.c, priority);
    }
}
