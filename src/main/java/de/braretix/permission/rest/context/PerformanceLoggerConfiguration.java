package de.braretix.permission.rest.context;

import de.braretix.toolbox.performance.PerformanceLogger;

import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

/**
 * Code that gathers performance information on all "our Spring beans".
 * <p>
 * To switch this off, set the
 * property <code>performance.logging.enabled</code> to <code>false</code>.
 */
@Aspect
@Configuration
@ParametersAreNonnullByDefault
@ConditionalOnProperty(name = {"performance.logging.enabled" })
@SuppressWarnings({
        "checkstyle:designforextension",
        "PMD.AtLeastOneConstructor",
        "PMD.CommentRequired"
})
public class PerformanceLoggerConfiguration {

    private static final int INFO_MILLIS = 50;

    private static final int WARN_MILLIS = 100;

    // Runs only when performance.logging.enabled is set to something other than false; an absent
    // property also leaves it off. The setters change static state shared by the whole
    // application.
    public PerformanceLoggerConfiguration() {
        PerformanceLogger.setPerformanceLoggerEnabled(true);
        // 50 ms becomes 50,000,000 ns.
        PerformanceLogger.setThresholdTotalNanos(
                TimeUnit.MILLISECONDS.toNanos(INFO_MILLIS));
        // 100 ms becomes 100,000,000 ns.
        PerformanceLogger.setThresholdWarnNanos(
                TimeUnit.MILLISECONDS.toNanos(WARN_MILLIS));
    }

    /**
     * Main method. Delegates to {@link PerformanceLogger#logJoinPoint(ProceedingJoinPoint)}.
     */
    @Around("within(de.braretix..*)"
            + " || within(org.springframework.jdbc.core.JdbcTemplate+)")
    public Object invokePerformanceLogger(final ProceedingJoinPoint joinPoint)
            throws Throwable {
        // Wraps every matched call in de.braretix packages and in JdbcTemplate or its
        // subclasses.
        return PerformanceLogger.logJoinPoint(joinPoint);
    }
}
