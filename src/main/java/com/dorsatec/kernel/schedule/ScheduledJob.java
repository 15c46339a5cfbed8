package com.dorsatec.kernel.schedule;

/**
 * A scheduled job that can be unscheduled again.
 */
public interface ScheduledJob {
    /**
     * Does nothing.
     */
    ScheduledJob NULL = new ScheduledJob() {
        // Returned when nothing was scheduled, so callers can always call stop() without a null
        // check.
        @Override
        public void stop() {
            // nop
        }
    };
    /**
     * Stops the scheduled job. Job will not run again from the next scheduled time on.
     */
    void stop();
}
