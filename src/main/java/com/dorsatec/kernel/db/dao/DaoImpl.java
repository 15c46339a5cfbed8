/*
 * Default DAO that sends create and update through a fixed sequence. First a generic Entity.insert
 * or Entity.update event with user and date headers goes to the message bus. Then validation runs,
 * then the DbManager write, then an optional event named after the entity. remove skips validation
 * and turns a failed flush into a ValidationException. The constructor reads the entity class's Id
 * field and its IdClass, Order, Table and PublishEvents annotations once, and the other methods
 * rely on that cached metadata. MessageBus, DbManager, PrincipleService and ValidationService are
 * @In fields, which the write, lookup and validation methods all use.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.PrincipleService;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.db.PublishEvents;
import com.dorsatec.kernel.db.QueryBuilder;
import com.dorsatec.kernel.db.exporters.EntityExportService;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.apache.commons.beanutils.ConvertUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three generic entity events are declared with replicate=false, and their user and date
 * properties match the keys set by getEntityEventHeaders.
 */
@EventDefs({
        @EventDef(value = "Entity.insert",
                replicate = false,
                properties = {"user", "date"}),
        @EventDef(value = "Entity.update",
                replicate = false,
                properties = {"user", "date"}),
        @EventDef(value = "Entity.remove",
                replicate = false,
                properties = {"user", "date"})
})
@ShortLived
public class DaoImpl<T extends Identifiable> implements DAO<T> {

    private static final Logger log = LoggerFactory.getLogger(DaoImpl.class);

    private Class<T> clazz;
    protected String name;
    private Table table;
    private Order order;
    // The field annotated with Id. list(start, limit), findByKeys, getIdFieldName, get and getStub
    // all use its name or type.
    private Field id;
    // Composite key class taken from IdClass, or null when the entity has no IdClass annotation.
    private Class pk;
    private String orderBy;
    // True when the entity class carries PublishEvents. It controls only the events named after
    // the entity, not the generic Entity.* events.
    private boolean publishEvents;

    @In
    protected MessageBus message;

    @In
    protected DbManager db;

    @In
    private PrincipleService principal;

    @In
    private ValidationService validation;

    public DaoImpl(Class clazz) {
        this.clazz = clazz;

        this.id = Reflection.getField(clazz, Id.class);
        this.orderBy = findOrderBy(clazz);
        IdClass idClass = (IdClass) clazz.getAnnotation(IdClass.class);
        if (idClass != null) this.pk = idClass.value();
        this.name = clazz.getSimpleName();
        this.order = (Order) clazz.getAnnotation(Order.class);
        this.table = (Table) clazz.getAnnotation(Table.class);
        this.publishEvents = clazz.getAnnotation(PublishEvents.class) != null;
    }

    public boolean isPublishEvents() {
        return publishEvents;
    }

    // With by="name" and dir="ASC" this yields " ORDER BY name ASC". The leading space lets it be
    // appended to query text. Without the annotation it returns an empty string.
    private String findOrderBy(Class clazz) {
        Order order = (Order) clazz.getAnnotation(Order.class);
        if (order != null) return " ORDER BY " + order.by() + " " + order.dir();
        return "";
    }


    @Override
    public T create(T entity) {
        log.debug("Create: {}", entity);
        // This event is sent before validation, so it goes out even when validation then throws
        // and nothing is inserted.
        message.send("Entity.insert", entity, getEntityEventHeaders());
        // validateEntity and validateConstraints each ask ValidationService for errors and throw a
        // ValidationException that joins them as "field: error" lines.
        validateEntity(entity);
        validateConstraints(entity);
        db.insert(entity);
        // Reached only if db.insert returns normally; no exception from the insert is caught here.
        sendInsertedMsg(entity);
        return entity;
    }

    @Override
    public T upsert(T entity) {
        // The duplicate is looked up by the first Inline field. If none is found, the entity is
        // created. Otherwise the incoming entity's fields are copied onto the stored one, that one
        // is updated, and the stored instance is returned instead of the argument.
        T duplicate = findDuplicate(entity);
        if (duplicate == null) return create(entity);
        BeanUtils.load(duplicate, BeanUtils.getFields(entity));
        update(duplicate);
        return duplicate;
    }

    protected T findDuplicate(T entity) {
        // Only the first Inline-annotated field acts as the lookup key, and its value goes to
        // db.resolve. A class without Inline fields never finds a duplicate, so upsert creates and
        // createIfNotExists creates every entity.
        List<Field> inline = Reflection.getFields(clazz, Inline.class);
        if (inline.isEmpty()) return null;
        Object id = Reflection.getValue(inline.get(0), entity);
        return db.resolve(clazz, id);
    }

    @Override
    public void createIfNotExists(T... entities) {
        // Entities are checked and created one at a time. An exception from create stops the loop
        // at that entity.
        for (T entity : entities) {
            if (findDuplicate(entity) != null) {
                continue;
            }
            create(entity);
        }
    }

    @Override
    public void createAll(T... entities) {
        for (T entity : entities) {
            create(entity);
        }
    }

    @Override
    public void initialize(T entity) {
        // Forces Hibernate to load a lazy proxy or collection.
        Hibernate.initialize(entity);
    }

    @Override
    public T update(T entity) {
        log.debug("Update: {}", entity);
        message.send("Entity.update", entity, getEntityEventHeaders());
        validateEntity(entity);
        validateConstraints(entity);
        db.update(entity);
        sendUpdatedMsg(entity);
        return entity;
    }

    @Override
    public T remove(T entity) {
        log.debug("Delete: {}", entity);
        message.send("Entity.remove", entity, getEntityEventHeaders());
        // Deletes by class and id. The flush right after it makes database failures surface here.
        // They are logged and rethrown as a ValidationException with a fixed dependency message,
        // and the removed event is then not sent.
        db.delete(clazz, entity.getId());
        try {
            db.flush();
        } catch (Exception e) {
            log.error("Cannot delete: "+entity, e);
            throw new ValidationException("Cannot delete item it has dependencies");
        }

        sendRemovedMsg(entity);
        return entity;
    }

    // Builds headers with the current principal as "user" and the current time as "date".
    protected Map<String, ?> getEntityEventHeaders() {
        Map map = new HashMap();
        map.put("user", principal.getPrincipal());
        map.put("date", DateUtils.now());
        return map;
    }

    public void sendUpdatedMsg(T entity) {
        // Event names are the entity's simple class name plus a suffix; for example, an entity
        // class Invoice publishes "Invoice.update".
        if (publishEvents) message.send(name + ".update", entity);
    }

    public void sendInsertedMsg(T entity) {
        // The suffix here is ".create", while the generic event sent by create is "Entity.insert".
        if (publishEvents) message.send(name + ".create", entity);
    }

    public void sendRemovedMsg(T entity) {
        if (publishEvents) message.send(name + ".remove", entity);
    }

    public T load(T entity) {
        return db.load(clazz, entity.getId());
    }

    public List<T> list() {
        // Without @Order, DbManager's unordered list is used. With it, the annotation's column and
        // direction are passed along.
        if (order == null) return db.list(clazz);
        return db.list(clazz, order.by(), order.dir());
    }

    public QueryBuilder<T> query() {
        // Reads table.name(), so the entity class needs a Table annotation. The @Order settings,
        // if present, become the builder's default ordering.
        QueryBuilder<T> query = new QueryBuilder<T>(db, getEntityClass(), this, table.name());
        if (order != null) query.orderBy(order.by()).orderDir(order.dir());
        return query;
    }

    public List<T> list(int start, int limit) {
        // Without @Order, pages are sorted by the id field in descending order.
        if (order == null)
            return db.list(clazz, start, limit, id.getName(), "DESC");
        return db.list(clazz, start, limit, order.by(), order.dir());
    }

    @Override
    public List<T> importYaml(String repr) {
        // Tags every YAML document with the entity name. For an entity Customer, "a: 1\n---\nb: 2"
        // becomes "!<Customer>\na: 1\n---\n!<Customer>\n\nb: 2". Every "---" in the text is
        // replaced, wherever it appears.
        String tag = "!<" + getEntityName() + ">\n";
        String yml = tag + repr.replaceAll("---", "---\n" + tag);
        return (List<T>) (List) Kernel.get(EntityExportService.class).importEntities(yml);
    }

    @Override
    public String exportYaml(List<T> entities) {
        String yml = Kernel.get(EntityExportService.class).exportEntities((List) entities);
        // Strips exactly the "!<Name>\n" tags that importYaml adds.
        return yml.replaceAll("!<" + getEntityName() + ">\n", "");
    }

    @Override
    public long count() {
        return db.count(clazz);
    }

    public T findById(Serializable id) {
        return db.load(clazz, id);
    }

    @Override
    public T findByKeys(Map<String, String> keys) {
        // With no IdClass and more than one key, only the value under the id field's name is used
        // and the other keys are ignored. With exactly one key, its value is used whatever its
        // name. In the remaining cases, a new IdClass instance is filled from the map by property
        // name. For a Long id, {"id": "42", "x": "y"} loads the entity with id 42L.
        if (pk == null && keys.size() > 1) {
            String val = keys.get(id.getName());
            Serializable idValue = (Serializable) ConvertUtils.convert(val, id.getType());
            return db.load(clazz, idValue);
        } else if (keys.size() == 1) {
            String val = (String) Utils.getFirstEntry(keys).getValue();
            Serializable idValue = (Serializable) ConvertUtils.convert(val, id.getType());
            return db.load(clazz, idValue);
        } else {
            Serializable pkValue = (Serializable) Reflection.create(pk);
            BeanUtils.load(pkValue, keys);
            return db.load(clazz, pkValue);
        }
    }

    @Override
    public String getIdFieldName() {
        return id.getName();
    }

    @Override
    public void evict(T entity) {
        db.evict(entity);
    }

    public List<ValidationError> validate(T entity) {
        return validation.getValidationErrors(entity);
    }

    @Override
    public void validateEntity(T entity) {
        // Errors are joined with newlines, so two errors give "name: e1\ncode: e2". An empty error
        // list throws nothing.
        String s = "";
        for (ValidationError error : validate(entity)) {
            if (!Utils.isEmpty(s)) s += "\n";
            s += error.getField() + ": " + error.getError();
        }
        if (!Utils.isEmpty(s)) throw new ValidationException(s);
    }

    private void validateConstraints(T entity) {
        String s = "";
        for (ValidationError error : validate(entity)) {
            if (!Utils.isEmpty(s)) s += "\n";
            s += error.getField() + ": " + error.getError();
        }
        if (!Utils.isEmpty(s)) throw new ValidationException(s);
    }

    @Override
    public <T> T get(String identifier) {
        // Converts the string to the id field's type, for example "42" to 42L for a Long id, and
        // looks the entity up through db.find.
        Serializable converted = (Serializable) ConvertUtils.convert(identifier, id.getType());
        return (T) db.find(clazz, converted);
    }

    @Override
    public <T> T getStub(Object identifier) {
        // Builds a new instance with only its id set, without touching the database.
        Object instance = Reflection.create(clazz);
        Serializable converted = (Serializable) ConvertUtils.convert(identifier, id.getType());
        Reflection.setValue(id, instance, converted);
        return (T) instance;
    }

    @Override
    public String getEntityName() {
        return name;
    }

    @Override
    public Class getEntityClass() {
        return clazz;
    }

    @Override
    public void intercept(QueryBuilder query) {
    }
}
