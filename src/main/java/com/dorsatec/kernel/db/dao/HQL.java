/*
 * A serializable pair of an HQL query string and its argument list, with public fields and bean
 * accessors; ReplicationEvent.hql wraps one. toString prints the query followed by the arguments.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class HQL implements Serializable{

    public String hql;
    public List arguments;

    /**
     * Leaves both fields null until the setters fill them.
     */
    public HQL(){}

    public HQL(String hql, List arguments) {
        this.hql = hql;
        this.arguments = arguments;
    }

    public String getHql() {
        return hql;
    }

    public void setHql(String hql) {
        this.hql = hql;
    }

    public List getArguments() {
        return arguments;
    }

    public void setArguments(List arguments) {
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return hql+" "+ Utils.toString(arguments);
    }
}
