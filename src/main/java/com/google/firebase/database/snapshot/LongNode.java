/*
 * Holds a 64-bit number leaf with its priority node. Equality, hashCode and hash text all depend
 * on both value and priority, but ordering compares the values alone. LeafNode.compareTo reaches
 * compareLeafValues only after it finds that both leaf types match, and the casts below depend on
 * that check.
 */
package com.google.firebase.database.snapshot;

import com.google.firebase.database.core.utilities.Utilities;

public class LongNode extends LeafNode {

    /**
     * Stored unboxed. The constructor calls longValue on the Long, so a null argument throws
     * NullPointerException.
     */
    private final long value;

    public LongNode(Long value, Node priorityNode) {
        super(priorityNode);
        this.value = value.longValue();
    }

    @Override
    public Object getValue() {
        return Long.valueOf(this.value);
    }

    @Override
    public int hashCode() {
        long value = this.value;
        // Folds the high 32 bits into the low ones, as Long.hashCode does, then adds the
        // priority's hash. Nodes that are equal by value and priority therefore share a hash; for
        // example, 5 with the empty priority gives 5 plus the empty node's hash.
        return ((int) (value ^ (value >>> 32))) + this.priority.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LongNode)) {
            return false;
        }
        LongNode otherLongNode = (LongNode) other;
        return this.value == otherLongNode.value && this.priority.equals(otherLongNode.priority);
    }

    @Override
    protected int compareLeafValues(LeafNode other) {
        // The cast holds because LeafNode.compareTo calls this only when both leaves are of type
        // Number; a direct call with a string leaf throws ClassCastException.
        return compareLeafValues((LongNode) other);
    }

    @Override
    protected LeafNode.LeafType getLeafType() {
        return LeafNode.LeafType.Number;
    }

    protected int compareLeafValues(LongNode other) {
        return Utilities.compareLongs(this.value, other.value);
    }

    @Override
    public String getHashRepresentation(Node.HashVersion version) {
        // The hash text is the priority prefix from getPriorityHash(version) followed by "number:"
        // and the value formatted by Utilities.longToHashString.
        return getPriorityHash(version) + "number:" + Utilities.longToHashString(this.value);
    }

    @Override
    public LongNode updatePriority(Node priority) {
        // Builds a new node rather than changing this one, since value and priority are final.
        return new LongNode(Long.valueOf(this.value), priority);
    }
}
