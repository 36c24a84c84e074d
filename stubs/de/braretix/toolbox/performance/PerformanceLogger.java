/*
 * Stand-in for the maker's PerformanceLogger, whose library no registry serves: a small working
 * replacement with only the members this project calls.
 */
package de.braretix.toolbox.performance;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times join points and logs slow ones while enabled.
 */
public final class PerformanceLogger {

    private static final Logger LOG = LoggerFactory.getLogger(PerformanceLogger.class);

    private static volatile boolean _enabled = false;

    private static volatile long _thresholdTotalNanos = Long.MAX_VALUE;

    private static volatile long _thresholdWarnNanos = Long.MAX_VALUE;

    private PerformanceLogger() {
    }

    public static void setPerformanceLoggerEnabled(final boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Calls taking at least this long are logged at INFO.
     */
    public static void setThresholdTotalNanos(final long nanos) {
        _thresholdTotalNanos = nanos;
    }

    /**
     * Calls taking at least this long are logged at WARN.
     */
    public static void setThresholdWarnNanos(final long nanos) {
        _thresholdWarnNanos = nanos;
    }

    /**
     * Proceeds and returns the result or rethrows; the duration is logged in either case.
     */
    public static Object logJoinPoint(final ProceedingJoinPoint joinPoint) throws Throwable {
        if (!_enabled) {
            return joinPoint.proceed();
        }
        final long start = System.nanoTime();
        try {
            return joinPoint.proceed();
        } finally {
            final long nanos = System.nanoTime() - start;
            if (nanos >= _thresholdWarnNanos) {
                LOG.warn("{} took {} ms", joinPoint.getSignature(), nanos / 1_000_000);
            } else if (nanos >= _thresholdTotalNanos) {
                LOG.info("{} took {} ms", joinPoint.getSignature(), nanos / 1_000_000);
            }
        }
    }
}
