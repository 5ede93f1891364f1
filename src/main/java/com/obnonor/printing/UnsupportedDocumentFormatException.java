package com.obnonor.printing;

/**
 * Thrown when a document format name is not one the server can render.
 */
public class UnsupportedDocumentFormatException extends Exception {

    public UnsupportedDocumentFormatException(String format) {
        super("Unsupported document format: " + format);
    }
}
