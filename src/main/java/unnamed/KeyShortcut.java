/*
 * Parses a shortcut text such as "Ctrl+Shift+F5" into modifier bits and a key code, then tests key
 * events against them: an event matches only when its Ctrl, Shift and Alt state equals the parsed
 * set and its key code is equal.
 */
package unnamed;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

class KeyShortcut {
  private int keyCode = 0;
  private int modifiers = 0;

  public KeyShortcut(String keyDescriptor) {
    if (keyDescriptor.indexOf("Ctrl") != -1) {
      modifiers = modifiers + InputEvent.CTRL_MASK;
    }

    if (keyDescriptor.indexOf("Shift") != -1) {
      modifiers = modifiers + InputEvent.SHIFT_MASK;
    }

    if (keyDescriptor.indexOf("Alt") != -1) {
      modifiers = modifiers + InputEvent.ALT_MASK;
    }

    // The key name is the text after the last '+', else after the last '-', else the whole string,
    // since -1 becomes 0.
    int startIndex = keyDescriptor.lastIndexOf('+');

    if (startIndex < 0) {
      startIndex = keyDescriptor.lastIndexOf('-');
    }

    startIndex++;

    keyCode = KeyBindingManager.keyCodeFor(keyDescriptor.substring(startIndex));
  }

  public boolean matches(KeyEvent incomingKeyEvent) {
    int incomingEventModifiers = incomingKeyEvent.getModifiers();

    // Ignore modifiers that are not part of shortcut descriptor
    int modifierBit = 0x2 + 0x1 + 0x8;

    int active = modifierBit & incomingEventModifiers;

    if (active != modifiers) {
      return false;
    }

    int incomingKeyCode = incomingKeyEvent.getKeyCode();
    if (keyCode != incomingKeyCode) {
      return false;
    }

    return true;
  }
}
