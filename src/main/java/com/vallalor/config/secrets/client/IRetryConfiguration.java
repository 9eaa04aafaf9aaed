package com.vallalor.config.secrets.client;

/**
 * Retry backoff settings. Intervals are in milliseconds, and max attempts counts the first try.
 */
public interface IRetryConfiguration {

    /**
     * Returns the initial interval
     */
    long getRetryInitialInterval();

    /**
     * Returns maximum number of attempts.
     */
    long getRetryMaxAttempts();

    /**
     * Returns maximum interval between attempts
     */
    long getRetryMaxInterval();

    /**
     * Returns multiplier used to calculate exponential backoff
     */
    double getRetryMultiplier();

}
