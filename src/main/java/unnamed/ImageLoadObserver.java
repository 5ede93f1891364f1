/*
 * Watches one image load for its owning AbstractNetService. Once both width and height are known,
 * it records an estimated size in the owner's imageCache under key. It leaves pendingImages then,
 * on ALLBITS, or on ERROR or ABORT, which also drops the cache entry. Returning false stops
 * further AWT updates.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.ImageObserver;

class ImageLoadObserver implements ImageObserver {
	String key;

	private int width;
	private int height;

	private final AbstractNetService owner;
	
	ImageLoadObserver(AbstractNetService td, String k) {
		owner = td;
		
		// -1 marks a dimension not yet reported.
		width = -1;
		height = -1;

		key = k;
	}

	public boolean imageUpdate(Image image, int currentFlags, int x, int y, int tmpWidth,
		int tmpHeight) {
		if ((currentFlags & ImageObserver.HEIGHT) > 0) {
			height = tmpHeight;
		}

		if ((currentFlags & ImageObserver.WIDTH) > 0) {
			width = tmpWidth;
		}

		if (((currentFlags & ImageObserver.HEIGHT) > 0)
			|| ((currentFlags & ImageObserver.WIDTH) > 0)) {
			if ((width >= 0) && (height >= 0)) {
				// 3 bytes per pixel
				long imageSize = width * height * 3;

				owner.imageCache.updateSize(key, imageSize);
				owner.pendingImages.remove(this);
			}
		}

		if ((currentFlags & ImageObserver.ALLBITS) > 0) {
			owner.pendingImages.remove(this);
			return false;
		}

		if ((currentFlags & (ImageObserver.ERROR | ImageObserver.ABORT)) > 0) {
			owner.imageCache.remove(key);
			owner.pendingImages.remove(this);
			return false;
		}

		return true;
	}
}
