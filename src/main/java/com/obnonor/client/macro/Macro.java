package com.obnonor.client.macro;

import com.obnonor.xml.ParserException;

/**
 * A piece of markup sent once and replayed, optionally with parameters
 * formatted into its pattern.
 */
public interface Macro {

    String getMacroPattern();

    void setMacroPattern(String pattern);

    boolean isFormatApplied();

    void setIsFormatApplied(boolean formatApplied);

    void execute() throws ParserException;

    void execute(Object[] params) throws ParserException;

    void executeWith(Object[] params, String windowName) throws ParserException;

    String format(Object[] params);
}
