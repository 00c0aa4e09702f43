package com.syratec.messaging.publisher;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Proxy that resolves when the underlying message metadata is available
 *
 */
public final class FutureRecordMetadata implements Future<RecordMetadata> {

    private String topic;
    private volatile long offset;
    private long timestamp;
    private long waitTime;
    private Exception exception;

    public FutureRecordMetadata(final String topic, final long waitTime, final long offset, final long timestamp)
    {
        this.topic = topic;
        this.offset = offset;
        this.timestamp = timestamp;
        this.waitTime = waitTime;
    }

    @Override
    public boolean cancel(boolean interrupt)
    {
        // not supported
        return false;
    }

    @Override
    public boolean isCancelled() {
        // not supported
        return false;
    }

    @Override
    public synchronized RecordMetadata get() throws InterruptedException, ExecutionException {

        // need to wait if waitTime set to 0
        while (!isDone())
        {
            // With waitTime 0 this waits until notified by setOffset; a positive value only bounds
            // each wait before isDone is rechecked.
            wait(waitTime);
        }
        return value();
    }

    @Override
    public synchronized RecordMetadata get(final long timeout, final TimeUnit unit) throws InterruptedException,
        ExecutionException, TimeoutException {

        // check for timeout as well
        final long timeoutNanos = unit.toNanos(timeout);
        final long start = System.nanoTime();
        while (!isDone())
        {
            // Remaining time is recomputed each pass, so spurious wakeups do not extend the total
            // timeout.
            long remaining = timeoutNanos - (System.nanoTime() - start);
            if (remaining <= 0) {
                throw new TimeoutException("Timed out waiting for record metadata");
            }
            // wait at least 1 ms, as wait(0) would block indefinitely
            wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)));
        }

        return value();
    }

    RecordMetadata value() throws ExecutionException {
        if (this.exception != null) {
            throw new ExecutionException(this.exception);
        }
        return new RecordMetadata(this.topic, this.offset, this.timestamp());
    }

    private long timestamp() {
        return this.timestamp;
    }

    @Override
    public boolean isDone() {
        // An offset of -1 means still pending; any other value, including -2 for a failed send,
        // counts as done.
        return this.offset != -1L;
    }

    /**
     * Synchronized so notifyAll holds the monitor that get() waits on; the offset is what releases
     * waiters.
     */
    synchronized void setOffset(long offset) {
        this.offset = offset;
        this.notifyAll();
    }

    /**
     * Set before setOffset, whose monitor hands it on to the waiters that setOffset wakes.
     */
    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Completes the future as failed: get() then throws ExecutionException with this cause.
     */
    synchronized void setException(Exception exception) {
        this.exception = exception;
        setOffset(-2L);
    }
}
