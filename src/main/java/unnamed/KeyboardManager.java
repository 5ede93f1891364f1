package unnamed;

/**
 * Keyboard state of a client context (ClientContext.getKeyboardManager()).
 */
public class KeyboardManager {
}
