/*
 * Builds a Hibernate Validator at start-up and turns constraint violations into readable English
 * text. validate stops at the first violation by throwing, while getValidationErrors collects
 * every violation as property/error pairs. getValidationErrors also appends the results of a
 * ColumnLengthValidator, created once per entity class and reused from a shared map. start must
 * run before either validate method, since the validator is only assigned there.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.db.Expression;
import com.dorsatec.kernel.db.Name;
import com.dorsatec.kernel.db.SafeText;
import com.dorsatec.kernel.db.ValidSchedule;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.ValidationException;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.Configuration;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.Future;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Past;
import javax.validation.constraints.Size;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Validation service that exposes the Hibernate validator API and tries to determine nicer messages
 * for constraint violations.
 * 
 */
@Singleton
public class ValidationService {
    /**
     * Stays null until start runs.
     */
    private Validator validator;
    /**
     * Keyed by the unproxied entity class, so proxies and plain instances of one entity share one
     * length validator.
     */
    private Map<Class, ColumnLengthValidator> lengthValidators = new ConcurrentHashMap<Class, ColumnLengthValidator>();
    
    @Start
    public void start() {
        // Names the Hibernate provider explicitly instead of relying on default provider
        // discovery.
        Configuration<?> config = Validation.byProvider(HibernateValidator.class).configure();
        this.validator = config.buildValidatorFactory().getValidator();
    }

    /*
     * Validate all constraint annotations, but throws a ValidationException
     * for the first violation
     */
    public void validate(Object bean) {
        Set<ConstraintViolation<Object>> errors = validator.validate(bean);
        // The loop throws on its first pass, so only one violation is reported, and when there are
        // several, which one comes first depends on the set's order; an empty set returns
        // normally.
        for (ConstraintViolation<Object> error : errors) {
            throw new ValidationException(getMessage(error));
        }
    }

    /*
     * Validates the bean and returns a list of all violations
     */
    public List<ValidationError> getValidationErrors(Object bean) {
        // Unwraps a Hibernate proxy so the validator and the length check read the loaded
        // implementation object rather than the proxy.
        if (bean instanceof HibernateProxy) bean = ((HibernateProxy) bean).getHibernateLazyInitializer().getImplementation();
        List<ValidationError> list = new ArrayList<ValidationError>();
        Set<ConstraintViolation<Object>> errors = validator.validate(bean);
        for (ConstraintViolation<Object> error : errors) {
            list.add(new ValidationError(getProperty(error), getError(error)));
        }
        Class clz = Hibernate.getClass(bean);
        ColumnLengthValidator lengthValidator = lengthValidators.get(clz);
        // Two threads can both miss here and each build a validator; the later put is the one
        // kept, and both results are still used.
        if (lengthValidator == null) {
            lengthValidator = new ColumnLengthValidator(clz);
            lengthValidators.put(clz, lengthValidator);
        }
        // Length errors always come after the annotation-based errors in the returned list.
        list.addAll(lengthValidator.validate(bean));
        return list;
    }
    
    /*
     * This is the place where javax.validation annotations are mapped to messages for each annotation
     */
    public String getError(ConstraintViolation error) {
        Annotation annotation = error.getConstraintDescriptor().getAnnotation();
        if (annotation instanceof NotEmpty || annotation instanceof NotNull) {
            return "Must specify a value";
        } else if (annotation instanceof Future) {
            return "Must specify a date in the future";
        } else if (annotation instanceof Past) {
            return "Must specify a date in the past";
        } else if (annotation instanceof Name) {
            return "Can only contain alphanumeric characters and -_+";
        } else if (annotation instanceof Expression) {
            return "Must specify a valid expression";
        } else if (annotation instanceof ValidSchedule) {
            return "Invalid interval or cron expression";
        } else if (annotation instanceof SafeText) {
            return "Value cannot contain '<' or '>' characters";
        } else if (annotation instanceof Size) {
            Size size = (Size) annotation;
            // The default @Size max is Integer.MAX_VALUE, so any smaller max means an upper bound
            // was set: @Size(max=50) gives "less than 50", while @Size(min=3) gives "more than 3".
            // When both are set, only the max is reported.
            if (size.max() < Integer.MAX_VALUE) {
                return "Must specify less than " + size.max() + " characters";
            } else {
                return "Must specify more than " + size.min() + " characters";
            }
        } else {
            return "Invalid value";
        }
    }

    /*
     * For all constraints that has a property, return the first part. It's ok for this service
     * to not be 100 percent accurate
     */
    private String getProperty(ConstraintViolation error) {
        // Takes only the first node of the path, so a violation on address.street is reported as
        // "address".
        return error.getPropertyPath().iterator().next().getName();
    }
    
    public String getMessage(ConstraintViolation error) {
        // Templates beginning with "{" are message keys, and only those are replaced with
        // generated text; a literal custom message is returned as interpolated.
        if (!error.getMessageTemplate().startsWith("{")) {
            return error.getMessage();
        }
        String property = getProperty(error);
        // Checks only lowercase vowels, so "email" gives "an email" and "name" gives "a name", but
        // "Email" gets "a".
        String article = StringUtils.startsWithAny(property, new String[]{"a", "e", "i", "o", "u"}) ? "an" : "a";
        Annotation annotation = error.getConstraintDescriptor().getAnnotation();
        if (annotation instanceof NotEmpty || annotation instanceof NotNull) {
            return "Must specify " + article + " " + property;
        } else if (annotation instanceof Future) {
            return "Must specify " + article + " " + property + " in the future";
        } else if (annotation instanceof Past) {
            return "Must specify " + article + " " + property + " in the past";
        } else if (annotation instanceof Size) {
            Size size = (Size) annotation;
            if (size.max() < Integer.MAX_VALUE) {
                return "Must specify less than " + size.max() + " characters for " + property;
            } else {
                return "Must specify more than " + size.min() + " characters for " + property;
            }
        } else {
            // Any other constraint type, including Name, Expression and SafeText, falls back to
            // this generic text, unlike getError.
            return "Invalid value for " + property;
        }
    }
}
