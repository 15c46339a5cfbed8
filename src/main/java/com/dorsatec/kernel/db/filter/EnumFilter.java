/*
 * Matches a field against the constant of the enum type whose name equals the filter value, with
 * case counting.
 */
package com.dorsatec.kernel.db.filter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class EnumFilter extends SqlFilter {

	@Override
	public Criterion getCriteria() {
		return Restrictions.eq(getField(), Enum.valueOf(type, getValue()));
	}

}
