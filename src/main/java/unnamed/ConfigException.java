/*
 * An IOException that keeps the given MultipartParser2 owner alongside its description message.
 */
package unnamed;

import java.io.IOException;

public class ConfigException extends IOException {
  private final MultipartParser2 owner;
  
  public ConfigException(MultipartParser2 owner, String description) {
    super(description);
    this.owner = owner;
  }
}
