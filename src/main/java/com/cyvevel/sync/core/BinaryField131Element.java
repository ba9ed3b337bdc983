/*
 * Represents an element of the binary field of degree 131 as three 64-bit coefficient words,
 * lowest word first. Each arithmetic method reads its operands' words and calls the Assertions
 * helpers to multiply, square and reduce. It then wraps a fresh three-word array in a new element,
 * so results share no storage with their inputs, except where negate or squarePow returns this.
 * Operands passed as the interface type must be instances of this class, or the casts fail.
 */
package com.cyvevel.sync.core;

import java.math.BigInteger;

public final class BinaryField131Element extends AbstractFieldElement {

    /**
     * The long[] constructor keeps the caller's array rather than copying it, so changing that
     * array later changes this element.
     */
    public final long[] x;

    public BinaryField131Element(BigInteger x) {
        // Accepts only non-negative values of at most 131 bits, so 2^131, which has 132 bits, is
        // rejected; the throw after the helper call keeps the constructor from completing if that
        // call returns.
        if (x == null || x.signum() < 0 || x.bitLength() > 131)
        {
            Toaster.illegalArgument("x value invalid for SecT131FieldElement");
            throw null;
        }

        this.x = AccessibilityUtils.fromBigInteger64(131, x);
    }

    public BinaryField131Element(long[] x) {
        this.x = x;
    }

    @Override
    public boolean testBitZero() {
        return (x[0] & 1L) != 0;
    }

    @Override
    public BigInteger toBigInteger() {
        return Checks.toBigInteger64(x);
    }

    @Override
    public int getFieldSize() {
        return 131;
    }

    @Override
    public int getBitValue() {
        // XORs three single bits: bit 0 of word 0, bit 59 of word 1 (overall bit 64+59=123) and
        // bit 1 of word 2 (overall bit 129), giving 0 or 1.
        return (int)(x[0] ^ (x[1] >>> 59) ^ (x[2] >>> 1)) & 1;
    }

    @Override
    public boolean isOne() {
        long[] t = x;
        // One means word 0 equals exactly 1 and words 1 and 2 are zero; a value such as 3 already
        // fails the first test.
        if (t[0] == 1L) {
            for (int i = 1;i < 3;i++) {
                if (t[i] != 0L) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isZero() {
        return Checks.isZero64(x);
    }

    @Override
    public StorageUtils add(StorageUtils b) {
        // Addition in characteristic two is wordwise XOR with no carries, so adding an element to
        // itself gives zero.
        long[] t1 = x, t2 = ((BinaryField131Element)b).x;
        long u0 = t1[0] ^ t2[0];
        long u1 = t1[1] ^ t2[1];
        long u2 = t1[2] ^ t2[2];
        long[] z = { u0, u1, u2 };
        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils addOne() {
        long[] t1 = x;
        // Adding one flips only the lowest coefficient bit.
        long u0 = t1[0] ^ 1L;
        long u1 = t1[1];
        long u2 = t1[2];
        long[] z = { u0, u1, u2 };
        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils multiply(StorageUtils b) {
        long[] z = new long[3];
        Assertions.multiply(x, ((BinaryField131Element)b).x, z);
        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils multiplyAddSub(StorageUtils b, StorageUtils c0, StorageUtils c1)
    {
        long[] a = x;
        long[] bx = ((BinaryField131Element)b).x;
        long[] c0x = ((BinaryField131Element)c0).x;
        long[] c1x = ((BinaryField131Element)c1).x;

        // Both products are summed unreduced in the wide ab buffer and reduced once at the end,
        // giving a*b + c0*c1 with a single reduction.
        long[] ab = new long[5];
        long[] c = new long[8];

        Assertions.implMultiply(a, bx, c);
        Assertions.addExt(ab, c, ab);

        long[] d = new long[8];
        Assertions.implMultiply(c0x, c1x, d);
        Assertions.addExt(ab, d, ab);

        long[] z = new long[3];
        Assertions.reduce(ab, z);

        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils divide(StorageUtils b) {
        // A zero divisor reaches invert's illegal-state path.
        return multiply(b.invert());
    }

    @Override
    public StorageUtils negate() {
        // In characteristic two every element is its own negative, so the same instance is
        // returned.
        return this;
    }

    @Override
    public StorageUtils square() {
        long[] z = new long[3];
        // The square is formed at double length in t, then reduced into the three result words.
        long[] t = new long[5];
        Assertions.implSquare(x, t);
        Assertions.reduce(t, z);
        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils squarePow(int pow) {
        // A zero or negative count means no squaring, and this instance is returned unchanged.
        if (pow < 1)
        {
            return this;
        }

        long[] x1 = x, z = new long[3];
        Assertions.squareN(pow, x1, z);
        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils squareMinusProduct(StorageUtils x, StorageUtils y) {
        // characteristic two: minus and plus coincide
        long[] ax = this.x;
        long[] xx = ((BinaryField131Element)x).x;
        long[] yx = ((BinaryField131Element)y).x;

        // this squared and x*y are accumulated unreduced in tt and reduced once, giving this^2 +
        // x*y.
        long[] tt = new long[5];
        long[] aa = new long[5];
        Assertions.implSquare(ax, aa);
        Assertions.addExt(tt, aa, tt);

        long[] xy = new long[8];
        Assertions.implMultiply(xx, yx, xy);
        Assertions.addExt(tt, xy, tt);

        long[] z = new long[3];
        Assertions.reduce(tt, z);
        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils invert()
    {
        long[] z = new long[3];
        long[] x1 = x;
        // Zero has no inverse, so it takes the illegal-state path instead of the exponent chain.
        if (Checks.isZero64(x1)) {
            Unsupported.throwIllegalState();
            return null;
        }

        // Itoh-Tsujii inversion

        long[] t1 = new long[3];
        long[] t2 = new long[3];

        // Each square-and-multiply step doubles the run of ones in the exponent: t1 = x^3, t2 =
        // x^(2^4-1), t1 = x^(2^8-1), t2 = x^(2^16-1), t1 = x^(2^32-1) and t2 = x^(2^64-1).
        long[] c = new long[5];
        Assertions.implSquare(x1, c);
        Assertions.reduce(c, t1);
        Assertions.multiply(t1, x1, t1);
        Assertions.squareN(2, t1, t2);
        Assertions.multiply(t2, t1, t2);
        Assertions.squareN(4, t2, t1);
        Assertions.multiply(t1, t2, t1);
        Assertions.squareN(8, t1, t2);
        Assertions.multiply(t2, t1, t2);
        Assertions.squareN(16, t2, t1);
        Assertions.multiply(t1, t2, t1);
        Assertions.squareN(32, t1, t2);
        Assertions.multiply(t2, t1, t2);

        // Squaring and multiplying by x gives x^(2^65-1); squaring that 65 times and multiplying
        // by itself gives x^(2^130-1).
        c = new long[5];
        Assertions.implSquare(t2, c);
        Assertions.reduce(c, t2);
        Assertions.multiply(t2, x1, t2);
        Assertions.squareN(65, t2, t1);
        Assertions.multiply(t1, t2, t1);

        // A final squaring gives x^(2^131-2), which is the inverse because every nonzero x
        // satisfies x^(2^131-1) = 1.
        c = new long[5];
        Assertions.implSquare(t1, c);
        Assertions.reduce(c, z);

        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils traceSquare()
    {
        long[] z = new long[3];
        long[] t = new long[5];

        long[] x1 = x;
        z[0] = x1[0];
        z[1] = x1[1];
        z[2] = x1[2];

        // The loop runs 65 times (i = 1, 3, ..., 129), and each pass squares twice and adds x, so
        // z ends as the sum of 66 terms x^(4^k) for k from 0 to 65.
        for (int i = 1; i < 131; i += 2)
        {
            Assertions.implSquare(z, t);
            Assertions.reduce(t, z);
            Assertions.implSquare(z, t);
            Assertions.reduce(t, z);
            z[0] ^= x1[0];
            z[1] ^= x1[1];
            z[2] ^= x1[2];
        }

        return new BinaryField131Element(z);
    }

    @Override
    public StorageUtils sqrtHalfTrace()
    {
        long[] z = new long[3];
        long[] t0 = new long[3];

        long[] x1 = x;

        // t0 gathers the upper 32-bit halves of the three unshuffled words and is multiplied by
        // ROOT_Z; the lower halves are then packed the same way and XORed into that product.
        long c0 = Checks.unshuffle(x1[0]);
        long c1 = Checks.unshuffle(x1[1]);
        long c2 = Checks.unshuffle(x1[2]);

        t0[0] = (c1 & 0xFFFFFFFF00000000L) | (c0 >>> 32);
        t0[1] = (c2 >>> 32);

        Assertions.multiply(t0, Assertions.ROOT_Z, z);

        z[0] ^= (c0 & 0xFFFFFFFFL) | (c1 << 32);
        z[1] ^= (c2 & 0xFFFFFFFFL);

        return new BinaryField131Element(z);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof BinaryField131Element))
        {
            return false;
        }

        long[] bx = ((BinaryField131Element)obj).x;

        // Compares the three words from high to low and stops at the first difference.
        for (int i = 2; i >= 0; --i)
        {
            if (x[i] != bx[i])
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return 131832 ^ AccessibilityUtils.arrayHash(x, 3);
    }
}
