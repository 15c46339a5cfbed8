/*
 * A singleton started for the "db" role that maps entity classes to custom DAO classes and hands
 * out DAO instances. start records each class annotated with DaoFor in daoMap, keyed by the entity
 * class named in the annotation. getDao creates the registered class, or a DaoImpl when none is
 * registered, and passes it to Kernel.extend before returning it. Each call builds a new DAO;
 * nothing is cached.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "db", priority = 10)
public class DaoManager {

    private static final Logger log = LoggerFactory.getLogger(DaoManager.class);

    @In
    private DbManager db;

    /**
     * Maps an entity class to its DAO class. A second DaoFor for the same entity replaces the
     * first, in the order usesAnnotation returns the classes.
     */
    private Map<Class, Class> daoMap = new ConcurrentHashMap<>();

    @Start
    public void start() {
        for (Class clz : Kernel.instance().usesAnnotation(DaoFor.class)) {
            DaoFor daoFor = (DaoFor) clz.getAnnotation(DaoFor.class);

            log.debug("Registering Dao: {} -> {}", daoFor.value().getSimpleName(), clz.getName());

            daoMap.put(daoFor.value(), clz);
        }
    }

    public <T extends Identifiable> DAO<T> getDao(Class<? extends T> clazz) {
        DAO dao;
        // The lookup uses the exact class, so a subclass of a registered entity gets a DaoImpl.
        if (daoMap.containsKey(clazz)) {
            // Reflection.create is given this manager and the entity class along with the DAO
            // class.
            dao = (DAO<T>) Reflection.create(daoMap.get(clazz), this, clazz);
        } else {
            dao = new DaoImpl<T>(clazz);
        }
        // Custom and default DAOs alike pass through Kernel.extend before they are returned.
        Kernel.extend(dao);
        return dao;
    }

    public <T extends Identifiable> DAO<T> getDao(String table) {
        Class<T> entity = db.getEntity(table);
        // A table name that DbManager does not know gives null, not an exception.
        if (entity == null) return null;
        return getDao(entity);
    }
}
