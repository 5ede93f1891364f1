/*
 * Shows a startup image centred on the screen for a given time. All the work happens in the
 * constructor: it loads the image, blocks until loading is done, shows the window, sleeps, and
 * disposes the window before returning, so the caller is held up for the whole time. If the image
 * cannot be found, loaded or measured, the constructor returns without showing anything.
 */
package com.obnonor.client.standalone;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows an image in the middle of the screen while the client starts, for the
 * given time. A URL starting with "/" names a classpath resource.
 */
class Splash extends Window {
    private Image image;

    Splash(Frame owner, String url, long millis) {
        super(owner);
        image = loadImage(url);
        if (image == null) {
            return;
        }
        // Without this wait, getWidth and getHeight can still report -1 for an image that is being
        // loaded, and the size check below would then drop the splash.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) {
            return;
        }
        int width = image.getWidth(this);
        int height = image.getHeight(this);
        if (width <= 0 || height <= 0) {
            return;
        }
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // On a 1920x1080 screen a 400x300 image is placed at (760, 390).
        setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
        setVisible(true);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
        dispose();
    }

    private static Image loadImage(String url) {
        if (url.startsWith("/")) {
            URL resource = Splash.class.getResource(url);
            return resource == null ? null : Toolkit.getDefaultToolkit().getImage(resource);
        }
        try {
            return Toolkit.getDefaultToolkit().getImage(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
}
