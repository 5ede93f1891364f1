package unnamed;

import java.io.IOException;

/**
 * An <code>IOException</code> that keeps the
 * <code>MultipartParser2</code> it came from.
 */
public class ResourceIOException extends IOException {
/**
 * The <code>MultipartParser2</code> that generated the exception.
 */
    private final MultipartParser2 source;

/**
 * Creates a new <code>ResourceIOException</code>
 * with the specified source and message.
 *
 * @param source the <code>MultipartParser2</code>
 *  that generated the exception.
 * @param message an error message describing
 *  the exception.
 */
    public ResourceIOException(MultipartParser2 source, String message) {
        // The message goes to IOException; source is stored unchecked, so it may be null.
        super(message);
        this.source = source;
    }
}
