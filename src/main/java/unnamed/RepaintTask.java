/*
 * Runnable that, when run, repaints only the area of the stored rectangle on the component. The
 * rectangle's fields are read at run time, so changes made to it before then take effect.
 */
package unnamed;

import java.awt.Component;
import java.awt.Rectangle;

final class RepaintTask implements Runnable {
	private Component component;
	private Rectangle region;
	
	RepaintTask(Component component, Rectangle region) {
		this.component = component;
		this.region = region;
	}
	
	public void run() {
		component.repaint(region.x, region.y, region.width,
				region.height);
	}
}
