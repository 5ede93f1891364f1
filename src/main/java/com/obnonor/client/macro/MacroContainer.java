package com.obnonor.client.macro;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;

import unnamed.FormatChoice;
import unnamed.FormatMacro;

/**
 * The container of a context's macros (the "macro" scope).
 */
public class MacroContainer extends Container {

    public MacroContainer(ClientSession session) {
        super(session);
    }

    /**
     * Creates a macro whose formatting follows the session's compatibility setting.
     */
    public Macro createMacro(String pattern) {
        return new FormatMacro(pattern, getSession(), null);
    }

    public Macro createMacro(String pattern, boolean useFormatting) {
        return new FormatMacro(pattern, getSession(), useFormatting ? FormatChoice.USE_FORMATTING : FormatChoice.NO_FORMATTING);
    }

    public void putMacro(String name, Macro macro) {
        put(name, macro);
    }

    public Macro getMacro(String name) {
        return (Macro) get(name);
    }
}
