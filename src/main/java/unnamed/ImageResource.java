/*
 * Wraps an image that is looked up lazily in a registry under a key, and passes AWT loading
 * progress on to TreeEntryObserver listeners. The first size or draw request goes through
 * getImage, which asks the registry once, and the registry's answer arrives through setImage. Both
 * setImage and imageUpdate turn image state into two events, size available and image updated.
 * Each event goes to a snapshot of the observers, with each observer's own tree lock held.
 */
package unnamed;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * A named image of a NamedObjectRegistry. The image is resolved through the registry the
 * first time it is asked for; observers are told when its size and pixels arrive.
 * Used as icon, background tile and state image.
 */
public class ImageResource implements ImageObserver {
    /**
     * The lookup name, also given to disabled copies.
     */
    private String key;
    /**
     * Null for disabled copies, so their getImage never asks anyone and returns only what setImage
     * stored.
     */
    private NamedObjectRegistry registry;
    private Image image;
    /**
     * Once true, getImage never queries the registry again, even if the answer was null.
     */
    private boolean resolved;
    private Vector observers = new Vector();

    public ImageResource(String key, NamedObjectRegistry registry) {
        this.key = key;
        this.registry = registry;
    }

    /** Sets the resolved image (called by the registry). */
    public void setImage(Image image) {
        this.image = image;
        resolved = true;
        if (image != null) {
            // Passing this as observer means an image whose size is still unknown (-1) reports it
            // later through imageUpdate with WIDTH and HEIGHT set.
            int w = image.getWidth(this);
            int h = image.getHeight(this);
            if (w > 0 && h > 0) {
                fireSizeAvailable(w, h);
            }
        }
        // Fired even for a null image, so observers can repaint an empty entry.
        fireImageUpdated();
    }

    private Image getImage() {
        // The flag is set before the registry call, so a getImage reached again from inside
        // onValueChanged returns at once instead of querying again.
        if (!resolved && registry != null) {
            resolved = true;
            registry.onValueChanged(key, this);
        }
        // Still null until the registry calls setImage; callers then report -1 sizes or draw
        // nothing.
        return image;
    }

    public void addObserver(TreeEntryObserver observer) {
        // Observers that are already registered are skipped, so each one receives every event only
        // once.
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    public void addEntryObserver(TreeEntryObserver observer) {
        addObserver(observer);
    }

    public int getWidth(ImageObserver observer) {
        Image img = getImage();
        return img == null ? -1 : img.getWidth(observer);
    }

    public int getHeight(ImageObserver observer) {
        Image img = getImage();
        return img == null ? -1 : img.getHeight(observer);
    }

    public void draw(Graphics g, int x, int y, ImageObserver observer) {
        Image img = getImage();
        if (img != null) {
            g.drawImage(img, x, y, observer);
        }
    }

    /**
     * Draws the image scaled to the given size; "high" quality asks for smooth interpolation
     * and antialiased text.
     */
    public void drawScaled(Graphics g, int x, int y, int width, int height, ImageObserver observer,
            String quality, String textQuality) {
        Image img = getImage();
        if (img == null) {
            return;
        }
        // The hints are set on the caller's Graphics and stay set after this call; other Graphics
        // types get a plain scaled draw.
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            if ("high".equals(quality)) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            }
            if ("high".equals(textQuality)) {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
        }
        g.drawImage(img, x, y, width, height, observer);
    }

    /** A grayed copy of this image for disabled components. */
    public ImageResource createDisabledImage() {
        Image img = getImage();
        // Without a registry the copy cannot resolve later, so if this image is still null the
        // copy stays empty.
        ImageResource disabled = new ImageResource(key, null);
        if (img != null) {
            disabled.setImage(Toolkit.getDefaultToolkit().createImage(
                    new FilteredImageSource(img.getSource(), new GrayscaleFilter())));
        }
        return disabled;
    }

    /**
     * The tile and icon methods are the plain image size and draw, under the names other callers
     * use.
     */
    public int getTileWidth(ImageObserver observer) {
        return getWidth(observer);
    }

    public int getTileHeight(ImageObserver observer) {
        return getHeight(observer);
    }

    public void paintTile(Graphics g, int x, int y, ImageObserver observer) {
        draw(g, x, y, observer);
    }

    public int getIconWidth(ImageObserver observer) {
        return getWidth(observer);
    }

    public int getIconHeight(ImageObserver observer) {
        return getHeight(observer);
    }

    public void paintIcon(Graphics g, int x, int y, Component c) {
        draw(g, x, y, c);
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Updates for any other image, such as one replaced by setImage, are dropped, and
        // returning false tells AWT to stop sending them.
        if (img != image) {
            return false;
        }
        // Both bits are needed; a WIDTH-only update fires nothing.
        if ((infoflags & (WIDTH | HEIGHT)) == (WIDTH | HEIGHT)) {
            fireSizeAvailable(width, height);
        }
        if ((infoflags & (ALLBITS | FRAMEBITS | SOMEBITS)) != 0) {
            fireImageUpdated();
        }
        // Keeps listening while loading goes on, e.g. SOMEBITS returns true, while ALLBITS fires
        // an update and returns false.
        return (infoflags & (ALLBITS | ABORT | ERROR)) == 0;
    }

    private void fireSizeAvailable(int width, int height) {
        Object[] list = observersCopy();
        for (int i = 0; i < list.length; i++) {
            TreeEntryObserver observer = (TreeEntryObserver) list[i];
            // The callback runs under the observer's own tree lock, which serializes it with the
            // tree's other work.
            synchronized (observer.getTreeLock()) {
                observer.entrySizeAvailable(width, height);
            }
        }
    }

    private void fireImageUpdated() {
        Object[] list = observersCopy();
        for (int i = 0; i < list.length; i++) {
            TreeEntryObserver observer = (TreeEntryObserver) list[i];
            synchronized (observer.getTreeLock()) {
                observer.entryImageUpdated();
            }
        }
    }

    private Object[] observersCopy() {
        // The copy is taken under the vector's lock and the callbacks run outside it, so an
        // observer added during dispatch does not disturb the loop.
        synchronized (observers) {
            Object[] list = new Object[observers.size()];
            observers.copyInto(list);
            return list;
        }
    }
}
