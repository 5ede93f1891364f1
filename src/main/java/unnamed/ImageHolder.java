package unnamed;

import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Vector;

/**
 * Stand-in producer for an image that is still being downloaded. Consumers that register
 * before the image arrives get its pixels forwarded once setImage is called.
 */
class ImageHolder implements ImageProducer {
    private Image image;
    private Vector proxies = new Vector();

    public synchronized void addConsumer(ImageConsumer ic) {
        if (isConsumer(ic)) {
            return;
        }
        ImageConsumerProxy proxy = new ImageConsumerProxy(ic, this);
        proxies.addElement(proxy);
        if (image != null) {
            proxy.startLoading(image);
        }
    }

    public synchronized boolean isConsumer(ImageConsumer ic) {
        for (int i = 0; i < proxies.size(); i++) {
            if (((ImageConsumerProxy) proxies.elementAt(i)).isConsumer(ic)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void removeConsumer(ImageConsumer ic) {
        for (int i = proxies.size() - 1; i >= 0; i--) {
            if (((ImageConsumerProxy) proxies.elementAt(i)).isConsumer(ic)) {
                if (image != null) image.getSource().removeConsumer((ImageConsumerProxy) proxies.elementAt(i));
                proxies.removeElementAt(i);
            }
        }
    }

    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    /** The download completed: forward the real image to every waiting consumer. */
    public void setImage(Image img) {
        Object[] list;
        synchronized (this) {
            image = img;
            list = new Object[proxies.size()];
            proxies.copyInto(list);
        }
        for (int i = 0; i < list.length; i++) {
            ((ImageConsumerProxy) list[i]).startLoading(img);
        }
    }
}
