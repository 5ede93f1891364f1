/*
 * Makes a text editor's caret blink. Each controller gets one blinker, kept in a static table, and
 * a single daemon timer thread is shared by all blinkers. Turning blinking on schedules
 * toggleBlink every 500 ms. Turning it off cancels the task and removes the blinker from the
 * table.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Toggles the caret of a text editor on and off while it is blinking.
 */
class CaretBlinker
{
    private static final long INTERVAL = 500;

    private static final Hashtable blinkers = new Hashtable();

    /**
     * Created on first use and never cancelled, so its daemon thread stays for the life of the
     * JVM.
     */
    private static Timer timer;

    private final TextEditorController controller;

    private TimerTask task;

    private CaretBlinker(TextEditorController controller)
    {
        this.controller = controller;
    }

    static synchronized CaretBlinker forController(TextEditorController controller)
    {
        CaretBlinker blinker = (CaretBlinker) blinkers.get(controller);
        if (blinker == null)
        {
            blinker = new CaretBlinker(controller);
            blinkers.put(controller, blinker);
        }
        return blinker;
    }

    void setBlinking(boolean blinking)
    {
        synchronized (CaretBlinker.class)
        {
            if (blinking && task == null)
            {
                if (timer == null)
                {
                    timer = new Timer("CaretBlinker", true);
                }
                task = new TimerTask()
                {
                    public void run()
                    {
                        // Runs on the timer thread, not on the UI thread.
                        controller.toggleBlink();
                    }
                };
                timer.schedule(task, INTERVAL, INTERVAL);
            }
            else if (!blinking && task != null)
            {
                task.cancel();
                task = null;
                // Dropping the entry means the next forController call for this controller creates
                // a new blinker.
                blinkers.remove(controller);
            }
        }
    }
}
