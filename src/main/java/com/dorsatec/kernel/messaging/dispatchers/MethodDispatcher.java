/*
 * Invokes one @Observer method on a target object for each message, passing the message, its value
 * when the annotation sets unwrap, or nothing for a method without parameters. The constructor
 * fixes unwrap and a time limit taken from a system property keyed ClassName.methodName.timeout or
 * else from @Timeout. dispatch runs the call through ExecutorUtils when that limit is positive and
 * otherwise invokes it directly, returning what the invocation returns. The same name serves as
 * toString, property prefix and Identifiable id.
 */
package com.dorsatec.kernel.messaging.dispatchers;

import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.Observer;
import com.dorsatec.kernel.messaging.Timeout;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches messages to a {@link Observer} method.
 *
 */
public class MethodDispatcher implements Dispatcher, Identifiable
{
  private static final Logger log = LoggerFactory.getLogger(MethodDispatcher.class);
  private Method method;
  private Object object;
  private boolean unwrap;
  private Integer timeout;

  public MethodDispatcher(Method method, Object object, Observer observer)
  {
    this.method = method;
    this.object = object;
    this.unwrap = observer.unwrap();
    
    Timeout _timeout = method.getAnnotation(Timeout.class);
    // The key uses the declaring class, e.g. OrderService.onOrder.timeout for onOrder declared in
    // OrderService, even when the target object is a subclass.
    String timeoutExpr = Utils.def(System.getProperty(toString() + ".timeout"), _timeout == null ? null : _timeout.value());    
    if (!Utils.isEmpty(timeoutExpr))
    {                          
      // A value of zero or less leaves calls unbounded in dispatch.
      timeout = ExpressionUtils.interpolate(timeoutExpr);      
      if (timeout > 0)
      {
        log.debug("Limiting calls to {} to {}", this, DateUtils.formatMillis(timeout));
      }
    }
  }

  public Object dispatch(final Message msg)
  {    
    // Resolved before branching so the callable can capture it as final. An observer without
    // parameters is called without the value.
    final Object[] args = method.getParameterCount() == 0 ? new Object[0] : new Object[] { unwrap ? msg.getValue() : msg };
    if (timeout != null && timeout > 0)
    {
      return ExecutorUtils.execute(new Callable<Object>() {
        @Override
        public Object call() throws Exception
        {
          return Reflection.invoke(method, object, args);
        }
        
        @Override
        public String toString()
        {
          return MethodDispatcher.this.toString();
        }
      }, timeout);
    }
    else
    {
      return Reflection.invoke(method, object, args);
    }
  }

  @Override
  public String toString()
  {
    // An inherited observer method is named after the class that declares it, not after the target
    // object's class.
    return method.getDeclaringClass().getSimpleName() + "." + method.getName();
  }

  @Override
  public Serializable getId()
  {
    // The id equals the name, so logs and the timeout property key use the same string.
    return toString();
  }
}
