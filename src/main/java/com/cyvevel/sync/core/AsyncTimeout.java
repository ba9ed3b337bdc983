package com.cyvevel.sync.core;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The list is shared by every instance: head, lock and condition are static, and next, inQueue and
 * timeoutAt may only change while lock is held.
 */
public class AsyncTimeout extends Timeout {
    /**
     * Idle timeout <p>
     * One minute
     */
    public static final long IDLE_TIMEOUT_MILLIS = 60000;
    public static final long IDLE_TIMEOUT_NANOS = IDLE_TIMEOUT_MILLIS * 1000000;
    /**
     * The head of waiting list <p>
     * A sentinel node; the nodes after it are ordered by the time left until their timeout
     */
    public static AsyncTimeout head;
    /**
     * Guards the waiting list and the queue state of every node
     */
    public static final ReentrantLock lock = new ReentrantLock();
    /**
     * The next node <p>
     * The next node with later timeout event, if hit the end of the queue its value is null
     */
    public AsyncTimeout next;
    public boolean inQueue;
    public long timeoutAt;
    /**
     * Signaled when a node is inserted directly after the head
     */
    public static final Condition condition = lock.newCondition();

    /**
     * Inserts current Timeout into the waiting list
     * @throws IllegalStateException If current Timeout already in waiting list
     */
    public final void enter() {
        long timeout = this.timeoutNanos;
        boolean hasDeadline = this.hasDeadline;
        // A zero timeout with no deadline never expires, so such a node is never queued and
        // inQueue stays false.
        if (timeout == 0L && !hasDeadline) return;
        ReentrantLock lock = AsyncTimeout.lock;
        lock.lock();
        try {
            if (this.inQueue) throw new IllegalStateException("Unbalanced enter/exit");
            this.inQueue = true;
            // The sentinel and its daemon watchdog thread are created on the first queued enter;
            // doing it under the lock means only one is ever made.
            if (head == null) {
                head = new AsyncTimeout();
                Watchdog watchdog = new Watchdog("Okio Watchdog");
                watchdog.setDaemon(true);
                watchdog.start();
            }
            long now = System.nanoTime();
            // When both apply, the earlier wins: a timeout of 5s and a deadline 3s away give
            // timeoutAt = now + 3s.
            if (timeout != 0L && hasDeadline) this.timeoutAt = now + Math.min(timeout, this.deadlineNanoTime() - now);
            else if (timeout != 0L) this.timeoutAt = now + timeout;
            else if (hasDeadline) this.timeoutAt = this.deadlineNanoTime();
            else throw new AssertionError();
            long remainingNanos = this.timeoutAt - now;
            AsyncTimeout prev = head;
            while (true) {
                AsyncTimeout next = prev.next;
                // Comparing distances from now, not raw timeoutAt values, keeps the order right if
                // nanoTime wraps; equal times go after existing nodes.
                if (next == null || remainingNanos < next.timeoutAt - now) {
                    this.next = next;
                    prev.next = this;
                    // Only a new first node brings the earliest timeout forward, so only then are
                    // waiters on condition woken.
                    if (prev == head) condition.signal();
                    return;
                }
                prev = next;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Remove current Timeout from waiting list
     * @return true if current Timeout was in queue but no longer in the waiting list
     */
    public final boolean exit() {
        ReentrantLock lock = AsyncTimeout.lock;
        lock.lock();
        try {
            if (!this.inQueue) return false;
            this.inQueue = false;
            AsyncTimeout prev = head;
            while (prev != null) {
                if (prev.next == this) {
                    prev.next = this.next;
                    this.next = null;
                    return false;
                }
                prev = prev.next;
            }
            // Reached only when inQueue was set but the node was no longer linked after head; this
            // is the one case that returns true.
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hook for subclasses, does nothing by default
     */
    public void timedOut() {

    }
}
