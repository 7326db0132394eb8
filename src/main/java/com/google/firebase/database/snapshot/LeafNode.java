package com.google.firebase.database.snapshot;

/**
 * Leaf node: one value plus a priority node. Leaves order by leaf type first, then by
 * compareLeafValues within one type.
 */
public abstract class LeafNode implements Node, Comparable<LeafNode> {

    /**
     * Leaf types, in their sort order.
     */
    protected enum LeafType {
        /**
         * compareTo uses the declaration order, so every number sorts before every string.
         * Reordering these constants flips that.
         */
        Number,
        String
    }

    protected final Node priority;

    LeafNode(Node priorityNode) {
        this.priority = priorityNode;
    }

    public abstract Object getValue();

    /**
     * Compares with another leaf of the same type.
     */
    protected abstract int compareLeafValues(LeafNode other);

    protected abstract LeafType getLeafType();

    /**
     * The same value with a new priority.
     */
    public abstract LeafNode updatePriority(Node priority);

    /**
     * The priority prefix of the hash text: empty without a priority, else the priority's own
     * hash text.
     */
    protected String getPriorityHash(Node.HashVersion version) {
        String priorityHash = this.priority.getHashRepresentation(version);
        // For example, a priority of LongNode 1 gives "priority:number:1:" in front of the leaf's
        // own text.
        return priorityHash.isEmpty() ? "" : "priority:" + priorityHash + ":";
    }

    @Override
    public int compareTo(LeafNode other) {
        // Values are compared only for the same type, because each compareLeafValues casts the
        // other leaf to its own class. A mixed pair would otherwise throw ClassCastException.
        if (getLeafType() == other.getLeafType()) {
            return compareLeafValues(other);
        }
        return getLeafType().compareTo(other.getLeafType());
    }
}
