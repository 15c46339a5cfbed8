package com.dorsatec.kernel.messaging.dispatchers;

import com.dorsatec.kernel.messaging.Message;

/**
 * Dispatches messages to some meaningful execution
 *
 */
public interface Dispatcher
{
  /**
   * Returns whatever the handling produced. Listener dispatch always returns null.
   */
  Object dispatch(Message msg);
}
