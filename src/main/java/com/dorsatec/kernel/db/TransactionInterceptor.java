/*
 * Callback pair for transaction start and commit; implementers supply both.
 */
package com.dorsatec.kernel.db;

public interface TransactionInterceptor {

    void beginTx();

    void commitTx();
}
