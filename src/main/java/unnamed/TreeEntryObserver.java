/*
 * ImageObserver that also receives an entry's width and height and image-update notices, and
 * supplies a lock object.
 */
package unnamed;

import java.awt.image.ImageObserver;

public interface TreeEntryObserver extends ImageObserver {
	public void entrySizeAvailable(int width, int height);
	
	public void entryImageUpdated();
	
	public Object getTreeLock();
}
