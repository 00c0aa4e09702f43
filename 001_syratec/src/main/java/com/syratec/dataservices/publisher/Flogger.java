/*
 * Logs an exception through the wrapped Logger only if no exception with the same key was logged
 * in the last minute; the key hashes the message, the class and the cause's class.
 */
package com.syratec.dataservices.publisher;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A logging helper which logs only events within a time frame that have not yet been encountered.
 *
 */
public class Flogger {

    private final Logger logger;

    /**
     * Maps each key to the millis of its last actual log; suppressed calls don't update it.
     */
    private final Map<Integer, Long> lastLoggedExceptions = new HashMap<>();

    Clock clock = Clock.systemUTC();

    //Only log an exception once per minute
    private static final long TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    public Flogger(Logger logger) {
        this.logger = logger;
    }

    private boolean shouldLog(long timestamp, Integer key) {

        if (!lastLoggedExceptions.containsKey(key)) {
            return true;
        }

        Long lastTimestamp = lastLoggedExceptions.get(key);

        // Strictly greater: if logged at t=0, a repeat at 60,000 ms is suppressed and one at
        // 60,001 ms is logged.
        return timestamp > (lastTimestamp + TIMEOUT);
    }

    public void exception(String message, Exception ex) {

        long timestamp = clock.millis();

        Integer key = getKey(ex);

        if(!shouldLog(timestamp,key)) {
            return;
        }

        logger.error(message, ex);

        lastLoggedExceptions.put(key, timestamp);

        // Pruning on each logged call keeps only keys logged within the last minute.
        lastLoggedExceptions.entrySet().removeIf(e -> e.getValue() + TIMEOUT < timestamp);

    }

    private Integer getKey(Exception ex) {
        return Objects.hash(ex.getMessage(),
                ex.getClass(),
                ex.getCause() != null ?
                        ex.getCause().getClass() : 0);
    }

}
