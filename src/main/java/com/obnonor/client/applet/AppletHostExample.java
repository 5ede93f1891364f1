package com.obnonor.client.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Does the host's part for {@link ClientApplet}, as a browser's applet container
 * would: gives the applet its parameters (given as "-name value" pairs, like the
 * standalone client's), puts it in a frame and calls init(), start() and, when the
 * window closes, stop() and destroy().
 * <pre>java com.obnonor.client.applet.AppletHostExample -server http://127.0.0.1:8080 -appcontext /App -initialPage index.xal</pre>
 */
public class AppletHostExample implements AppletStub, AppletContext
{
  private final Hashtable params = new Hashtable();
  private final Vector applets = new Vector();
  private final Hashtable clips = new Hashtable();

  public static void main(String[] args) throws Exception
  {
    final AppletHostExample host = new AppletHostExample();
    for (int i = 0; i + 1 < args.length; i += 2)
      host.params.put(args[i].substring(1), args[i + 1]);

    final Applet applet = new ClientApplet();
    applet.setStub(host);
    host.applets.addElement(applet);

    final Frame frame = new Frame("ClientApplet");
    frame.add(applet);
    frame.setSize(600, 400);
    applet.init();
    frame.setVisible(true);
    applet.start();
    frame.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        applet.stop();
        applet.destroy();
        frame.dispose();
      }
    });
  }

  // AppletStub

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return getCodeBase();
  }

  public URL getCodeBase()
  {
    try
    {
      return new URL(params.containsKey("server") ? (String) params.get("server") + "/" : "file:./");
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public String getParameter(String name)
  {
    return (String) params.get(name);
  }

  public AppletContext getAppletContext()
  {
    return this;
  }

  public void appletResize(int width, int height)
  {
  }

  // AppletContext: no browser here, so documents are only reported

  /** One clip per URL, as a browser's applet context hands them out. */
  public AudioClip getAudioClip(URL url)
  {
    AudioClip clip = (AudioClip) clips.get(url.toString());
    if (clip == null)
    {
      clip = Applet.newAudioClip(url);
      clips.put(url.toString(), clip);
    }
    return clip;
  }

  public Image getImage(URL url)
  {
    return java.awt.Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name)
  {
    return null;
  }

  public Enumeration getApplets()
  {
    return applets.elements();
  }

  public void showDocument(URL url)
  {
    showDocument(url, "_self");
  }

  public void showDocument(URL url, String target)
  {
    System.out.println("showDocument " + url + " in " + target);
  }

  public void showStatus(String status)
  {
    System.out.println(status);
  }

  public void setStream(String key, InputStream stream)
  {
  }

  public InputStream getStream(String key)
  {
    return null;
  }

  public Iterator getStreamKeys()
  {
    return new Vector().iterator();
  }
}
