package com.obnonor.client;

import com.obnonor.client.mco.AbstractMco;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ClientRuntimeException;
import unnamed.UiUpdateScheduler;

/**
 * The UiUpdateQueue class is a class which is used to queue and process UI update tasks.
 */

public class UiUpdateQueue extends AbstractMco implements Runnable, UiUpdateScheduler
{
  /**
   * The thread that processes the queue when Swing is not used.
   */

  private Thread _queueProcessor;

  /**
   * FIFO of pending Runnables, used only in own-thread mode. It is read and changed only while
   * holding this queue's lock.
   */
  private Vector _queue = new Vector();

  /**
   * We maintain synchronized states for some tasks.
   */

  private Hashtable _synchronizedObjects = new Hashtable();

  /**
   * We capture an exception thrown in a synchronous update.
   */

  private Hashtable _exceptionToTasks = new Hashtable();

  /**
   * The current state of this worker.
   */

  private boolean _killed = false;

  /**
   * The vars for the static methods
   */

  private Method _invokeLater = null;

  private Method _invokeAndWait = null;

  private Method _isEventDispatchThread = null;

  private Thread _eventDispatchThread = null;

  ClientSession _session = null;

  /**
   * Every mode check pairs PlatformInfo.isJvm12Plus() with this flag. Swing dispatch is used only
   * when both allow it.
   */
  private boolean _alwaysUseOwnThread = false;

  /**
   * Constructor
   */

  UiUpdateQueue(ClientSession session)
  {
    _session = session;
    /*
    * We know about the new JDK 1.2 methods.
    */

    if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
    {
      try
      {
        // The Swing methods are looked up by reflection. A failed lookup is only printed, and the
        // queue still takes the Swing path.
        Class siClass = Class.forName("javax.swing.SwingUtilities");
        Class[] args;
        args = new Class[]{Runnable.class};

        try
        {
          _invokeLater = siClass.getMethod("invokeLater", args);
          _invokeAndWait = siClass.getMethod("invokeAndWait", args);
          _isEventDispatchThread = siClass.getMethod("isEventDispatchThread", null);
        }
        catch (SecurityException e)
        {
          e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
          e.printStackTrace();
        }
      }
      catch (ClassNotFoundException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      /*
      * Without the JDK 1.2 methods the queue is processed on our own thread.
      */

      _queueProcessor = new Thread(this, "Update Queue");
      // Removed again in the outer finally of run.
      LogFactory.addLogProvider(_queueProcessor, session.getLogProvider());

      _queueProcessor.start();
    }

    try
    {
      // Construction returns only after the chosen UI thread has run one task.
      invokeAndWait(new UiUpdateQueue$WrapperRunnable(this, null));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns whether or not we are currently on a UI update thread or not.
   *
   * @return True if the current thread is the UI update thread.
   */

  public boolean isUiUpdateThread()
  {
    if (Thread.currentThread() == _queueProcessor)
    {
      return true;
    }
    else if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
    {
      try
      {
        return ((Boolean) _isEventDispatchThread.invoke(null, null)).booleanValue();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    return false;
  }

  /**
   * Stop this thread activity.
   */

  public void unload()
  {
    // Only the own thread is interrupted. Its InterruptedException branch in run drops pending
    // tasks and wakes waiting callers.
    _killed = true;
    // just in case we block on a wait
    if (!PlatformInfo.isJvm12Plus() || _alwaysUseOwnThread)
      _queueProcessor.interrupt();
  }

  /**
   * Implementation of the Runnable interface :: do not call from client code!
   * <p/>
   * This method withdraws the next task to be executed and executes it.
   */

  public void run()
  {
    try
    {
      while (!_killed)
      {
        Runnable runnable = null;

        try
        {
          /*
          * Remove the next Runnable from the queue.
          */

          synchronized (this)
          {
            // After a wakeup the size is checked again, so an empty queue leaves runnable null and
            // the loop repeats.
            if (_queue.size() == 0)
            {
              /*
              * Wait for next runnable to be added to the queue.
              */

              wait();
            }

            if (_queue.size() > 0)
            {
              runnable = (Runnable) _queue.elementAt(0);
              _queue.removeElementAt(0);
            }
          }

          if (runnable != null)
          {
            runnable.run();
          }
        }
        catch (InterruptedException ex)
        {
          // An interrupt after unload is expected and is not printed.
          if (!_killed)
          {
            ex.printStackTrace();
          }

          /*
          * Drop all pending work and release any callers waiting on queued tasks.
          */

          Hashtable pending;

          synchronized (this)
          {
            _queue.removeAllElements();
            // The waiters are copied and cleared under the queue lock, then notified outside it.
            // The released callers find no recorded exception and return normally.
            pending = (Hashtable) _synchronizedObjects.clone();
            _synchronizedObjects.clear();
            _exceptionToTasks.clear();
          }

          for (Enumeration en = pending.elements(); en.hasMoreElements();)
          {
            Object synchronizedObject = en.nextElement();

            synchronized (synchronizedObject)
            {
              synchronizedObject.notify();
            }
          }

          break;
        }
        catch (ClientRuntimeException e)
        {
          // Failures are recorded only for tasks a caller waits on. For ClientRuntimeException the
          // causal throwable is stored, and that caller rethrows it.
          if (runnable == null || _synchronizedObjects.get(runnable) == null)
          {
            e.printStackTrace();
          }
          else
          {
            _exceptionToTasks.put(runnable, e.getCausalThrowable());
          }
        }
        catch (Throwable e)
        {
          if (runnable == null || _synchronizedObjects.get(runnable) == null)
          {
            e.printStackTrace();
          }
          else
          {
            _exceptionToTasks.put(runnable, e);
          }
        }
        finally
        {
          if (runnable != null)
          {
            // The entry is removed before notifying. The caller reads _exceptionToTasks only after
            // waking, so the recorded exception is already in place.
            Object synchronizedObject = _synchronizedObjects.remove(runnable);

            if (synchronizedObject != null)
            {
              synchronized (synchronizedObject)
              {
                synchronizedObject.notify();
              }
            }
          }
        }

      }
    }
    finally
    {
      LogFactory.removeLogProvider(Thread.currentThread());
    }
  }

  /**
   * Invokes the specified method on the given object. If we are not on
   * a UI update thread, then the call is queued and dispatched asynchronously to
   * the UI update thread.
   *
   * @param object The object to be updated.
   * @param method The method to invoke on the object.
   * @param args   The arguments to be passed to the method.
   */

  public void invokeLater(Object object, Method method, Object[] args)
  {
    invokeLater(new UiUpdateQueue$UiUpdateTask(this, object, method, args));
  }

  /**
   * Invokes the specified method on the given object. If we are not on
   * a UI update thread, then the call is queued and dispatched synchronously to
   * the UI update thread.
   *
   * @param object The object to be updated.
   * @param method The method to invoke on the object.
   * @param args   The arguments to be passed to the method.
   */

  public void invokeAndWait(Object object, Method method, Object[] args)
  {
    invokeAndWait(new UiUpdateQueue$UiUpdateTask(this, object, method, args));
  }

  /**
   * Executes the specified Runnable. If we are not on
   * a UI update thread, then the call is queued and dispatched synchronously to
   * the UI update thread. Any failure is thrown as an InvocationTargetException.
   *
   * @param runner The Runnable to be executed.
   */

  public void invokeAndWait(Runnable runner)
  {
    try
    {
      if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
      {
        try
        {
          // Off the event dispatch thread the task goes through SwingUtilities.invokeAndWait. On
          // it the task runs inline, since invokeAndWait cannot be called from that thread.
          if (!((Boolean) _isEventDispatchThread.invoke(null, null)).booleanValue())
          {
            Object[] params = new Object[]{new UiUpdateQueue$WrapperRunnable(this, runner)};

            _invokeAndWait.invoke(null, params);
          }
          else
          {
            /*
            * We are on the AWTEvent Dispatch thread. Just execute!
            */

            runner.run();
          }
        }
        catch (IllegalArgumentException e)
        {
          e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
          e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
          InvocationTargetException ite;

          // The reflective call wraps Swing's InvocationTargetException in another, so the inner
          // one is used when present. A ClientRuntimeException from the task becomes an
          // InvocationTargetException carrying its cause.
          if (e.getTargetException() instanceof InvocationTargetException)
          {
            ite = ((InvocationTargetException) e.getTargetException());
          }
          else
          {
            ite = e;
          }

          if (ite != null && ite.getTargetException() instanceof ClientRuntimeException)
          {
            Throwable cause = ((ClientRuntimeException) ite.getTargetException()).getCausalThrowable();

            if (cause instanceof InvocationTargetException)
            {
              throw (InvocationTargetException) cause;
            }
            else
            {
              throw new InvocationTargetException(cause);
            }
          }

          throw e;
        }
        catch (ClientRuntimeException e)
        {
          Throwable cause = e.getCausalThrowable();

          if (cause instanceof InvocationTargetException)
          {
            throw (InvocationTargetException) cause;
          }
          else
          {
            throw new InvocationTargetException(cause);
          }
        }
      }
      else
      {
        Object synchronizedObject;

        // Calls from the queue processor or the registered event thread run inline. Queueing from
        // the processor and waiting would block the only thread that drains the queue.
        if (_queueProcessor != Thread.currentThread() && Thread.currentThread() != _eventDispatchThread)
        {
          /*
          * We cannot call this synchronously on the _queueProcessor
          * thread.
          */

          synchronizedObject = new Object();

          // The caller holds the monitor from before enqueueing until wait(), so the processor's
          // notify cannot arrive before the caller waits.
          synchronized (synchronizedObject)
          {
            synchronized (this)
            {
              _queue.addElement(runner);
              _synchronizedObjects.put(runner, synchronizedObject);

              notify();
            }

            /*
            * Wait for the Runnable to complete.
            */

            try
            {
              // If interrupted, the caller stops waiting while the task may still be pending, and
              // a failure recorded later is never collected.
              synchronizedObject.wait();
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }

            Throwable exception = (Throwable) _exceptionToTasks.remove(runner);

            if (exception != null)
            {
              throw exception;
            }
          }
        }
        else
        {
          try
          {
            runner.run();
          }
          catch (ClientRuntimeException e)
          {
            Throwable cause = e.getCausalThrowable();

            if (cause instanceof InvocationTargetException)
            {
              throw (InvocationTargetException) cause;
            }
            else
            {
              throw new InvocationTargetException(cause);
            }
          }
        }
      }
    }
    catch (Throwable e)
    {
      // Every failure leaves as an InvocationTargetException thrown without being declared.
      // Callers must catch Exception or Throwable to see it.
      if (e instanceof InvocationTargetException)
      {
        throw throwUnchecked(e);
      }
      throw throwUnchecked(new InvocationTargetException(e));
    }
  }

  /**
   * Executes the specified Runnable. If we are not on
   * a UI update thread, then the call is queued and dispatched asynchronously
   * to the UI update thread.
   *
   * @param runnable The Runnable to be executed.
   */

  public void invokeLater(Runnable runnable)
  {
    // Always queued, even from the UI thread, so the task never runs inline here. Failures of
    // tasks queued here are only printed.
    if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)
    {
      Object[] params = new Object[]{new UiUpdateQueue$WrapperRunnable(this, runnable)};

      try
      {
        _invokeLater.invoke(null, params);
      }
      catch (IllegalArgumentException e)
      {
        e.printStackTrace();
      }
      catch (IllegalAccessException e)
      {
        e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      synchronized (this)
      {
        _queue.addElement(runnable);
        notify();
      }
    }
  }

  /**
   * Set the event thread
   *
   * @param eventThread The new event thread
   */

  public void setEventDispatchThread(Thread eventThread)
  {
    _eventDispatchThread = eventThread;
  }

  /**
   * Throws the given throwable without requiring it to be declared.
   */

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call site, so checked throwables need no
    // declaration. The method never returns; the return type only lets callers write "throw
    // throwUnchecked(e)".
    throw (T) thrown;
  }

}
