/*
 * Element of the binary field GF(2^409), stored as seven 64-bit limbs with limb 0 least
 * significant, as toBigInteger shows. Addition is a limb-wise XOR. Multiplication and squaring go
 * through Gf2m409Field: results are built in 13-limb extended buffers and then reduced to seven
 * limbs. Each operation returns a new element, except squareRepeated with a count below 1 and
 * normalize, which return this. No method changes x after construction.
 */
package com.cyvevel.sync.core;

import java.math.BigInteger;

/**
 * Element of the binary field GF(2^409), held as seven 64-bit limbs.
 */
public final class Gf2m409FieldElement extends AbstractFieldElement
{
    public final long[] x;

    public Gf2m409FieldElement(BigInteger x)
    {
        // Accepts only non-null, non-negative values of at most 409 bits, which is what fits the
        // field.
        if (x == null || x.signum() < 0 || x.bitLength() > 409)
        {
            Toaster.illegalArgument("x value invalid for SecT409FieldElement");
            throw null;
        }

        this.x = AccessibilityUtils.fromBigInteger(409, x);
    }

    @Override
    public final EmptyBuffer square()
    {
        // Seven limbs (448 bits) hold a reduced element. Thirteen limbs (832 bits) hold an
        // unreduced square or product of degree up to 816.
        long[] z = new long[7];
        long[] ext = new long[13];
        Gf2m409Field.squareExt(x, ext);
        Gf2m409Field.reduce(ext, z);
        return new Gf2m409FieldElement(z);
    }

    @Override
    public final EmptyBuffer squareAddProduct(EmptyBuffer a, EmptyBuffer b)
    {
        long[] la = ((Gf2m409FieldElement)a).x;
        long[] lb = ((Gf2m409FieldElement)b).x;

        long[] TT = new long[13];
        long[] tt = new long[13];

        // XORing tt into the all-zero TT just copies the square, so the product can then be
        // accumulated on top of it.
        Gf2m409Field.squareExt(this.x, tt);

        for (int i = 0; i < 13; ++i)
        {
            TT[i] ^= tt[i];
        }

        // The product buffer has 14 limbs, but only the low 13 are folded in; they cover every bit
        // of a product of degree up to 816.
        long[] product = new long[14];
        Gf2m409Field.multiplyExt(la, lb, product);

        // The sum this^2 + a*b is built unreduced, so only one reduction is needed at the end.
        for (int i = 0; i < 13; ++i)
        {
            TT[i] ^= product[i];
        }

        long[] z = new long[7];
        Gf2m409Field.reduce(TT, z);

        return new Gf2m409FieldElement(z);
    }

    @Override
    public final EmptyBuffer squareRepeated(int count)
    {
        // A count of zero or less means no squaring, so the element itself is returned.
        if (count < 1)
        {
            return this;
        }

        long[] z = new long[7];
        Gf2m409Field.squareN(count, x, z);

        return new Gf2m409FieldElement(z);
    }

    @Override
    public final int getFieldSize()
    {
        return 409;
    }

    @Override
    public final boolean testBitZero()
    {
        return (x[0] & 1L) != 0L;
    }

    @Override
    public final BigInteger toBigInteger()
    {
        // Holds 56 bytes, 8 per limb, big-endian: limb i is written at offset (6 - i) * 8, so limb
        // 6 fills bytes 0 to 7 and limb 0 fills bytes 48 to 55.
        byte[] bs = new byte[56];
        for (int i = 0; i < 7; ++i)
        {
            long limb = x[i];
            if (limb != 0L)
            {
                Assertions.longToBigEndian(limb, bs, (6 - i) << 3);
            }
        }
        // Signum 1 makes the result non-negative even when the top byte has its high bit set.
        return new BigInteger(1, bs);
    }

    @Override
    public final EmptyBuffer invert()
    {
        long[] z = new long[7];
        // The loop only looks for a nonzero limb; the chain runs at most once and returns from
        // inside the loop.
        for (int i = 0; i < 7; ++i)
        {
            long[] x = this.x;
            if (x[i] != 0L)
            {
                long[] t0 = new long[7];
                long[] t1 = new long[7];
                long[] t2 = new long[7];
                long[] ext = new long[13];

                // Itoh-Tsujii inversion through an addition chain of squarings and multiplications
                Gf2m409Field.squareExt(x, ext);
                // Tracing the exponents: t0 goes x^2, x^6, x^14, x^126 and then 2(2^12-1); t2
                // becomes 2(2^24-1); the steps that follow build 2^24*2(2^384-1). Multiplying by
                // t2 gives 2^409-2, and for nonzero x, x^(2^409-2) is its inverse.
                Gf2m409Field.reduce(ext, t0);
                Gf2m409Field.squareN(1, t0, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.squareN(1, t1, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.squareN(3, t0, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.squareN(6, t0, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.squareN(12, t0, t1);
                Gf2m409Field.multiply(t0, t1, t2);
                Gf2m409Field.squareN(24, t2, t0);
                Gf2m409Field.squareN(24, t0, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.squareN(48, t0, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.squareN(96, t0, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.squareN(192, t0, t1);
                Gf2m409Field.multiply(t0, t1, t0);
                Gf2m409Field.multiply(t0, t2, z);
                return new Gf2m409FieldElement(z);
            }
        }

        // Reached only when every limb is zero; zero has no inverse.
        Unsupported.throwIllegalState();
        return null;
    }

    @Override
    public final boolean isOne()
    {
        long[] z = this.x;

        // The value one has limb 0 equal to 1 and all higher limbs zero.
        if (z[0] == 1L)
        {
            for (int i = 1; i < 7; ++i)
            {
                if (z[i] != 0L)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final EmptyBuffer halfTrace()
    {
        long[] tt = new long[7];
        long[] ext = new long[13];
        long[] ux = this.x;

        // The accumulator starts as a copy of x so the input limbs stay untouched.
        tt[0] = ux[0];
        tt[1] = ux[1];
        tt[2] = ux[2];
        tt[3] = ux[3];
        tt[4] = ux[4];
        tt[5] = ux[5];
        tt[6] = ux[6];
        // Runs for i = 1, 3, ..., 407, which is 204 passes. Each pass computes tt^4 + x, so the
        // result is x + x^4 + x^16 + ... + x^(4^204), whose last exponent is 2^408.
        for (int i = 1; i < 409; i += 2)
        {
            Gf2m409Field.squareExt(tt, ext);
            Gf2m409Field.reduce(ext, tt);
            Gf2m409Field.squareExt(tt, ext);
            Gf2m409Field.reduce(ext, tt);
            tt[0] ^= ux[0];
            tt[1] ^= ux[1];
            tt[2] ^= ux[2];
            tt[3] ^= ux[3];
            tt[4] ^= ux[4];
            tt[5] ^= ux[5];
            tt[6] ^= ux[6];
        }
        return new Gf2m409FieldElement(tt);
    }

    @Override
    public final int getLowBit()
    {
        // Returns the same bit as testBitZero, as an int.
        return (int)x[0] & 1;
    }

    @Override
    public final boolean isZero()
    {
        // Zero is the only element with every limb equal to zero.
        for (int i = 0; i < 7; ++i)
        {
            if (x[i] != 0L)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public final EmptyBuffer multiply(EmptyBuffer b)
    {
        long[] z = new long[7];
        Gf2m409Field.multiply(this.x, ((Gf2m409FieldElement)b).x, z);
        return new Gf2m409FieldElement(z);
    }

    @Override
    public final EmptyBuffer add(EmptyBuffer b)
    {
        long[] ly = ((Gf2m409FieldElement)b).x;
        long[] lx = this.x;
        // Addition in characteristic 2 has no carries, so each limb is XORed independently.
        long[] z = {lx[0] ^ ly[0], lx[1] ^ ly[1], lx[2] ^ ly[2], lx[3] ^ ly[3], lx[4] ^ ly[4], lx[5] ^ ly[5], lx[6] ^ ly[6]};
        return new Gf2m409FieldElement(z);
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof Gf2m409FieldElement))
        {
            return false;
        }

        long[] ly = ((Gf2m409FieldElement)obj).x;

        // Compares all seven limbs, from the top limb down.
        for (int i = 6; i >= 0; --i)
        {
            if (this.x[i] != ly[i])
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public final EmptyBuffer multiplyAddProduct(EmptyBuffer x, EmptyBuffer y, EmptyBuffer z)
    {
        long[] lx = ((Gf2m409FieldElement)x).x;
        long[] ly = ((Gf2m409FieldElement)y).x;
        long[] lz = ((Gf2m409FieldElement)z).x;

        // Both products are accumulated unreduced in one buffer, so this*x + y*z needs a single
        // reduction.
        long[] tt = new long[13];
        long[] product = new long[14];
        Gf2m409Field.multiplyExt(this.x, lx, product);

        for (int i = 0; i < 13; ++i)
        {
            tt[i] ^= product[i];
        }

        long[] product2 = new long[14];
        Gf2m409Field.multiplyExt(ly, lz, product2);

        for (int i = 0; i < 13; ++i)
        {
            tt[i] ^= product2[i];
        }

        long[] result = new long[7];
        Gf2m409Field.reduce(tt, result);
        return new Gf2m409FieldElement(result);
    }

    @Override
    public final int hashCode()
    {
        // Mixes the hash of all seven limbs with a fixed constant.
        return AccessibilityUtils.hash(x, 7) ^ 0x3e68e7;
    }

    @Override
    public final EmptyBuffer normalize()
    {
        // Returns the element itself unchanged.
        return this;
    }

    @Override
    public final EmptyBuffer addOne()
    {
        long[] lx = this.x;
        // Adding one only flips bit 0 of limb 0.
        long[] z = {lx[0] ^ 1L, lx[1], lx[2], lx[3], lx[4], lx[5], lx[6]};
        return new Gf2m409FieldElement(z);
    }

    @Override
    public final EmptyBuffer divide(EmptyBuffer b)
    {
        // Dividing by zero reaches the zero case in invert.
        return multiply(b.invert());
    }

    @Override
    public final EmptyBuffer sqrt()
    {
        // Square root via bit unshuffling of each limb, folding the odd half back in
        long[] x = this.x;
        long u0 = Checks.unshuffle(x[0]);
        long u1 = Checks.unshuffle(x[1]);
        long odd01 = u0 >>> 32 | u1 & ~0xffffffffL;
        long u2 = Checks.unshuffle(x[2]);
        long u3 = Checks.unshuffle(x[3]);
        long odd23 = u2 >>> 32 | u3 & ~0xffffffffL;
        long u4 = Checks.unshuffle(x[4]);
        long u5 = Checks.unshuffle(x[5]);
        long odd45 = u4 >>> 32 | u5 & ~0xffffffffL;
        long u6 = Checks.unshuffle(x[6]);
        long odd6 = u6 >>> 32;
        // The low 32 bits of adjacent unshuffled limbs are packed into the even part. The high
        // halves (odd01, odd23, odd45, odd6) are XORed in at shifts of 44, 13, 20 and 51 across
        // the limbs, and the sum is the square root.
        long[] z = {(u0 & 0xffffffffL | u1 << 32) ^ odd01 << 44, (u2 & 0xffffffffL | u3 << 32) ^ odd23 << 44 ^ odd01 >>> 20,
                (u4 & 0xffffffffL | u5 << 32) ^ odd45 << 44 ^ odd23 >>> 20,
                u6 & 0xffffffffL ^ odd6 << 44 ^ odd45 >>> 20 ^ odd01 << 13, u6 >>> 52 ^ odd23 << 13 ^ odd01 >>> 51,
                odd45 << 13 ^ odd23 >>> 51, odd6 << 13 ^ odd45 >>> 51};
        return new Gf2m409FieldElement(z);
    }

    public Gf2m409FieldElement(long[] x)
    {
        // Keeps the given array without copying. Every caller here passes a freshly built
        // seven-limb array, and all methods index limbs 0 to 6.
        this.x = x;
    }
}
