/*
 * Parses a value's string form as a date-time and falls back to a date-only parse when that gives
 * null.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.DateUtils;

import java.util.Date;

@Singleton
@ResolverFor(Date.class)
public class DateResolver implements Resolver<Date> {

	@Override
	public Date resolve(Object obj) {
		
		Date d = DateUtils.getDateTime(obj.toString());
		if (d == null) {
			return DateUtils.getDate(obj.toString());
		}
		return d;
	}

}
