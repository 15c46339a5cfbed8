/*
 * Static shortcuts over one DbManager, looked up through Kernel when Tx is first loaded, so the
 * kernel must already provide it.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxTemplate;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Simplified access of DbManager transaction methods
 */
public class Tx {

    private static DbManager db = Kernel.get(DbManager.class);

    public static boolean isActive() {
        return db.isTxActive();
    }

    /**
     * Commit and rollback also close the DbManager after ending the transaction.
     */
    public static void commit() {
        db.commitTx();
        db.close();
    }

    public static void begin() {
        db.beginTx();
    }

    public static void rollback() {
        db.rollbackTx();
        db.close();
    }

    public static <T> Consumer<T> onCommit(Consumer<T> f){
        // With no active transaction f is returned as is and runs at once; otherwise each call is
        // deferred until commit.
        if(!isActive())return f;
        return o -> db.onCommit(() -> f.accept(o));
    }

    /**
     * Each call of the returned function runs f inside its own TxTemplate.execute.
     */
    public static <T,R> Function<T,R> call(Function<T,R> f){
        return  o -> TxTemplate.execute(db -> {
            return f.apply(o);
        });
    }

    public static <T> Consumer<T> wrap(Consumer<T> f){
        return  o -> TxTemplate.execute(db -> {
            f.accept(o);
        });
    }

    public static void run(Consumer<DbManager> f) {
        TxTemplate.execute(f::accept);
    }

}
