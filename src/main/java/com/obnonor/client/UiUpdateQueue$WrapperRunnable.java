package com.obnonor.client;

import com.obnonor.util.LogFactory;

/**
 * Runs a task on the UI thread with the session's logging in place on that thread.
 * A null task only sets up the logging.
 */
class UiUpdateQueue$WrapperRunnable implements Runnable
{
  private final UiUpdateQueue queue;
  private final Runnable runner;

  UiUpdateQueue$WrapperRunnable(UiUpdateQueue queue, Runnable runner)
  {
    this.queue = queue;
    this.runner = runner;
  }

  public void run()
  {
    if (!LogFactory.hasLogProvider(Thread.currentThread()))
    {
      LogFactory.addLogProvider(Thread.currentThread(), queue._session.getLogProvider());
    }
    if (runner != null)
    {
      runner.run();
    }
  }
}
