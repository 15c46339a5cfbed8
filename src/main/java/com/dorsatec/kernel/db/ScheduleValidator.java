/*
 * Accepts an empty schedule string; a non-empty one is valid only if the Scheduler's
 * validateInterval accepts it.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.schedule.Scheduler;
import com.dorsatec.utils.Utils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ScheduleValidator implements ConstraintValidator<ValidSchedule, String> {
    @Override
    public void initialize(ValidSchedule constraintAnnotation) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (Utils.isEmpty(value))
            return true;
        // Scheduler is looked up through Kernel on every call, so it must be registered before
        // validation runs.
        return Kernel.get(Scheduler.class).validateInterval(value);
    }
}
