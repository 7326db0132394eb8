package com.google.firebase.database.snapshot;

/**
 * A node of a snapshot tree.
 */
public interface Node {

    /**
     * Hash text versions: V1 takes string values as they are, V2 in their
     * Utilities.stringHashV2Representation form.
     */
    enum HashVersion {
        /**
         * A LongNode's own text is the same in both versions. The texts differ only where a string
         * value appears, in the leaf or in its priority.
         */
        V1,
        V2
    }

    /**
     * The text this node's hash is built from; empty for the empty node.
     */
    String getHashRepresentation(HashVersion version);
}
