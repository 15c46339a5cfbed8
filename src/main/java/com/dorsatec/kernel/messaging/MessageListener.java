/*
 * Generic callback that receives one delivered item of type T per call.
 */
package com.dorsatec.kernel.messaging;

public interface MessageListener<T> {
    void newMessage(T msg);
}
