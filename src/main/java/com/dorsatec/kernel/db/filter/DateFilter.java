/*
 * Builds a date restriction on a field. The comparison string picks less-than, greater-than,
 * between or equality.
 */
package com.dorsatec.kernel.db.filter;

import com.dorsatec.utils.DateUtils;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class DateFilter extends SqlFilter {

	@Override
	public Criterion getCriteria() {
		if ("before".equals(comparison) || "lt".equals(comparison)) {
			return Restrictions.lt(getField(), DateUtils.getDate(value));
		}
		if ("after".equals(comparison) || "gt".equals(comparison)) {
			return Restrictions.gt(getField(), DateUtils.getDate(value));
		}
		if ("between".equals(comparison)) {
			// Between reads the first two entries of values and ignores value, so it needs at
			// least two entries.
			return Restrictions.between(getField(), DateUtils.getDate(values.get(0)), DateUtils.getDate(values.get(1)));
		}

		// Any other comparison, including an empty or null one, falls back to equality on the
		// single value.
		return Restrictions.eq(getField(), DateUtils.getDate(value));
	}

}
