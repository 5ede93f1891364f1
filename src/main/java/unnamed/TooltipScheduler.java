/*
 * Runs a tooltip action on the session's UI update queue once the delay has passed since the
 * latest schedule call; cancel drops the pending run. One worker thread, started on demand, sleeps
 * until the due time and exits when nothing is pending.
 */
package unnamed;

import com.obnonor.client.ClientSession;

class TooltipScheduler implements Runnable
{
    private ClientSession session;
    private TooltipAction action;

    /**
     * -1 means nothing is pending; otherwise it is the wall-clock millisecond time to fire.
     */
    private long dueTime = -1L;
    private long delayMillis;

    private Thread thread = null;

    public TooltipScheduler(ClientSession sess, TooltipAction acti, long delay)
    {
        super ();

        this.action = acti;
        this.session = sess;
        this.delayMillis = delay;
    }

    public synchronized void cancel ()
    {
        this.dueTime = -1L;
    }

    public synchronized void schedule ()
    {
        // Each call pushes the due time out by the full delay, so repeated calls postpone firing.
        this.dueTime = System.currentTimeMillis () + this.delayMillis;
        if (this.thread == null)
        {
            this.thread = new Thread (this, "Tooltip Scheduler");
            this.thread.start ();
        }
    }

    private synchronized void fireIfDue ()
    {
        if (this.dueTime == -1L) return;

        // Fires up to 50 ms early, matching run, which skips sleeping for waits of 50 ms or less.
        if (System.currentTimeMillis () >
            (this.dueTime - 50L))
        {
            session.getUiUpdateQueue ().invokeLater (action);
            this.dueTime = -1L;
        }
    }

    public void run ()
    {
        while (true)
        {
            if (this.dueTime == -1L) break;

            try
            {
                long timeout = this.dueTime - System.currentTimeMillis ();
                if (timeout > 50L)
                    Thread.sleep (timeout);
                this.fireIfDue ();
            } catch (InterruptedException ie)
            {
                // the loop re-checks the due time
            }
        }

        synchronized (this)
        {
            this.thread = null;
        }
    }
}
