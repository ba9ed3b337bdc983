/*
 * Lazily yields only those items of a FilterIterable for which its predicate returns true, pulling
 * from the underlying iterator one match at a time. hasNext and next share a three-valued state,
 * and advance runs only when that state is -1, so each source item is tested at most once. advance
 * either caches the next match or records that the source is exhausted. The iterator is read-only,
 * and remove always throws.
 */
package com.cyvevel.sync.core;

import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteringIterator implements Iterator {
   public final FilterIterable source;
   public final Iterator sourceIterator;
   @Nullable
   public Object nextItem;
   // -1: next item not computed yet, 0: exhausted, 1: nextItem holds the next match.
   public int state;

   public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   /**
    * Consumes source items until one passes the predicate. Any non-matching items before it are
    * skipped for good, since the source iterator cannot go back.
    */
   public void advance() {
      Iterator iterator;
		label26: {
			iterator = this.sourceIterator;

			boolean matches;
			Object item;
			do {
				if (!iterator.hasNext()) {
					break label26;
				}

				item = iterator.next();
				Function1 predicate = this.source.predicate;
				matches = ((Boolean)predicate.invoke(item)).booleanValue();
			} while(!matches);

			this.nextItem = item;
			this.state = 1;
			return;
		}

		this.state = 0;
   }

   /**
    * Repeated hasNext calls are cheap and have no side effects after the first, because advance
    * runs only while state is -1.
    */
   public boolean hasNext() {
      if (this.state == -1) {
         this.advance();
      }

      boolean result;
      if (this.state == 1) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Works without a prior hasNext call, since advance is triggered here as well.
    */
   public Object next() {
      if (this.state == -1) {
         this.advance();
      }

      if (this.state == 0) {
         throw new NoSuchElementException();
      } else {
         Object next = this.nextItem;
         // Clearing the slot drops the returned reference, and state -1 makes the next call search
         // the source again.
         this.nextItem = null;
         this.state = -1;
         return next;
      }
   }

   public FilteringIterator(FilterIterable source) {
      this.source = source;
      this.sourceIterator = source.items.iterator();
      this.state = -1;
   }
}
