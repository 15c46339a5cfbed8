/*
 * Carries a user-facing error message plus an optional redirect, stack trace, context and system
 * info, and is declared as the Error.web event with replicate false. The Throwable constructor
 * asks Utils.getCause for each of several exception types, then picks one message by fixed
 * priority. The order is a LocalException with a user message, validation, constraint violation,
 * SQL, Hibernate, two specific message texts, and finally a generic fallback.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.utils.LocalException;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jetty.io.EofException;
import org.hibernate.HibernateException;
import org.hibernate.exception.ConstraintViolationException;

@EventDef(value="Error.web",replicate=false)
public class ErrorWrapper {
	private static final String DUPLICATE_ERROR = "Cannot insert/update item as it would be a duplicate";
	private String errorMessage;
	private String redirect;
	private String stackTrace;
	private String context;
	private Map systemInfo;	

	/**
	 * Leaves every field null, so values are filled in through the setters.
	 */
	public ErrorWrapper() {
	}

	public ErrorWrapper(Throwable e) {

		ValidationException ve = Utils.getCause(e, ValidationException.class);
		ConstraintViolationException cve = Utils.getCause(e, ConstraintViolationException.class);
		HibernateException he = Utils.getCause(e, HibernateException.class);
		SQLException se = Utils.getCause(e, SQLException.class);
		EofException eof = Utils.getCause(e, EofException.class);
		IllegalArgumentException ige = Utils.getCause(e, IllegalArgumentException.class);
		IllegalStateException ise = Utils.getCause(e, IllegalStateException.class);
		LocalException le = Utils.getCause(e, LocalException.class);

		if (le != null && !Utils.isEmpty(le.getUserMessage())) {
			setErrorMessage(le.getUserMessage());
		} else if (ve != null) {
			setErrorMessage(ve.getMessage());
		} else if (cve != null) {
			// Tested before the SQL and Hibernate branches because a Hibernate
			// ConstraintViolationException is itself a HibernateException and can wrap a
			// SQLException, so those broader branches would otherwise give a vaguer message.
			setErrorMessage(extractErrorMessage(cve));
		} else if (se != null) {
			// A message containing "Duplicate entry" gets the duplicate text; any other
			// SQLException, including one with a null message, becomes "Database Error".
			if (se.getMessage() != null && se.getMessage().contains("Duplicate entry")) {
				setErrorMessage(DUPLICATE_ERROR);
			} else {
				setErrorMessage("Database Error");
			}
		} else if (he != null) {
			setErrorMessage("Database Error");
		} else if (ige != null && ige.getMessage() != null && ige.getMessage().contains("attempt to create saveOrUpdate event with null entity")) {
			setErrorMessage(DUPLICATE_ERROR);
		} else if (eof != null || (ise != null && ise.getMessage() != null && ise.getMessage().trim().equals("Committed"))) {
			setErrorMessage("Please try again") ;
		} else {
			setErrorMessage("Unexpected server error, please try again");
		}
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public Map getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(Map systemInfo) {
		this.systemInfo = systemInfo;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	private String extractErrorMessage(ConstraintViolationException e) {

		// Maps database-specific constraint violation messages to user-facing text

		Throwable rootCause = ExceptionUtils.getRootCause(e);
		String error = rootCause.getMessage();

		// When the SQLException text mentions "call getNext" and a next exception is chained, that
		// next message replaces the root-cause message and is what gets matched below.
		SQLException se = e.getSQLException();
		 if (se != null && se.getMessage().contains("call getNext") && se.getNextException() != null) {
			 error = se.getNextException().getMessage();
		 }

		// Tests run in order and the first matching substring wins, so only the earliest matching
		// mapping applies.
		if (error.contains("already exists")) {
			return DUPLICATE_ERROR;
		} else if (error.contains("Cannot delete or update a parent row")) {
			return "Cannot delete item it has dependencies";
		} else if (error.contains("DELETE statement conflicted with the REFERENCE constraint")) {
			return "Cannot delete item it has dependencies";
		} else if (error.contains(" DELETE statement conflicted with the SAME TABLE REFERENCE")) {
			return "Cannot delete item it has dependencies";
		} else if (error.contains("Duplicate entry")) {
			return DUPLICATE_ERROR;
		} else if (error.contains("duplicate key row in object")) {
			return DUPLICATE_ERROR;
		} else if (error.contains("Cannot insert duplicate key in object")) {
			return DUPLICATE_ERROR;
		} else if (error.contains("Column") && error.contains("cannot be null")) {
			return "Cannot delete item it has dependencies";
		} else if (error.contains("column does not allow nulls")) {
			return "Cannot delete item it has dependencies";
		} else {
			// Any constraint text that matches none of the patterns gets this generic message.
			return "Database integrity error";
		}
	}

}
