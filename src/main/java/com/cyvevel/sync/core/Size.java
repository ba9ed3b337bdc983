/*
 * Holds an immutable width and height where -1 means unspecified and any other value must be
 * non-negative, with value equality and a "WxH" string form.
 */
package com.cyvevel.sync.core;

public final class Size {

    public static final Size UNSPECIFIED = new Size(-1, -1);
    public final int width;
    public final int height;

    static {
        new Size(0, 0);
    }

    public Size(int width, int height) {
        Assertions.checkArgument((width == -1 || width >= 0) && (height == -1 || height >= 0));
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Size) {
            Size size = (Size) o;
            if (width == size.width && height == size.height) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int w = this.width;
        // Swaps the 16-bit halves of width before XOR with height, so Size(1, 2) hashes to 65536 ^
        // 2 = 65538 rather than 3.
        return height ^ (w >>> 16 | w << 16);
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }
}
