/*
 * An AWT event with an InternalWindow source and a one-way consumed flag that handlers can set.
 */
package unnamed;

import java.awt.AWTEvent;

public class ConsumableEvent extends AWTEvent
{
	private boolean consumed = false ;
	public ConsumableEvent(InternalWindow target, int id)
	{
		super(target, id) ;
	}
	public boolean isConsumed()
	{
		return consumed ;
	}
	public void consume()
	{
		consumed = true ;
	}
}
