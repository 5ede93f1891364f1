/*
 * Positions a ScrollBar's decrement button, increment button and thumb inside the bar's bounds,
 * reading each part and its length through ScrollBar accessors. The decrement button sits at the
 * origin, the increment button at the far edge, and the thumb is centred on the pixel for the
 * current value. Size requests take the cross extent from preferred sizes and a constant along the
 * axis.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/** This is the layout manager for scroll bars. It sizes the thumb and buttons
    correctly according to the current settings. */
class EdgeLayout implements LayoutManager {

  /** Construction */
  EdgeLayout () {
  }

  /**
   * Parts are fetched through ScrollBar accessors at layout time, so nothing is recorded on add or
   * remove.
   */
  public void addLayoutComponent (String name, Component component) {
  }

  public void removeLayoutComponent (Component component) {
  }

  /** LayoutManager. Orientation 2 stacks the parts vertically, 1 horizontally. */

  public void layoutContainer (final Container container) {
    final ScrollBar bar      = (ScrollBar)container;
    final Rectangle bounds   = bar.getBounds();
           int      maxSize  = bounds.width;

    // Orientation 1 takes the cross extent from the height; any other value uses the width.
    if (ScrollBar.orientationOf(bar) == 1) {
      maxSize = bounds.height;
    }

    // The thumb's length along the axis comes from the bar, while its cross extent fills the bar.
    final int thumbWidth = ScrollBar.partLengthOf(bar, ScrollBar.thumbOf(bar));

    if (ScrollBar.orientationOf(bar) == 2) {
      ScrollBar.thumbOf(bar).setSize(maxSize, thumbWidth);
    } else {
      ScrollBar.thumbOf(bar).setSize(thumbWidth, maxSize);
    }
    final Dimension thumbSize = ScrollBar.thumbOf(bar).getSize();

    final int minBtnSize = ScrollBar.partLengthOf(bar, ScrollBar.decButtonOf(bar));

    // Both buttons are squares whose side is their part length, and the decrement one always
    // starts at the corner.
    ScrollBar.decButtonOf(bar).setBounds(0, 0, minBtnSize, minBtnSize);

    if (ScrollBar.orientationOf(bar) == 2) {
      final int maxBtnSize = ScrollBar.partLengthOf(bar, ScrollBar.incButtonOf(bar));

      ScrollBar.incButtonOf(bar).setBounds(0, bounds.height - maxBtnSize,
                         maxBtnSize, maxBtnSize);

      final int thumbMiddle = ScrollBar.valueToPixelOf(bar, bar.getValue());
      // Centres the thumb on the value's pixel; e.g. pixel 50 with thumb height 20 gives a top
      // edge at 40.
      ScrollBar.thumbOf(bar).setBounds((bounds.width - thumbSize.width)/2,
                         thumbMiddle - thumbSize.height/2,
                         thumbSize.width, thumbSize.height);
    } else {
      final int maxBtnSize = ScrollBar.partLengthOf(bar, ScrollBar.incButtonOf(bar));

      ScrollBar.incButtonOf(bar).setBounds(bounds.width - maxBtnSize, 0,
                         maxBtnSize, maxBtnSize);

      final int thumbMiddle = ScrollBar.valueToPixelOf(bar, bar.getValue());
      ScrollBar.thumbOf(bar).setBounds(thumbMiddle - thumbSize.width/2,
                         (bounds.height - thumbSize.height)/2,
                          thumbSize.width, thumbSize.height);
    }
  }

  public Dimension minimumLayoutSize (final Container container) {
    return computeSize( container, 20 );
  }

  /**
   * The cross extent is the larger of thumb (at least 8) or button, each plus insets; e.g. thumb
   * 6, button 16, insets 1 and 1 give max(10, 18) = 18.
   */
  private Dimension computeSize (final Container container, final int otherSize) {
    final ScrollBar bar             = (ScrollBar)container;
    final Insets    barInsets       = bar.getInsets();
    final Dimension thumbPrefSize   = ScrollBar.thumbOf(bar).getPreferredSize();
    final Dimension buttonPrefSize  = ScrollBar.decButtonOf(bar).getPreferredSize();

    if (ScrollBar.orientationOf(bar) == 2) {
      return new Dimension( Math.max(Math.max(thumbPrefSize.width, 8) + barInsets.left + barInsets.right,
                                     buttonPrefSize.width+barInsets.left+barInsets.right),
                            otherSize );
    } else {
      return new Dimension( otherSize,
                            Math.max(Math.max(thumbPrefSize.height, 8) + barInsets.top + barInsets.bottom,
                                     buttonPrefSize.height+barInsets.top+barInsets.bottom) );
    }
  }

  /**
   * Along the axis the preferred length is 200, against 20 for the minimum.
   */
  public Dimension preferredLayoutSize (final Container container) {
    return computeSize(container, 200);
  }

}
