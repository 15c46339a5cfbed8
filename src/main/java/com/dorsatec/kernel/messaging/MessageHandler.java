/*
 * Single callback the bus invokes with each message sent under an event it is registered for.
 */
package com.dorsatec.kernel.messaging;

public interface MessageHandler {
    void handle(Message msg);
}
