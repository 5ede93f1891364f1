/*
 * Holds a style, a flag and start and end positions; there are no setters, so the values stay
 * fixed after construction.
 */
package unnamed;

class StyledSegment {
  private boolean flag;
  private ActionComponent style;
  private int start;
  private int end;

  StyledSegment(ActionComponent style, boolean flag, int start, int end) {
    this.style = style;
    this.flag = flag;
    this.start = start;
    this.end = end;
  }

  boolean isFlag() {
    return flag;
  }

  ActionComponent getStyle() {
    return style;
  }

  int getStart() {
    return start;
  }

  int getEnd() {
    return end;
  }
}
