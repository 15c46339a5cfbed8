/*
 * Holds the result of one health check: a state string, the service name and a description, none
 * of which the class changes after construction. The static factories fix the state to GOOD, BAD,
 * UNKNOWN, DEGRADED or WARNING, and their one-argument variants use an empty description.
 */
package com.dorsatec.kernel.monitoring;

public class Health {

    private String state;
    private String name;
    private String description;

    /**
     * Accepts any state string; the factories below are the way to get one of the five fixed
     * values.
     */
    public Health(String state, String name, String description) {
        this.state = state;
        this.name = name;
        this.description = description;
    }

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public static Health good(String service) {
        return new Health("GOOD", service, "");
    }

    public static Health good(String service, String description) {
        return new Health("GOOD", service, description);
    }

    public static Health bad(String service, String description) {
        return new Health("BAD", service, description);
    }

    public static Health unknown(String service) {
        return new Health("UNKNOWN", service, "");
    }

    public static Health unknown(String service, String description) {
        return new Health("UNKNOWN", service, description);
    }

    public static Health degraded(String service, String description) {
        return new Health("DEGRADED", service, description);
    }

    public static Health warning(String service, String description) {
        return new Health("WARNING", service, description);
    }
}
