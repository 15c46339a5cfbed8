/*
 * A tagged value for one replicated change: a ReplicationType plus the object it concerns. The hql
 * and sql factories take an HQL or SQL value, and the other factories take any object. Each static
 * factory sets the type for its case. toString prints "TYPE:object", for example "CREATE:"
 * followed by the entity's toString.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.utils.db.SQL;

public class ReplicationEvent {
    public enum ReplicationType {CREATE, UPDATE, DELETE, HQL, SQL, MSG, EVICT}

    public ReplicationType type;
    /**
     * Holds whatever object the factory was given, including null.
     */
    public Object entity;

    public ReplicationEvent(ReplicationType type, Object entity) {
        this.type = type;
        this.entity = entity;
    }


    public static ReplicationEvent create(Object o) {
        return new ReplicationEvent(ReplicationType.CREATE, o);
    }

    public static ReplicationEvent update(Object o) {
        return new ReplicationEvent(ReplicationType.UPDATE, o);
    }

    public static ReplicationEvent delete(Object o) {
        return new ReplicationEvent(ReplicationType.DELETE, o);
    }

    public static ReplicationEvent hql(HQL o) {
        return new ReplicationEvent(ReplicationType.HQL, o);
    }

    public static ReplicationEvent sql(SQL o) {
        return new ReplicationEvent(ReplicationType.SQL, o);
    }

    public static ReplicationEvent msg(Object o) {
        return new ReplicationEvent(ReplicationType.MSG, o);
    }

    public static ReplicationEvent evict(Object o) {
        return new ReplicationEvent(ReplicationType.EVICT, o);
    }

    @Override
    public String toString() {
        // A null type, which the public constructor accepts, makes this throw.
        return type.name()+":"+entity;
    }
}
