package com.obnonor.printing;

/**
 * A document format the server can render a printed element in.
 */
public final class DocumentFormat {

    public static final DocumentFormat PDF = new DocumentFormat("pdf");

    private static final DocumentFormat[] FORMATS = { PDF };

    private final String format;

    private DocumentFormat(String format) {
        this.format = format;
    }

    /**
     * Returns the format named by the given string (case is ignored).
     */
    public static DocumentFormat getFormat(String format) throws UnsupportedDocumentFormatException {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i].format.equalsIgnoreCase(format)) {
                return FORMATS[i];
            }
        }
        throw new UnsupportedDocumentFormatException(format);
    }

    /**
     * The name of the format as the print servlet expects it.
     */
    public String getFormatString() {
        return format;
    }

    public String toString() {
        return format;
    }
}
