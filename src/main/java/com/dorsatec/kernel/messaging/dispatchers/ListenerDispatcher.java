/*
 * Delivers messages to a MessageListener, passing either the whole message or only its value and
 * optionally bounding each call by a time limit. The constructor settles both once: unwrapping is
 * on if any method of the listener's class carries @Unwrap, and the limit comes from a system
 * property named after this dispatcher or else from @Timeout on newMessage. dispatch then calls
 * newMessage directly, or through ExecutorUtils with the limit when it is positive.
 */
package com.dorsatec.kernel.messaging.dispatchers;

import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageListener;
import com.dorsatec.kernel.messaging.Timeout;
import com.dorsatec.kernel.messaging.Unwrap;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches messages to a MessageListener
 *
 */
public class ListenerDispatcher implements Dispatcher
{
  private Logger log = LoggerFactory.getLogger(ListenerDispatcher.class);
  private MessageListener listener;
  private boolean unwrap;
  private Integer timeout;

  public ListenerDispatcher(MessageListener listener)
  {
    this.listener = listener;
    
    // Any @Unwrap method in the class turns unwrapping on, not only newMessage.
    this.unwrap = !Reflection.getMethods(listener.getClass(), Unwrap.class).isEmpty();
    Method m = Reflection.getMethod(listener.getClass(), "newMessage");
    Timeout _timeout = m.getAnnotation(Timeout.class);
    
    // toString already works here because it reads only listener, giving keys such as
    // MyListener.timeout, or the listener's id plus ".timeout" for Identifiable listeners; the
    // annotation is the fallback.
    String timeoutExpr = Utils.def(System.getProperty(toString() + ".timeout"), _timeout == null ? null : _timeout.value());    
    if (!Utils.isEmpty(timeoutExpr))
    {                          
      timeout = ExpressionUtils.interpolate(timeoutExpr);      
      // A result of zero or less keeps timeout non-positive, so dispatch calls the listener
      // directly.
      if (timeout > 0)
      {
        log.debug("Limiting calls to {} to {}", this, DateUtils.formatMillis(timeout));
      }
    }
  }

  public Object dispatch(final Message msg)
  {
    // timeout stays null when neither property nor annotation supplied an expression.
    if (timeout != null && timeout > 0)
    {
      return ExecutorUtils.execute(new Callable<Object>() {
        @Override
        public Object call() throws Exception
        {
          listener.newMessage(unwrap ? msg.getValue() : msg);
          return null;
        }
        
        @Override
        public String toString()
        {
          return ListenerDispatcher.this.toString();
        }
      }, timeout);
    }
    else
    {
      listener.newMessage(unwrap ? msg.getValue() : msg);
      return null;
    }
  }

  @Override
  public String toString()
  {
    // Identifiable listeners are named by their id, others by their simple class name.
    if (listener instanceof Identifiable)
    {
      return ((Identifiable)listener).getId().toString();
    }
    else
    {
      return listener.getClass().getSimpleName();
    }
  }
}
