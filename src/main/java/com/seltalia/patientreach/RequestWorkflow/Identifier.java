/*
 * Wraps any value as a stage choice, with null standing for no choice. Two none identifiers are
 * equal and hash to 0. Other identifiers compare using the wrapped value's equals and hashCode.
 */
package com.seltalia.patientreach.RequestWorkflow;

public class Identifier {
    private final Object primitiveIdentifier;
    private final boolean noIdentifier;

    public Identifier(Object primitiveIdentifier) {
        if (primitiveIdentifier == null) {
            this.primitiveIdentifier = null;
            this.noIdentifier = true;
            return;
        }
        this.primitiveIdentifier = primitiveIdentifier;
        this.noIdentifier = false;
    }

    public static Identifier none() {
        return new Identifier(null);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Identifier)) {
            return false;
        }
        Identifier other = (Identifier) obj;
        // A none identifier equals only another none. A non-none identifier falls through to the
        // value comparison, which is false against none because the other's value is null.
        if (this.noIdentifier && other.noIdentifier) {
            return true;
        }
        if (this.noIdentifier) {
            return false;
        }
        if (!this.primitiveIdentifier.equals(other.primitiveIdentifier)) {
            return false;
        }
        return true;
    }

    public Object getPrimitiveIdentifier() {
        return this.primitiveIdentifier;
    }

    @Override
    public int hashCode() {
        return this.noIdentifier ? 0 : this.primitiveIdentifier.hashCode();
    }
}
