/*
 * Builds a numeric comparison on a field. String values are first converted to the filter's type,
 * then compared with gt, lt, between or equality.
 */
package com.dorsatec.kernel.db.filter;

import org.apache.commons.beanutils.ConvertUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class NumericFilter extends SqlFilter {

	@Override
	public Criterion getCriteria() {
		if ("gt".equals(comparison)) {
			return Restrictions.gt(field, convert(value));
		}
		if ("lt".equals(comparison)) {
			return Restrictions.lt(field, convert(value));
		}
		if ("between".equals(comparison)) {
			// Between uses the first two entries of values.
			return Restrictions.between(field, convert(values.get(0)), convert(values.get(1)));
		}

		// Any other comparison, including DateFilter's "before" or "after", falls back to
		// equality.
		return Restrictions.eq(getField(), convert(value));
	}

	/**
	 * Converts the string to type through commons-beanutils; the cast expects a Number subclass,
	 * so with Integer, "5" becomes 5.
	 */
	private Number convert(String val) {
		return (Number) ConvertUtils.convert(val, type);
	}
}
