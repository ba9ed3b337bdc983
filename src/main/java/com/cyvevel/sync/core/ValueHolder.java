/*
 * A serializable box whose constructor fixes the mode: the no-argument one leaves value null in
 * mode 0, and the String one compiles a Pattern in mode 1.
 */
package com.cyvevel.sync.core;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class ValueHolder implements Serializable {
   public Object value;

   // 0: holds an arbitrary value, 1: holds a compiled Pattern
   public final int mode;

   @Override
   public final String toString() {
      // Mode 0 prints any value, null as "null"; any other mode assumes value holds a Pattern and
      // prints its regex.
      switch(this.mode) {
      case 0:
              return String.valueOf(this.value);
      default:
              return ((Pattern)this.value).toString();
      }
   }

   public ValueHolder(String regex) {
      super();
      this.mode = 1;
      // An invalid regex throws PatternSyntaxException here, so no holder is made.
      this.value = Pattern.compile(regex);
   }

   public ValueHolder() {
      super();
      this.mode = 0;
   }
}
