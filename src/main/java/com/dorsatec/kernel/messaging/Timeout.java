package com.dorsatec.kernel.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the maximum number of milliseconds or using a time-delta expression defines 
 * how long a given observer method should take to complete execution.
 * 
 * You can specify timeouts either with System properties in the form of:
 * <br/>ClassName.methodName.timeout=value (ie: MyService.observe.timeout=500)
 * <br/>
 * or by using an annotation in your code like:
 * <pre><code>
 *  \@Timeout("5s")
 *  \@Observer("myQueue")
 *  public void observe(Message&lt;MyDO&gt; message)
 * </code></pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Timeout
{
  /**
   * Milliseconds or a time-delta expression. A ClassName.methodName.timeout system property takes
   * precedence over this value. Zero or less means no limit.
   */
  String value();
}
