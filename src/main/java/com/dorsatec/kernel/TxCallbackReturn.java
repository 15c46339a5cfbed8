/*
 * Transactional work that receives a DbManager and returns a T.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.db.DbManager;

public interface TxCallbackReturn<T> {

	T doInTx(DbManager db);
	
}
