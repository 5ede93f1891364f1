/*
 * Inline image node for text layout: it fetches an image through the editor host, reserves a
 * one-character run sized to the image, and draws the image on paint. Size and load progress
 * arrive later through imageUpdate or the entry observer callbacks, which keep only positive sizes
 * and then ask the editor to re-layout and repaint.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class ImageEntry extends HtmlNode implements TreeEntryObserver, Runnable
{
  /**
   * Null when the host fetch returns nothing; paint then draws nothing.
   */
  ImageResource image;
  boolean done;
  int width;
  int height;
  TextEditorController context2;

  /**
   * Attributes and context must be set before loadImage, which reaches the host through context2.
   */
  public ImageEntry(Hashtable t, TextEditorController context, String val)
  {
    attributes = t;
    type = detectType(attributes);
    context2 = context;

    loadImage(val);
  }

  public TextLine layoutInto(int charIndex, TextLine line, boolean newline, boolean finished)
  {
    // One character wide in text terms (origin 0, extent 1), but sized to the current image so
    // layout reserves its space.
    TextRun r = new TextRun();
    r.setParent(this);
    r.setOrigin(0);
    r.setExtent(1);
    r.setHeight(height);
    r.setEmptyWidth(width);
    line.addSegment(r);

    return line;
  }

  public String getPlainText()
  {
    return "";
  }

  private void setSizeIfValid(int w, int h)
  {
    if (w > 0 && h > 0)
    {
      width = w;
      height = h;
    }
  }

  public void paint(Graphics g, int x, int y)
  {
    if(image!=null)
    {
        image.draw(g, x, y, this);
    }
  }

  /** Image producers call this when information about the image arrives. */
  public boolean imageUpdate(Image img2, int infoflags, int x, int y, int w, int h)
  {
    boolean repaint = false;
    boolean resize = false;
    // Size is taken only when width and height are both reported.
    if ((infoflags & ImageObserver.WIDTH) > 0 && (infoflags & ImageObserver.HEIGHT) > 0)
    {
      setSizeIfValid(w, h);
      repaint = true;
      resize = true;
    }
    // Once done is set it stays set, and the false return asks the producer to stop sending
    // updates.
    if (!done)
    {
      if (0 < (infoflags & ImageObserver.ALLBITS))
      {
        done = true;
        repaint = true;
      }
      else
      {
        done = 0 < (infoflags & ImageObserver.ABORT);
      }
    }
    if ((infoflags & ImageObserver.FRAMEBITS) > 0)
    {
      repaint = true;
    }


    // Layout is redone before the repaint so the new size is used.
    if (resize)
    {
      context2.relayout();
      context2.host.notifyLayoutChanged();
    }

    if (repaint)
    {
      context2.repaintHost();
    }

    return !done;
  }

  public void run()
  {
    if (null != image)
    {
      width = image.getWidth(this);
      height = image.getHeight(this);
    }

    context2.host.invalidateText();
  }

  protected void loadImage(String uri)
  {
    image = context2.host.fetchImage(uri);

    if (null != image)
    {
      width = image.getWidth(this);
      height = image.getHeight(this);
    }
  }

  /**
   * Tree entry observer stuff: the image was updated, just tell the editor to paint.
   */
  public void entryImageUpdated()
  {
    context2.repaintHost();
  }

  public void entrySizeAvailable(int w, int h)
  {
    setSizeIfValid(w, h);

    context2.relayout();
    context2.host.notifyLayoutChanged();
  }

  public Object getTreeLock()
  {
    return context2.host.getTreeLock();
  }
}
