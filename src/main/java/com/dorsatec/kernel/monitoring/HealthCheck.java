/*
 * Base for health checks: each subclass implements check() and may reuse checkThreshold. That
 * method maps a number to BAD, DEGRADED or GOOD, using the service name and two thresholds set
 * through the constructor or the chainable setters.
 */
package com.dorsatec.kernel.monitoring;

public abstract class HealthCheck {

    protected String service;
    protected int badThreshold;
    protected int degradedThreshold; //while the bad ones are below the bad tolerance, we assume 'degraded' rather than 'bad'

    public HealthCheck() {
    }
    public HealthCheck(String service) {
        this.service = service;
    }
    protected HealthCheck(String service, int badThreshold, int degradedThreshold) {
        this.service = service;
        this.badThreshold = badThreshold;
        this.degradedThreshold = degradedThreshold;
    }

    /**
     * Returns this so that both thresholds can be set in one chained expression after
     * construction.
     */
    public HealthCheck badThreshold(int badThreshold) {
        this.badThreshold = badThreshold;
        return this;
    }
    public HealthCheck degradedThreshold(int degradedThreshold) {
        this.degradedThreshold = degradedThreshold;
        return this;
    }

    //If badThreshold<0 then it is negative: higher numbers are worse
    public Health checkThreshold(int value, String desc) {
        // Both thresholds are negated before comparing. For example, with bad -95, degraded -80
        // and value 85, the value is not above 95 but is above 80, so the result is DEGRADED.
        if (badThreshold < 0) {
            if (value > badThreshold * -1)
                return Health.bad(service, desc);
            if (value > degradedThreshold * -1)
                return Health.degraded(service, desc);
        } else {
            // Here lower values are worse: bad 500, degraded 5120 and value 1000 give DEGRADED,
            // and a value equal to a threshold does not trip it.
            if (value < badThreshold)
                return Health.bad(service, desc);
            if (value < degradedThreshold)
                return Health.degraded(service, desc);
        }

        return Health.good(service, desc);
    }


    public abstract Health check();
}
