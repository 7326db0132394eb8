/*
 * Holds a text leaf with its priority. Equality, hashing and ordering follow the same pattern as
 * the number leaf, but over String values. Hash text is the one part that depends on the version,
 * and in both versions the priority prefix comes first. getPriorityHash receives the same version,
 * so a string priority is written in that version's form too.
 */
package com.google.firebase.database.snapshot;

import com.google.firebase.database.core.utilities.Utilities;

public class StringNode extends LeafNode {

    private final String value;

    public StringNode(String stringValue, Node priorityNode) {
        super(priorityNode);
        this.value = stringValue;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        // Adds the value's hash to the priority's hash, matching equals, which checks both, so
        // equal nodes get equal hash codes.
        return this.value.hashCode() + this.priority.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StringNode)) {
            return false;
        }
        StringNode otherStringNode = (StringNode) other;
        return this.value.equals(otherStringNode.value) && this.priority.equals(otherStringNode.priority);
    }

    @Override
    protected int compareLeafValues(LeafNode other) {
        return compareLeafValues((StringNode) other);
    }

    @Override
    protected LeafNode.LeafType getLeafType() {
        return LeafNode.LeafType.String;
    }

    protected int compareLeafValues(StringNode other) {
        // String.compareTo orders by UTF-16 code units, so uppercase sorts before lowercase: "B"
        // (66) comes before "a" (97).
        return this.value.compareTo(other.value);
    }

    @Override
    public String getHashRepresentation(Node.HashVersion version) {
        // V1 appends the raw text, while V2 passes it through Utilities.stringHashV2Representation
        // first, so the two versions can produce different hash input for the same string. Any
        // other version throws.
        switch (version) {
            case V1:
                // For the text say "hi" with no priority, this gives string:say "hi" with the
                // quotes left bare.
                return getPriorityHash(version) + "string:" + this.value;
            case V2:
                // The same text gives string:"say \"hi\"": the whole value is wrapped in quotes
                // and each inner quote is escaped.
                return getPriorityHash(version) + "string:" + Utilities.stringHashV2Representation(this.value);
            default:
                throw new IllegalArgumentException("Invalid hash version for string node: " + version);
        }
    }

    @Override
    public StringNode updatePriority(Node priority) {
        // Keeps the same value and only swaps the priority; the receiver is left unchanged.
        return new StringNode(this.value, priority);
    }
}
