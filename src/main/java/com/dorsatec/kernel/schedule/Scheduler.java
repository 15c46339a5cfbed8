package com.dorsatec.kernel.schedule;

import com.dorsatec.kernel.service.ServiceInterface;

import java.util.concurrent.TimeUnit;

/**
 * Simple wrapper around the Java Executor service so that scheduled jobs can be analyzed for health
 * checks and also be tied into the ThreadScopedServiceProvider.
 *
 * Jobs can be submitted using the following interval pattern:
 *
 * - A CRON expression
 * - A number of time units to wait until rescheduling again
 * - A duration description
 */
@ServiceInterface
public interface Scheduler {
    /**
     * Accepts the same three forms schedule() tries: integer, cron pattern and duration
     * description. Nothing is scheduled by this check.
     */
    public boolean validateInterval(String interval);
    /**
     * Schedules a repeating job.
     *
     * @param runnable The job
     * @param interval The interval, see pattern details above
     * @param startDelay Delay before the first run
     * @return The ScheduledJob that can be used to stop it
     */
    ScheduledJob schedule( Runnable runnable, Object interval, int startDelay );

    /**
     * Schedules a repeating job.
     *
     * @param runnable The job
     * @param interval The interval, see pattern details above
     * @return The ScheduledJob that can be used to stop it
     */
    ScheduledJob schedule( Runnable runnable, Object interval );

    /**
     * Gets the TimeUnit used by the scheduler.
     *
     * @return The time unit of intervals and delays
     */
    TimeUnit getTimeUnit();
}
