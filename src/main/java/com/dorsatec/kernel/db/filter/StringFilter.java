/*
 * Builds a string restriction on a field. contains, beginsWith and endsWith use LIKE patterns;
 * otherwise the value is compared for equality, converted first when the filter's type is numeric
 * or an enum.
 */
package com.dorsatec.kernel.db.filter;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ClassUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class StringFilter extends SqlFilter {

	@Override
	public Criterion getCriteria() {

		if ("contains".equals(comparison)) {
			// The value goes into the pattern as it is, so "ab" becomes "%ab%" and any % or _ in
			// it also act as wildcards.
			return Restrictions.like(getField(), "%" + value + "%");
		}
		if ("beginsWith".equals(comparison)) {
			return Restrictions.like(field, value + "%");
		}
		if ("endsWith".equals(comparison)) {
			return Restrictions.like(field, "%" + value);
		}

		// The true flag turns on autoboxing, so a primitive type such as int counts as numeric.
		if (ClassUtils.isAssignable(type, Number.class, true)) {
			return Restrictions.eq(field, ConvertUtils.convert(value, type));
		}

		if (type.isEnum()) {
			try {
				// The value is trimmed and upper-cased before the lookup, so " open" matches a
				// constant named OPEN.
				return Restrictions.eq(field, Enum.valueOf(type, value.trim().toUpperCase()));
			} catch (IllegalArgumentException e) {
				// unknown enum constant: fall back to matching any non-null value
				return Restrictions.isNotNull(field);
			}
		}

		return Restrictions.eq(field, value);
	}

}
