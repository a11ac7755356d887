/*
 * Three counters that start at zero and that any thread can update without a lock.
 */
package y9;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the events an instance tracked, sent, and failed to send. */
public class Monitor {

    public final AtomicInteger tracked = new AtomicInteger();
    public final AtomicInteger sent = new AtomicInteger();
    public final AtomicInteger failed = new AtomicInteger();
}
