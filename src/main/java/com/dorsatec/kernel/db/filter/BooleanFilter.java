/*
 * Restricts a field to true or false, based on the filter's string value.
 */
package com.dorsatec.kernel.db.filter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class BooleanFilter extends SqlFilter {

	@Override
	public Criterion getCriteria() {
		// Only the exact string "true" gives true; null, "TRUE" or "1" all give false.
		return Restrictions.eq(field, "true".equals(value));
	}

}
