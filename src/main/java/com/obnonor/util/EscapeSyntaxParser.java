package com.obnonor.util;

/**
 * Resolves backslash escapes in string literals. A backslash followed by one
 * of the escapable characters stands for the corresponding resolved character.
 * With escapes disabled nothing is ever an escape.
 */
public class EscapeSyntaxParser
{
    private static final char ESCAPE = '\\';

    private char[] escapable;
    private char[] resolved;
    private boolean escapesEnabled;

    public EscapeSyntaxParser(char[] escapable, char[] resolved, boolean escapesEnabled)
    {
        this.escapable = escapable;
        this.resolved = resolved;
        this.escapesEnabled = escapesEnabled;
    }

    public EscapeSyntaxParser(char[] escapable, char[] resolved)
    {
        this(escapable, resolved, true);
    }

    /**
     * Returns 0 if the character at <code>index</code> is not an escape, else
     * the character the two-character escape sequence stands for.
     */
    public char getResolvedCharacter(String s, int index) throws EscapeSyntaxException
    {
        if (!escapesEnabled || s.charAt(index) != ESCAPE)
            return 0;
        if (index + 1 >= s.length())
            throw new EscapeSyntaxException("Unterminated escape sequence at " + index + " in " + s);
        char next = s.charAt(index + 1);
        for (int i = 0; i < escapable.length; i++)
        {
            if (escapable[i] == next)
                return resolved[i];
        }
        throw new EscapeSyntaxException("Invalid escape sequence \\" + next + " at " + index + " in " + s);
    }
}
