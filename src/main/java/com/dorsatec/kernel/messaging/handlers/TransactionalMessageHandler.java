/*
 * Base for handlers whose work must wait until the database transaction that sent the message has
 * committed.
 */
package com.dorsatec.kernel.messaging.handlers;

import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageHandler;

public abstract class TransactionalMessageHandler implements MessageHandler {

    protected DbManager db;

    protected TransactionalMessageHandler(DbManager db) {
        this.db = db;
    }

    @Override
    public void handle(final Message msg) {
        // With a transaction active, the message goes to the db's commit callback, so
        // handleCommittedMessage runs only after commit; otherwise it runs at once on this thread.
        if (db.isTxActive()) {
            db.onCommit(new Runnable() {
                @Override public void run() {
                    handleCommittedMessage(msg);
                }
            });
        }else{
            handleCommittedMessage(msg);
        }
    }

    public abstract void handleCommittedMessage(Message msg);
}
