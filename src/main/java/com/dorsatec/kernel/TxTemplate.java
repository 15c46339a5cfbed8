/*
 * Runs callbacks inside a database transaction through the kernel's DbManager. A call joins a
 * transaction that is already active, or else owns a new one. executeInNestedTx runs the same path
 * on a separate thread and waits for it.
 */
package com.dorsatec.kernel;

import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.Utils;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use for any non-@Tx annotated methods that need to perform a transaction.
 */
public class TxTemplate {

	private static final Logger log = LoggerFactory.getLogger(TxTemplate.class);
	
	private TxTemplate() {
	}

	public static void execute(TxCallback tx) {
		DbManager db = Kernel.get(DbManager.class);
		// Only the call that found no active transaction begins, commits, rolls back and closes
		// it. A call made inside an outer transaction leaves all of that to the outer owner.
		boolean active = db.isTxActive();

		if (!active) {
			db.beginTx();
		}

		try {
			tx.doInTx(db);

			if (!active) {
				db.commitTx();
			}
		} catch (Throwable e) {
			if (!active) {
				db.rollbackTx();
			}
			
			// Any throwable, including one from commit, triggers a rollback when this call owns
			// the transaction and is then rethrown through Utils.wrapIfNecessary.
			throw Utils.wrapIfNecessary(e);
		} finally {
			if(!active) {
				db.close();
			}
		}
	}

	public static <T> T execute(TxCallbackReturn<T> tx) {
		DbManager db = Kernel.get(DbManager.class);
		boolean active = db.isTxActive();

		if (!active) {
			db.beginTx();
		}

		try {
			T ret = tx.doInTx(db);

			if (!active) {
				db.commitTx();
			}

			return ret;
		} catch (Throwable e) {
			if (!active) {
				db.rollbackTx();
			}
			
			throw Utils.wrapIfNecessary(e);
		} finally {
			if(!active) {
				db.close();
			}
		}
	}
	
	/**
	 * Starts a new thread that calls execute and blocks on join. The result or the throwable is
	 * handed back through the atomic references. A failure or an interruption surfaces here as a
	 * RuntimeException.
	 */
	public static <T> T executeInNestedTx(TxCallbackReturn<T> tx) {
		AtomicReference<T> ref = new AtomicReference<T>();
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ref.set(execute(tx));
				} catch (Throwable e) {
					error.set(e);
				}
			}
		});
		
		t.start();
		
		try {
			t.join();
			
			if(error.get() != null) {
				throw new RuntimeException(error.get());
			}
			
			return ref.get();
		} catch(InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

}
