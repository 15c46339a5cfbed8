/*
 * Restricts a field to any of the filter's collected values, through an SQL IN clause.
 */
package com.dorsatec.kernel.db.filter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class ListFilter extends SqlFilter {

	@Override
	public Criterion getCriteria() {
		return Restrictions.in(getField(), getValues());
	}

}
