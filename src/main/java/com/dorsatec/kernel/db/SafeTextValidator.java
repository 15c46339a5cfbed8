/*
 * Accepts empty text and rejects any other text containing '<' or '>'; example: "a<b" fails while
 * "a b" passes.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.utils.Utils;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;

public class SafeTextValidator implements ConstraintValidator<SafeText, String> {

    @Override
    public void initialize(SafeText constraint) {
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // Empty values pass, so the constraint does not make a field required.
        if (Utils.isEmpty(value))
            return true;
        return !StringUtils.containsAny(value, "<>");
    }

}
