package com.obnonor.client;

import com.obnonor.util.LogFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import unnamed.ClientRuntimeException;

/**
 * The UiUpdateTask class runs a method invocation as a UI update task.
 */

class UiUpdateQueue$UiUpdateTask implements Runnable
{
  /**
   * The UI object being updated.
   */

  private Object target;

  /**
   * The method being invoked on the UI update thread.
   */

  private Method method;

  /**
   * The arguments to pass in to the update method invocation.
   */

  private Object[] args;

  /**
   * The queue that owns this task.
   */

  private final UiUpdateQueue queue;

  /**
   * Constructor
   *
   * @param queue  The queue that owns this task.
   * @param target The UI object being updated.
   * @param method The method being invoked on the UI update thread.
   * @param args   The arguments to pass in to the invoked method.
   */

  UiUpdateQueue$UiUpdateTask(UiUpdateQueue queue, Object target, Method method, Object[] args)
  {
    this.queue = queue;
    this.target = target;
    this.method = method;
    this.args = args;
  }

  public void run()
  {
    // A log provider is installed only if the thread lacks one. The finally removes only that
    // provider, so a provider set by the thread's owner survives.
    boolean loggingSet = LogFactory.hasLogProvider(Thread.currentThread());

    if (!loggingSet)
    {
      LogFactory.addLogProvider(Thread.currentThread(), queue._session.getLogProvider());
    }

    try
    {
      invokeMethod();
    }
    catch (InvocationTargetException e)
    {
      e.getTargetException().printStackTrace();

      // The message falls back from the wrapper's message to the target's, then to fixed text, so
      // the thrown exception always carries one.
      String message = e.getMessage();
      if (message == null)
      {
        message = e.getTargetException().getMessage();
      }
      if (message == null)
      {
        message = "InvocationTargetRuntimeException";
      }
      throw new ClientRuntimeException(message, e);
    }
    finally
    {
      if (!loggingSet)
      {
        LogFactory.removeLogProvider(Thread.currentThread());
      }
    }
  }

  public void invokeMethod() throws InvocationTargetException
  {
    try
    {
      // Only exceptions thrown by the invoked method leave as InvocationTargetException. Argument
      // and access failures are printed here and the task ends normally.
      method.invoke(target, args);
    }
    catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }

  }
}
