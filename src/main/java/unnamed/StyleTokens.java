package unnamed;

/**
 * Attribute names and values a cell component's element is checked for before
 * the resolved style colours are applied to it.
 */
public interface StyleTokens
{
    /** The NXML background attribute. */
    String BACKGROUND_COLOR = AttributeNames.BACKGROUND;

    /** The NXML foreground attribute. */
    String FOREGROUND_COLOR = AttributeNames.FOREGROUND;

    /** Value asking for the default (resolved) colour. */
    String DEFAULT_MARKER = "default";
}
