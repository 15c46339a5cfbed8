/*
 * Unchecked exception for service errors that can carry the offending service class, supplied by
 * the class-and-message constructor or by setService.
 */
package com.dorsatec.kernel.service;

public class InvalidServiceException extends RuntimeException {
    /**
     * Stays null unless the Class constructor or setService fills it; the other constructors leave
     * it unset.
     */
    private Class service ;

    public InvalidServiceException(){}

    public InvalidServiceException(String message) {
        super(message);
    }

    public InvalidServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidServiceException(Throwable cause) {
        super(cause);
    }

    public Class getService() {
        return service;
    }

    public void setService(Class service) {
        this.service = service;
    }

    public InvalidServiceException(Class service, String message ) {
        super(message) ;
        this.service = service ;
    }
}
