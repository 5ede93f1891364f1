package com.obnonor.client.printservice;

import com.obnonor.printing.DocumentFormat;
import com.obnonor.printing.UnsupportedDocumentFormatException;
import com.obnonor.xml.Element;

import java.awt.Image;

/**
 * Prints an element (by id or itself), the whole screen or an image.
 */
public interface PrintService {

    void printElement(String id);

    void printElement(Element element);

    void printElement(Element element, String format) throws UnsupportedDocumentFormatException;

    void printElement(Element element, DocumentFormat format);

    void printImage(Image image);

    void printScreen();
}
