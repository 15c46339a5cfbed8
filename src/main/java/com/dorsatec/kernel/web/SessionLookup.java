package com.dorsatec.kernel.web;

import java.util.Map;

/**
 * Looks up the attributes of a web session.
 */
public interface SessionLookup {

    /**
     * Returns a set of session attributes based on the web session identifier.
     * 
     * @param sessionId
     *            identifier of the session
     * @return a map of session properties
     */
    Map<String, ? extends Object> lookup(String sessionId);

}
