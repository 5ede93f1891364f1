/*
 * Sits between an image producer and a target ImageConsumer and forwards every producer callback
 * to the target unchanged. startLoading registers the proxy itself with the image's producer, so
 * the target receives the image data only through this proxy. isConsumer lets callers test which
 * target a proxy wraps.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

class ImageConsumerProxy implements ImageConsumer {
   private ImageConsumer consumer = null;
	private ImageHolder holder = null;

	ImageConsumerProxy(ImageConsumer in,ImageHolder h) {
		holder = h;
      consumer = in;
	}

   public void
	startLoading(Image in) {
		in.getSource().startProduction(this);
	}


	public boolean isConsumer(ImageConsumer in) {
		// The comparison runs under the holder's monitor, so it is serialized with any other code
		// that synchronizes on the same ImageHolder.
		synchronized(holder) {
			return consumer == in;
		}
	}

	public void imageComplete(int status) {
		consumer.imageComplete(status);
	}

	public void setColorModel(ColorModel model) {
		consumer.setColorModel(model);
	}

	public void setDimensions(int width, int height) {
		consumer.setDimensions(width, height);
	}

	public void setHints(int hintflags) {
		consumer.setHints(hintflags);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int off, int scansize) {
		consumer.setPixels(x, y, w, h, model, pixels, off, scansize);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int off, int scansize) {
		consumer.setPixels(x, y, w, h, model, pixels, off, scansize);
	}

   public void setProperties(Hashtable props) {
		consumer.setProperties(props);
	}

}
