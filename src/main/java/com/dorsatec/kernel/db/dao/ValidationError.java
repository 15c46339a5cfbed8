package com.dorsatec.kernel.db.dao;

/**
 * One validation failure: the property name and the error text for it.
 */
public class ValidationError {

    private final String field;
    private final String error;

    public ValidationError(String field, String error) {
        this.field = field;
        this.error = error;
    }

    public String getField() {
        return field;
    }

    public String getError() {
        return error;
    }
}
