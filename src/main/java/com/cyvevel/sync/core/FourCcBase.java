/*
 * Holds an int that serves either as a bit-flag set or as a four-character code. The int
 * constructor sets kind 0, so toString renders value as four characters. The no-argument
 * constructor sets kind 1 and falls back to Object's toString.
 */
package com.cyvevel.sync.core;

public abstract class FourCcBase {
  public final int kind;
  public int value;

  public FourCcBase(int type) {
    super();
    this.kind = 0;
    this.value = type;
  }

  public void addFlags(int flags) {
    this.value |= flags;
  }

  public boolean hasFlags(int flags) {
    // True only if every bit of flags is set; flags of 0 always gives true.
    return (this.value & flags) == flags;
  }

  /**
   * Each byte, highest first, becomes one char; for example, 0x41424344 gives "ABCD".
   */
  public static String fourCc(int n) {
    char c = (char)(n >> 24 & 0xFF);
    char c2 = (char)(n >> 16 & 0xFF);
    char c3 = (char)(n >> 8 & 0xFF);
    char c4 = (char)(n & 0xFF);

    return "" + c + c2 + c3 + c4;
  }

  /**
   * Masking after the shift keeps the result in 0 to 255, even for negative n.
   */
  public static int highByte(int n) {
    return n >> 24 & 0xFF;
  }

  @Override
  public String toString() {
    switch (this.kind) {
      case 0:
        return fourCc(this.value);
      default:
        return super.toString();
    }
  }

  public FourCcBase() {
    super();
    this.kind = 1;
  }
}
