/*
 * Work to run with a DbManager inside a transaction, returning nothing.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.db.DbManager;

@FunctionalInterface
public interface TxCallback {

	void doInTx(DbManager db);
	
}
