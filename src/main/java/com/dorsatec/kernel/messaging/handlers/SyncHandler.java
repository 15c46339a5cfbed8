/*
 * Dispatches each message at once on the caller's thread, with no queue, storage or journal.
 */
package com.dorsatec.kernel.messaging.handlers;

import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageHandler;
import com.dorsatec.kernel.messaging.dispatchers.Dispatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncHandler implements MessageHandler {

    private Dispatcher dispatcher;
    private static final Logger log = LoggerFactory.getLogger(SyncHandler.class);

    public SyncHandler(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void handle(Message msg){
        // A RuntimeException reaches the caller with no second attempt. Any other Exception
        // triggers one more dispatch, and if that also fails it is only logged, so the caller sees
        // no failure.
        try {
            log.trace("{} -> {}", msg, dispatcher);
            this.dispatcher.dispatch(msg);
        }catch (RuntimeException e){  // runtime exceptions propagate without a retry
            throw e;
        }catch (Exception e) {
            try {
                log.warn("Failed to dispatch: " + dispatcher + " retrying ", e);
                this.dispatcher.dispatch(msg);
            } catch (Exception e1) {
                log.error("Error dispatching: " + this.dispatcher, e1);
            }
        }
    }

    @Override
    public String toString(){
        return "Sync[" + dispatcher.toString() + "]";
    }


}
