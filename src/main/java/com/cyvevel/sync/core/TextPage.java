/*
 * Immutable page of text, plus a flag saying whether another page follows. Equality and hash both
 * use both fields.
 */
package com.cyvevel.sync.core;

public final class TextPage {
  public final String text;
  public final boolean hasNext;

  public TextPage(String text, boolean hasNext) {
    super();
    this.text = text;
    this.hasNext = hasNext;
  }

  @Override
  public final boolean equals(Object other) {
    if (this != other) {
      if (other instanceof TextPage) {
        TextPage page = (TextPage) other;
        if (this.text.equals(page.text) && this.hasNext == page.hasNext) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // For example, the text hash times 31, plus the boolean's hash.
    return (Boolean.hashCode(this.hasNext) + this.text.hashCode() * 31);
  }

  @Override
  public final String toString() {
    return "TextPage(text=" + this.text + ", hasNext=" + this.hasNext + ")";
  }
}
