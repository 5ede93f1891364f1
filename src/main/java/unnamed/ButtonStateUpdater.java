package unnamed;

/** This is a class which updates the state of the buttons that go first and last with the other
    tabs. */
class ButtonStateUpdater implements Runnable {

  /** The owning overflow listener. */
  private final OverflowListener owner;

  /** Construction */
  ButtonStateUpdater (final OverflowListener owner) {
    this.owner = owner;
  }

  /** Executes the button state update. */
  public void run() {
    // Each button is enabled only while findHiddenTabOf still finds a hidden tab on its side; the
    // boolean selects which side is searched.
    final boolean prevEnable = TabbedPane.findHiddenTabOf(OverflowListener.barOf(owner), false) != null;
    final boolean nextEnable = TabbedPane.findHiddenTabOf(OverflowListener.barOf(owner), true)  != null;

    TabbedPane.previousButtonOf(OverflowListener.barOf(owner)).setEnabled( prevEnable );
    TabbedPane.nextButtonOf(OverflowListener.barOf(owner)).setEnabled( nextEnable );
  }

}
