/*
 * Bean Validation check for Expression-annotated strings; it passes each value to
 * ExpressionUtils.validate, and initialize reads nothing from the annotation.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.utils.ExpressionUtils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ExpressionValidator implements ConstraintValidator<Expression, String> {

    public void initialize(Expression expression) {

    }

    public boolean isValid(String value, ConstraintValidatorContext context) {
        return ExpressionUtils.validate(value);
    }

}
