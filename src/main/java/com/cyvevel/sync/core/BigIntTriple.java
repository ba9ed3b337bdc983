/*
 * Mutable holder for three BigInteger values that compares and hashes by value.
 */
package com.cyvevel.sync.core;

import java.math.BigInteger;

public final class BigIntTriple {
    public BigInteger first;
    public BigInteger second;
    public BigInteger third;

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BigIntTriple)) {
            return false;
        }
        BigIntTriple other = (BigIntTriple) obj;
        BigInteger thirdField = this.third;
        // A null third matches only a null third. first and second are dereferenced on both
        // objects without checks, so both must be set before equals is called.
        if (thirdField != null ? thirdField.equals(other.third) : other.third == null) {
            return other.second.equals(this.second) && other.first.equals(this.first);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes are combined with XOR and a null third adds 0. Swapping first and second gives
        // the same hash, which is allowed because equals still tells the two apart.
        int hash = this.second.hashCode() ^ this.first.hashCode();
        BigInteger thirdField = this.third;
        return (thirdField != null ? thirdField.hashCode() : 0) ^ hash;
    }
}
