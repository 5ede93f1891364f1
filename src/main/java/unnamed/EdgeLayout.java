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

  public void addLayoutComponent (String name, Component component) {
  }

  public void removeLayoutComponent (Component component) {
  }

  /** LayoutManager. Orientation 2 stacks the parts vertically, 1 horizontally. */

  public void layoutContainer (final Container container) {
    final ScrollBar bar      = (ScrollBar)container;
    final Rectangle bounds   = bar.getBounds();
           int      maxSize  = bounds.width;

    if (ScrollBar.accessOrientation(bar) == 1) {
      maxSize = bounds.height;
    }

    final int thumbWidth = ScrollBar.accessPartLength(bar, ScrollBar.accessThumb(bar));

    if (ScrollBar.accessOrientation(bar) == 2) {
      ScrollBar.accessThumb(bar).setSize(maxSize, thumbWidth);
    } else {
      ScrollBar.accessThumb(bar).setSize(thumbWidth, maxSize);
    }
    final Dimension thumbSize = ScrollBar.accessThumb(bar).getSize();

    final int minBtnSize = ScrollBar.accessPartLength(bar, ScrollBar.accessDecButton(bar));

    ScrollBar.accessDecButton(bar).setBounds(0, 0, minBtnSize, minBtnSize);

    if (ScrollBar.accessOrientation(bar) == 2) {
      final int maxBtnSize = ScrollBar.accessPartLength(bar, ScrollBar.accessIncButton(bar));

      ScrollBar.accessIncButton(bar).setBounds(0, bounds.height - maxBtnSize,
                         maxBtnSize, maxBtnSize);

      final int thumbMiddle = ScrollBar.accessValueToPixel(bar, bar.getValue());
      ScrollBar.accessThumb(bar).setBounds((bounds.width - thumbSize.width)/2,
                         thumbMiddle - thumbSize.height/2,
                         thumbSize.width, thumbSize.height);
    } else {
      final int maxBtnSize = ScrollBar.accessPartLength(bar, ScrollBar.accessIncButton(bar));

      ScrollBar.accessIncButton(bar).setBounds(bounds.width - maxBtnSize, 0,
                         maxBtnSize, maxBtnSize);

      final int thumbMiddle = ScrollBar.accessValueToPixel(bar, bar.getValue());
      ScrollBar.accessThumb(bar).setBounds(thumbMiddle - thumbSize.width/2,
                         (bounds.height - thumbSize.height)/2,
                          thumbSize.width, thumbSize.height);
    }
  }

  public Dimension minimumLayoutSize (final Container container) {
    return computeSize( container, 20 );
  }

  private Dimension computeSize (final Container container, final int otherSize) {
    final ScrollBar bar             = (ScrollBar)container;
    final Insets    barInsets       = bar.getInsets();
    final Dimension thumbPrefSize   = ScrollBar.accessThumb(bar).getPreferredSize();
    final Dimension buttonPrefSize  = ScrollBar.accessDecButton(bar).getPreferredSize();

    if (ScrollBar.accessOrientation(bar) == 2) {
      return new Dimension( Math.max(Math.max(thumbPrefSize.width, 8) + barInsets.left + barInsets.right,
                                     buttonPrefSize.width+barInsets.left+barInsets.right),
                            otherSize );
    } else {
      return new Dimension( otherSize,
                            Math.max(Math.max(thumbPrefSize.height, 8) + barInsets.top + barInsets.bottom,
                                     buttonPrefSize.height+barInsets.top+barInsets.bottom) );
    }
  }

  public Dimension preferredLayoutSize (final Container container) {
    return computeSize(container, 200);
  }

}
