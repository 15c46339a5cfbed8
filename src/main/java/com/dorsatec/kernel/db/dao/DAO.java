/*
 * Declares the data-access contract for one Identifiable entity type. It covers create, update,
 * upsert and remove; lookups by id, key map or string; listing, paging, counting and query
 * building; validation; change-event publishing; and YAML import and export. DaoManager hands out
 * implementations, and DaoImpl is its default.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.utils.Identifiable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface DAO<T extends Identifiable> {

    public T create(T entity);
    public T upsert(T entity);
    public void createIfNotExists(T ... entities);
    public T update(T entity);
    public T remove(T entity);
    public T findById(Serializable id);
    public String getIdFieldName();
    public List<ValidationError> validate(T entity);
    public void validateEntity(T entity);
    public List<T> list();
    public List<T> list(int start, int limit);
    public QueryBuilder<T> query();
    public long count();
    /**
     * get and getStub declare their own type parameter T, which shadows the interface's T, so the
     * caller picks the result type without a compile-time check.
     */
    public <T> T get(String id);
    public T findByKeys(Map<String, String> keys);
    public void sendUpdatedMsg(T e);
    public void sendInsertedMsg(T entity);
    public void sendRemovedMsg(T entity);
    public String getEntityName();
    public boolean isPublishEvents();
    public void evict(T entity);
    public Class getEntityClass();
    public <T> T getStub(Object id);
    public void initialize(T entity);

    public void createAll(T... entities);

    public List<T> importYaml(String text);
    public String exportYaml(List<T> t);
    void intercept(QueryBuilder query);
}
