/*
 * Callback receiving a pin identifier together with its changed image.
 */
package unnamed;

public interface ValueChangeListener {
  public void onValueChanged(String pinId, ImageResource image);
}
