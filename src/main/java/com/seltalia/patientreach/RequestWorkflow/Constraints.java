/*
 * A pair of two identifiers used as a hash map key for cached lookups. Two pairs are equal when
 * both identifiers match position by position.
 */
package com.seltalia.patientreach.RequestWorkflow;

public class Constraints {
    /**
     * Lazily cached hash, where 0 means not yet computed. A pair whose real hash is 0 is therefore
     * recomputed on every call.
     */
    private volatile int hashCode = 0;
    private final Identifier firstConstraint;
    private final Identifier secondConstraint;

    Constraints(Identifier firstConstraint, Identifier secondConstraint) {
        this.firstConstraint = firstConstraint;
        this.secondConstraint = secondConstraint;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Constraints)) {
            return false;
        }
        Constraints other = (Constraints) obj;
        if (other.firstConstraint.equals(this.firstConstraint) && other.secondConstraint.equals(this.secondConstraint)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (this.hashCode == 0) {
            // For example, component hashes 1 and 2 give (1 + 629) * 37 + 2 = 23312.
            this.hashCode = ((this.firstConstraint.hashCode() + 629) * 37) + this.secondConstraint.hashCode();
        }
        return this.hashCode;
    }
}
