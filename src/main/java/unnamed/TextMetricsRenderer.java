package unnamed;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Supports Java 2D-based font rendering.
 */
public class TextMetricsRenderer extends FontMetricsHelper {
  public void paintHighlight(Graphics graphics, boolean isSelected) {
    Graphics2D graphics2D = (Graphics2D) graphics;
    // Antialiasing is on for selected painting and off otherwise. isPainting reads the same hint
    // back.
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING
      , (isSelected
         ? RenderingHints.VALUE_ANTIALIAS_ON
         : RenderingHints.VALUE_ANTIALIAS_OFF));
  }

  public boolean isPainting(Graphics paint2) {
    Graphics2D g2 = (Graphics2D) paint2;

    return g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING) ==
      RenderingHints.VALUE_ANTIALIAS_ON;
  }

  /**
   * Returns the current composite so that restoreState can undo applyScale.
   */
  public Object saveState(Graphics paint2) {
    return ((Graphics2D) paint2).getComposite();
  }

  /**
   * The scale becomes the alpha of a SRC_OVER composite. It must lie between 0 and 1, or
   * getInstance throws IllegalArgumentException.
   */
  public void applyScale(Graphics paint2, float scale) {
    ((Graphics2D) paint2).setComposite(
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, scale));
  }

  public void restoreState(Graphics paint2, Object state) {
    ((Graphics2D) paint2).setComposite((Composite) state);
  }

  public boolean supportsNativeDrawing() {
    return true;
  }

  /**
   * Returns the scaled height of the letter M.
   * @param scale scale factor
   * @param font font used when checking measurements
   * @param fontMetrics An AWT FontMetrics object appropriate for font
   * @return scaled glyph height in pixels
   */
  public int getAscentScaled(float scale, Font font, FontMetrics fontMetrics) {
    AffineTransform at = new AffineTransform();
    // An identity transform measures the glyph at its unscaled size with antialiasing and
    // fractional metrics. The scale is applied afterwards.
    FontRenderContext frc = new FontRenderContext(at, true, true);
    // The text to measure is a single character only
    String textToMeasure = "M";
    GlyphVector gv = font.createGlyphVector(frc, textToMeasure);
    GlyphMetrics gm = gv.getGlyphMetrics(0);
    /* Since textToMeasure is a single character only, the operation
       on it will only return one GlyphMetrics object
    */
    Rectangle2D bounds = gm.getBounds2D();

    // This uses the glyph's full bounding-box height, rounded. Example: a height of 7.4 at scale
    // 1.5 gives 11.1, which is returned as 11.
    double textHeight = bounds.getHeight() * scale;
    long retVal = Math.round(textHeight);
    return (int) retVal;
  }

  /**
   * Returns the scaled height of the letter x.
   * @param scale scale factor
   * @param font font used when checking measurements
   * @param fontMetrics An AWT FontMetrics object appropriate for font
   * @return scaled glyph height in pixels
   */
  public int getDescentScaled(float scale, Font font, FontMetrics fontMetrics) {
    // Same measurement as getAscentScaled, taken on the letter x instead of M.
    AffineTransform at = new AffineTransform();
    FontRenderContext frc = new FontRenderContext(at, true, true);
    // The text to measure is a single character only
    String textToMeasure = "x";
    GlyphVector gv = font.createGlyphVector(frc, textToMeasure);
    GlyphMetrics gm = gv.getGlyphMetrics(0);
    /* Since textToMeasure is a single character only, the operation
       on it will only return one GlyphMetrics object
    */
    Rectangle2D bounds = gm.getBounds2D();

    double textHeight = bounds.getHeight() * scale;
    long retVal = Math.round(textHeight);
    return (int) retVal;
  }

}
