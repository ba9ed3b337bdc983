/*
 * A circular buffer of values with strictly increasing timestamps, guarded by the instance lock;
 * capacity starts at 10 and doubles when full. removeUntil pops entries up to a target time and
 * returns the value nearest it. The float constructor instead stores two float arrays in the same
 * fields, and the int constructor leaves them null.
 */
package com.cyvevel.sync.core;

import java.util.Arrays;

public final class TimestampedQueue {
  // long[] and Object[] for the queue; the float constructor stores its arrays here instead.
  public Object timestamps;
  public Object values;
  public int start;
  public int size;

  public TimestampedQueue(int start, float[] positions, float[] coordinates, int size) {
    this.start = start;
    // Requires three positions for every two coordinates, for example 6 positions and 4
    // coordinates.
    Assertions.checkArgument(positions.length * 2L == coordinates.length * 3L);
    this.timestamps = positions;
    this.values = coordinates;
    this.size = size;
  }

  public TimestampedQueue() {
    timestamps = new long[10];
    values = new Object[10];
  }

  public TimestampedQueue(int ignored) {}

  public synchronized void add(long timestamp, Object value) {
    if (size > 0) {
      int lastIndex = (start + size - 1) % ((Object[]) values).length;
      // An out-of-order or repeated timestamp discards everything: with 10 and 20 queued, adding
      // 15 leaves only 15.
      if (timestamp <= ((long[]) timestamps)[lastIndex]) {
        clear();
      }
    }
    grow();
    Object[] values = (Object[]) this.values;
    int index = (start + size) % values.length;
    ((long[]) timestamps)[index] = timestamp;
    values[index] = value;
    size++;
  }

  public synchronized void clear() {
    start = 0;
    size = 0;
    Arrays.fill((Object[]) values, null);
  }

  public void grow() {
    int capacity = ((Object[]) values).length;
    if (size < capacity) {
      return;
    }
    int newCapacity = capacity * 2;
    long[] newTimestamps = new long[newCapacity];
    Object[] newValues = new Object[newCapacity];
    // Unrolls the ring so it starts at 0: with capacity 10 and start 7, slots 7 to 9 move to 0 to
    // 2, and slots 0 to 6 follow at 3 to 9.
    int length = capacity - start;
    System.arraycopy((long[]) timestamps, start, newTimestamps, 0, length);
    System.arraycopy((Object[]) this.values, this.start, newValues, 0, length);
    if (start > 0) {
      System.arraycopy((long[]) this.timestamps, 0, newTimestamps, length, start);
      System.arraycopy((Object[]) this.values, 0, newValues, length, start);
    }
    timestamps = newTimestamps;
    values = newValues;
    start = 0;
  }

  public synchronized Object removeUntil(long timestamp, boolean olderOnly) {
    Object result = null;
    long nearestDistance = Long.MAX_VALUE;
    while (size > 0) {
      long distance = timestamp - ((long[]) timestamps)[start];
      // A newer entry is only taken when allowed and closer than the previously removed one.
      if (distance < 0 && (olderOnly || -distance >= nearestDistance)) {
        break;
      }
      // Trace with entries 10, 20 and 31 and olderOnly false: target 24 removes 10 and 20 and
      // returns the value at 20, because 31 is 7 away against 4; target 28 also removes 31, which
      // is 3 away against 8.
      result = removeFirst();
      nearestDistance = distance;
    }
    return result;
  }

  public synchronized Object removeFirst() {
    Assertions.checkState(size > 0);
    Object[] values = (Object[]) this.values;
    Object value = values[start];
    // Nulling the slot means the queue no longer holds the removed value.
    values[start] = null;
    start = (start + 1) % values.length;
    size--;
    return value;
  }

}
