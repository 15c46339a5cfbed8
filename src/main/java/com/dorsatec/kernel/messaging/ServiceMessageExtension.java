/*
 * Wires @Observer methods of service objects into the MessageBus and removes them again.
 * getExtension scans a class into a MessageExtension holding its observer methods. extend builds
 * one handler per method for a given instance, choosing persistent, async or sync handling from
 * the annotation, registers it on the bus under each listed event, and records those registrations
 * in the shared identity map. unextend takes that record back out for the same instance and
 * removes each handler from the bus, or destroys it when no bus is running. Only instances passed
 * to extend while a bus was running have anything for unextend to remove.
 */
package com.dorsatec.kernel.messaging;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.kernel.messaging.dispatchers.MethodDispatcher;
import com.dorsatec.kernel.messaging.handlers.AsyncHandler;
import com.dorsatec.kernel.messaging.handlers.MatchingMessageHandler;
import com.dorsatec.kernel.messaging.handlers.PersistentHandler;
import com.dorsatec.kernel.messaging.handlers.SyncHandler;
import com.dorsatec.kernel.service.Extension;
import com.dorsatec.kernel.service.ExtensionProvider;
import com.dorsatec.kernel.service.ServiceExtension;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.collections.ConcurrentIdentityHashMap;
import com.dorsatec.utils.collections.MapList;
import com.dorsatec.utils.collections.SortedMapList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extension / unextension support for services
 *
 */
@ServiceExtension
@SuppressWarnings({"rawtypes", "unchecked"})
public class ServiceMessageExtension implements ExtensionProvider
{
  // Keyed by object identity, so two equal but distinct observers keep separate handler lists.
  // Filled by extend and emptied by unextend.
  private Map<Object, MapList<String, MessageHandler>> objectHandlers = new ConcurrentIdentityHashMap<Object, MapList<String, MessageHandler>>();
  
  // The returned extension can extend any number of instances of the class it scanned.
  public Extension getExtension(Class clazz)
  {
    return new MessageExtension(clazz);
  }
  
  // Kept as an inner class so extend and unextend share the provider's objectHandlers map across
  // every extension it creates.
  private class MessageExtension implements Extension
  {
    private List<ObserverMethod> list = new ArrayList<ObserverMethod>();

    private MessageExtension(Class clazz)
    {
      for (Method m : Reflection.getMethods(clazz))
      {
        Observer obs = m.getAnnotation(Observer.class);
        if (obs != null)
        {
          list.add(new ObserverMethod(m, obs));
        }
      }
    }
    
    public Object extend(Object o) 
    {
      // Returning here skips both the ShortLived check and any registration.
      if (list.isEmpty())
      {
        return o;
      }
      
      //Sanity check
      if (Reflection.hasAnnotation(o.getClass(), ShortLived.class))
      {
        throw new IllegalStateException("Cannot @Observe short lived or client scoped objects: " + o);
      }          
      
      SortedMapList<String, MessageHandler> handlers = new SortedMapList<String, MessageHandler>();
      
      // A null bus is treated as the bus not running: no handlers are built and nothing is
      // recorded, so a later unextend on this object returns at once.
      MessageBus bus = Kernel.safeGet(MessageBus.class);
      if (bus == null)
      {
        //MessageBus not running
        return o;
      }
      
      MessageHandler handler;
      // One handler is built per observer method and shared by every event that method lists.
      for (ObserverMethod m : this.list)
      {
        MethodDispatcher dispatcher = new MethodDispatcher(m.method, o, m.observer);
        if (m.observer.async())
        {
          if (m.observer.persistent())
          {
            // The handler is named after the instance's simple class name and the method, e.g.
            // OrderService.onOrder.
            PersistentHandler pHandler = new PersistentHandler(o.getClass().getSimpleName() + "." + m.method.getName(), dispatcher);
            handler = pHandler;
            pHandler.setFailoverQueue(m.observer.failoverQueue());
            
            //This makes sure the handler is started for failover support.
            Kernel.extend(handler);
          }
          else
          {
            handler = new AsyncHandler(dispatcher);
          }
        }
        else
        {
          handler = new SyncHandler(dispatcher);
        }
        
        // An event containing "(" is wrapped in a MatchingMessageHandler and registered under the
        // event the matcher reports; that same key is recorded so unextend removes it under the
        // name the bus knows.
        for (String event : m.observer.value())
        {
          if (event.contains("("))
          {
            MatchingMessageHandler match = new MatchingMessageHandler(event, handler);
            bus.addHandler(match.getEvent(), match);
            handlers.put(match.getEvent(), match);
          }
          else
          {
            bus.addHandler(event, handler);
            handlers.put(event, handler);
          }
        }
      }
      if (!this.list.isEmpty())
      {
        // Keyed by the instance's identity; extending the same instance again replaces the earlier
        // record.
        objectHandlers.put(o, handlers);
      }
      return o;
    }

    public void unextend(Object o) 
    {
      // Removing the record first makes unextend act once per extend; a second call finds nothing
      // and returns.
      MapList<String, MessageHandler> handlers = objectHandlers.remove(o);
      if (handlers == null)
      {
        //Not extended
        return;
      }
      
      MessageBus bus = Kernel.safeGet(MessageBus.class);
      
      for (String event : handlers.keySet())
      {
        for (MessageHandler handler : handlers.get(event))
        {
          // A bus already gone holds no handlers; the handler is still stopped as removeHandler
          // stops it.
          if (bus != null)
            bus.removeHandler(event, handler);
          else
            Kernel.destroy(handler);
        }
      }  
      
      handlers.clear();
    }
  }

  // Pairs a method with its annotation so extend reads the annotation's settings without looking
  // them up again.
  private static class ObserverMethod
  {
    private Method method;
    private Observer observer;

    public ObserverMethod(Method method, Observer obs)
    {
      this.method = method;
      observer = obs;
    }
  }
}
