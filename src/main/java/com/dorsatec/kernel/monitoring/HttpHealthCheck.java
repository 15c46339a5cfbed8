/*
 * Grades an HTTP failover manager by its endpoint lists: GOOD with no bad entries, DEGRADED when
 * good and bad entries coexist, and BAD when only bad ones remain.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.http.HttpFailoverManager;

public class HttpHealthCheck extends HealthCheck {

    private HttpFailoverManager http;

    public HttpHealthCheck(String service, HttpFailoverManager http) {
        super(service);
        this.http = http;
    }


    @Override
    public Health check() {
        if (http.getBad().isEmpty())
            return Health.good(service);

        if (!http.getGood().isEmpty() && !http.getBad().isEmpty())
            return Health.degraded(service, "Failed: " + http.getBad());

        // Reached only when the bad list is non-empty and the good list is empty.
        return Health.bad(service, "All health checks failed");
    }
}
