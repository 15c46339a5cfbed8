/*
 * Makes Hibernate's native identifier strategy use this package's SequenceGenerator.
 */
package com.dorsatec.kernel.db;

public class PostgreSQLDialect extends org.hibernate.dialect.PostgreSQLDialect {

    public Class getNativeIdentifierGeneratorClass() {
        return SequenceGenerator.class;
    }

}
