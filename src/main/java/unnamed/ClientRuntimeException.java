/*
 * Unchecked exception that passes a message and a cause up to its base runtime exception.
 */
package unnamed;

import com.obnonor.exceptions.ObnonorRuntimeException;

public class ClientRuntimeException extends ObnonorRuntimeException {
  public ClientRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
