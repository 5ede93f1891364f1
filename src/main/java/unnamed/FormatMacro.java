package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.macro.Macro;
import com.obnonor.util.FormatUtils;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.io.StringReader;
import java.text.MessageFormat;

/**
 * The FormatMacro class is the implementation of the Macro that will execute
 * the navigation or command identified by the pattern of this class. These patterns
 * can contain place holders like {0}, {1}, and so on that will be replaced by the
 * arguments of the <code>execute(Object[])</code> method when formatting is applied.
 * Please take a look at the {@link #isFormatApplied()} method for more details.
 *
 * @see Macro
 * @public
 */
public class FormatMacro implements Macro {
    /**
     * Never null once constructed, since setMacroPattern rejects null.
     */
    private String pattern = null;
    private ClientSessionImpl session = null;
    private boolean formatApplied = true;

    /**
     * Creates a new instance of the Macro class, with <code>pattern</code> as description,
     * and <code>session</code> as the client session this macro will belong to. This
     * constructor uses the <code>format</code> flag to specify whether the macro should
     * be pre formatted or not. When no format choice is given, the format is applied
     * unless the <code>ensurePre42MacroCompatibility</code> session parameter holds
     * the enabling value.
     *
     * @param pattern - the pattern of the macro to be executed.
     * @param session - the client session where this macro is acting.
     * @param format  - the format choice
     * @public
     */
    public FormatMacro(String pattern, ClientSession session, FormatChoice format) {
        setMacroPattern(pattern);
        // The session must be a ClientSessionImpl, or this cast throws ClassCastException.
        this.session = (ClientSessionImpl) session;

        // Without a choice, formatting is skipped only when the parameter equals the enabled
        // value, so a missing parameter means formatting.
        if (format == null) {
            String ensurePre42MacroCompatibility = this.session.getParameter(LaunchConfigKeys.ensurePre42MacroCompatibility);
            // without a format choice, formatting is skipped only when the compatibility parameter is enabled
            formatApplied = ensurePre42MacroCompatibility == null || !AttributeNames.ENABLED_VALUE.equals(ensurePre42MacroCompatibility);
        } else {
            // Any choice other than USE_FORMATTING disables formatting.
            formatApplied = format == FormatChoice.USE_FORMATTING;
        }
    }

    /**
     * Sets the pattern of the macro. Note that the pattern becomes the pre-formatted
     * pattern, so when the <code>execute(Object[])</code> method is called the
     * formatter will be applied over the <strong>current</strong> pattern.
     *
     * @param newMacroPattern - the pattern of the macro to be executed.
     * @throws NullPointerException if the pattern is null.
     * @public
     */
    public void setMacroPattern(String newMacroPattern) {
        if (newMacroPattern == null)
            throw new NullPointerException(ResourceDictionary.getMessage("nullMacrotText", FormatMacro.class));

        this.pattern = newMacroPattern;
    }

    /**
     * Returns the pattern of the macro.
     *
     * @return the pattern of the macro to be executed.
     * @public
     */
    public String getMacroPattern() {
        return pattern;
    }

    /**
     * Gets the flag specifying whether the formatting is applied or not.
     * When the {@link #execute(Object[])} is called, and this flag is set to true,
     * then the current macro is going to be pre-formatted before it is actually called.
     * Meaning that, the pattern of the macro will be formatted (by the java formatter)
     * replacing the place-holders by the arguments.
     *
     * @return true if the pattern should be formatted, or false otherwise.
     * @public
     */
    public boolean isFormatApplied() {
        return formatApplied;
    }

    /**
     * Sets the flag indicating whether the macro will be formatted or not.
     * This flag will be checked on {@link #execute(Object[])}, which will
     * indicate whether the command should be, or not, pre-formatted.
     *
     * @param newValue - true if the pattern is to be formatted.
     * @public
     */
    public void setIsFormatApplied(boolean newValue) {
        formatApplied = newValue;
    }


    /**
     * Executes this Macro with no arguments and no window name.
     * To specify the corresponding window use {@link #executeWith(Object[], String)}.
     *
     * @public
     */
    public void execute() throws ParserException {
        // With formatting on, an empty argument list still runs MessageFormat, so unmatched place
        // holders like {0} stay as text while single quotes are treated as quoting.
        execute(new String[0]);
    }

    /**
     * Executes this Macro with <code>params</code> as the arguments used to format
     * its pattern, and no window name.
     * To specify the corresponding window use {@link #executeWith(Object[], String)}.
     *
     * @public
     */
    public void execute(Object[] params) throws ParserException {
        executeWith(params, null);
    }

    /**
     * Applies the Macro pattern with the provided parameters.
     *
     * @param params - the array of args used to format the pattern.
     * @return the formatted pattern as a String.
     * @public
     */
    public String format(Object[] params) {
        // The MessageFormat is built from the current pattern on every call, so pattern changes
        // take effect. A malformed pattern throws IllegalArgumentException.
        MessageFormat mf = new MessageFormat(pattern);
        Object[] formattedParams = FormatUtils.convertToFormatAgressively(mf, params);

        return mf.format(formattedParams);
    }

    /**
     * Executes this Macro, formatting its pattern with <code>params</code> if
     * formatting is applied. The resulting pattern is handed to the session together
     * with <code>windowName</code>, which can be null.
     *
     * @public
     */
    public void executeWith(Object[] params, String windowName) throws ParserException {
        Log log = LogFactory.getLog("Macro");

        String patternToUse = pattern;
        if (formatApplied) {
            // params must not be null when debug logging is on, since its length is read.
            patternToUse = format(params);

            if (log.isDebug()) {
                StringBuffer sb = new StringBuffer("[");
                // Example: arguments "a" and 3 are logged as ["a", "3"].
                for (int i = 0; i < params.length; i++) {
                    sb.append("\"").append(String.valueOf(params[i])).append("\"");
                    if (i + 1 < params.length) {
                        sb.append(", ");
                    }
                }
                sb.append("]");
                log.debug("Formatting macro with " + params.length + " args: " + sb.toString());
                log.debug("Macro pre-formatting:\n" + pattern);
                log.debug("Macro post-formatting:\n" + patternToUse);
            }
        } else {
            if (log.isDebug()) {
                log.debug("The macro will not be formatted:\n" + patternToUse);
            }
        }

        // Without formatting, the pattern is passed as is, with braces and quotes intact.
        session.processContent(new StringReader(patternToUse), false, windowName);
    }

}
