package unnamed;

/**
 * Response data that could not be read or decoded.
 */
public class DecodeException extends Exception {

    public DecodeException(String message) {
        super(message);
    }
}
