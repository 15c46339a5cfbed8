/*
 * Reports JVM class-loading counts as an always-GOOD entry named "Classes", and never compares
 * them against the inherited thresholds.
 */
package com.dorsatec.kernel.monitoring;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

public class ClassloaderHealthCheck extends HealthCheck {
    @Override
    public Health check() {
        ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
        return Health.good("Classes", "Loaded=" + classes.getLoadedClassCount() + ", +" + classes.getTotalLoadedClassCount() + " -" + classes.getUnloadedClassCount());
    }


}
