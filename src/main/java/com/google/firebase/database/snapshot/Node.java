package com.google.firebase.database.snapshot;

/**
 * A node of a snapshot tree.
 */
public interface Node {

    /**
     * Hash text versions: V1 takes string values as they are, V2 in their l.j form.
     */
    enum b_2 {
        V1,
        V2
    }

    /**
     * The text this node's hash is built from; empty for the empty node.
     */
    String q(b_2 version);
}
