package com.dorsatec.kernel.db.filter;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Criterion;

/**
 * One filter read from JSON ({type, field, comparison, operand, value|values}); each subclass
 * turns it into a Hibernate criterion. QueryBuilder sets the Java type of the field before
 * asking for the criterion.
 */
public abstract class SqlFilter {

	protected String field;
	protected String comparison;
	protected String operand;
	protected String value;
	protected List<String> values = new ArrayList<>();
	protected Class type;

	public abstract Criterion getCriteria();

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setComparison(String comparison) {
		this.comparison = comparison;
	}

	/**
	 * "or" (any case) joins this filter to the other or-filters; anything else means AND.
	 */
	public String getOperand() {
		return operand;
	}

	public void setOperand(String operand) {
		this.operand = operand;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getValues() {
		return values;
	}

	public void addValue(String value) {
		values.add(value);
	}

	public void setType(Class type) {
		this.type = type;
	}
}
