package com.dorsatec.kernel.schedule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method for run at a specified interval.
 * The interval value can contain a couple of values:
 * - a number (number of time units)
 * - a duration description
 * - a CRON expression
 *
 * The value may contain property variables, which are interpolated from the system properties and,
 * if the instance defines an InstanceName method, "instance". When the first variable changes, the
 * method is rescheduled.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface Schedule {
    /**
     * An integer, cron pattern or duration description, possibly with variables. If interpolation
     * yields nothing, "0" is used, and the method is not scheduled.
     */
    String value();
}
