/*
 * Contract for running a built QueryBuilder and returning the matching entities as a list.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.utils.Identifiable;

import java.util.List;

public interface QueryExecutor<T extends Identifiable> {


    public List<T> execute(QueryBuilder<T> query);
}
