package com.dorsatec.kernel.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Bean Validation constraint on a String: must hold a valid expression (checked by ExpressionUtils).
 */
@Documented
@Constraint(validatedBy = ExpressionValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Expression {

    /**
     * A template in braces, so ValidationService builds its own message.
     */
    String message() default "{com.dorsatec.kernel.db.Expression.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
