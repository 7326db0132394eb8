package com.google.firebase.database.snapshot;

/**
 * The node with nothing in it; a leaf holds it as its priority when it has none.
 */
public final class EmptyNode implements Node {

    /**
     * The only instance, since the constructor is private.
     */
    public static final EmptyNode INSTANCE = new EmptyNode();

    private EmptyNode() {
    }

    @Override
    public String getHashRepresentation(Node.HashVersion version) {
        // LeafNode.getPriorityHash takes empty text to mean no priority and leaves the prefix out.
        return "";
    }
}
