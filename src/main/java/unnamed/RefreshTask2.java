package unnamed;

/** Repeats the scroll bar's action for its pressed source. */
class RefreshTask2 implements Runnable {

  /** The target for the event. */
  private final ScrollBar target;

  /** Construction */
  RefreshTask2 (final ScrollBar target) {
    this.target = target;
  }

  /**
   * Each run acts on whichever source is pressed at that moment, not at construction.
   */
  public void run() {
    ScrollBar.repeatActionOn(target, ScrollBar.pressedSourceOf(target));
  }

}
