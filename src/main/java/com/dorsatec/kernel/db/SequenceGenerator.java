package com.dorsatec.kernel.db;

import java.util.Properties;

import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.type.Type;

/**
 * Native id generator for PostgreSQL: each table takes its ids from its own sequence,
 * "&lt;table&gt;_&lt;id column&gt;_seq", the one PostgreSQL creates for a serial column, instead of
 * one hibernate_sequence shared by all tables. So rows inserted by Hibernate and by plain SQL draw
 * from the same sequence, and replication can set the increment per table. A "sequence"
 * parameter, when given, still wins.
 */
public class SequenceGenerator extends org.hibernate.id.SequenceGenerator {

    @Override
    public void configure(Type type, Properties params, Dialect dialect) throws MappingException {
        String table = params.getProperty(PersistentIdentifierGenerator.TABLE);
        String column = params.getProperty(PersistentIdentifierGenerator.PK);
        if (params.getProperty(SEQUENCE) == null && table != null && column != null) {
            params.setProperty(SEQUENCE, unquote(table) + "_" + unquote(column) + "_seq");
        }
        super.configure(type, params, dialect);
    }

    private static String unquote(String name) {
        return name.replace("\"", "").replace("`", "");
    }
}
