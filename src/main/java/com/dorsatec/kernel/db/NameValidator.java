/*
 * Checks that a name is non-empty and made only of the characters allowed by regex; sanitize
 * instead strips every disallowed character, and its set also keeps '@' and '.'.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.utils.Utils;

import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class NameValidator implements ConstraintValidator<Name, String> {
    public static Pattern regex = Pattern.compile("[a-zA-Z0-9-_+ ]*");
    public static Pattern SANITIZE = Pattern.compile("[^a-zA-Z0-9-_+@\\. ]*");


    @Override
    public void initialize(Name constraint) {
    }

    public static String sanitize(String name) {
        return SANITIZE.matcher(name).replaceAll("");
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Empty input fails, so any field with this constraint is also required.
        if (Utils.isEmpty(value))
            return false;
        if (!regex.matcher(value).matches())
            return false;
        return true;
    }


}
