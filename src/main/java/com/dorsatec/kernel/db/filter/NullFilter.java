/*
 * Matches rows whose field is null; the value and comparison are not read.
 */
package com.dorsatec.kernel.db.filter;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class NullFilter extends SqlFilter {

	@Override
	public Criterion getCriteria() {
		return Restrictions.isNull(field);
	}

}
