package unnamed;

import com.obnonor.client.mco.McoException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.AppType;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.xupdate.UpdateException;

import java.util.Vector;

/**
 * Class to handle the &lt;macro&gt; and &lt;macroCall&gt; tags.
 */
public abstract class MacroHandler extends NamespaceHandler {

    /**
     * Dispatches a &lt;macro&gt; element to a macro definition and a
     * &lt;macroCall&gt; element to a macro invocation.
     *
     * @param  source            The source Element.
     * @param  reg The app scoped document registry.
     */
    public void receiveDispatch(Element source, DocumentRegistry reg) throws McoException, ParserException, UpdateException {
        // Dispatch goes by local name only; the namespace is not checked.
        if ("macro".equals(source.getLocalName())) {
            defineMacro(source, reg);
        } else if ("macroCall".equals(source.getLocalName())) {
            invokeMacroCall(source, reg);
        } else {
            throw new RuntimeException("The namespace: "+source.getNamespaceUri()+
                "only supports the tags: <macroCall/> and <macro/>.  " +
                "The \"" + source.getLocalName() + "\" tag is not supported.");
        }
    }

    public boolean isTagHandled(String tagName) {
        return "macroCall".equals(tagName) || "macro".equals(tagName);
    }

    /**
     * Abstract method used to store any macros that are discovered.
     *
     * @param  source            The name of the macro
     * @param  macro             The macro body
     * @param  reg               The app scoped document registry.
     * @param  useMessageFormat  The formatting choice, or null if none was given
     */
    protected abstract void storeMacro(String source, String macro, DocumentRegistry reg, FormatChoice useMessageFormat);

    /**
     * Invokes the named macro with the given arguments.
     *
     * @param reg  The app scoped document registry.
     */
    protected abstract void callMacro(String name, String[] args, DocumentRegistry reg, String nexusUniqueId) throws McoException, ParserException, UpdateException;

    /**
     * The log is looked up on each call rather than kept in a field.
     */
    private Log logger() {
        return LogFactory.getLog("MacroHandler");
    }

    /**
     * Handles the definition of a macro.
     * @param s  The source element.
     * @param reg  The app scoped document registry.
     */
    private void defineMacro(Element s, DocumentRegistry reg) throws UpdateException {
        String macroName = null;

        // read the name of the macro.
        {
            String attr = s.getAttribute("name");
            // A macro without a name fails before anything is stored.
            if (attr != null) {
                macroName = attr;
            } else {
                throw new UpdateException("missingAttribute", new String[] { "macro", "name"});
            }
            attr = null;
        }

        // see if we have the flag for using message format.
        FormatChoice useFormat = null;
        {
            String attr = s.getAttribute("useMessageFormat");
            // Only the exact value "true" enables formatting; any other value disables it, and a
            // missing attribute passes null to storeMacro.
            if (attr != null) {
                if ("true".equals(attr)) {
                    useFormat = FormatChoice.USE_FORMATTING;
                } else {
                    useFormat = FormatChoice.NO_FORMATTING;
                }
            }
            attr = null;
        }


        // Parse the macro itself.
        String macroContents = null;
        {
            // This removes the element children from the macro element, so the definition is
            // consumed; text children stay.
            macroContents = buildMacroBody(s);
        }

        if (logger().isDebug()) {
            logger().debug("MACRO DEFINED: \n" + macroContents);
        }

        storeMacro(macroName, macroContents, reg, useFormat);
    }

    /**
     * Returns the contents of the body of the element as XML text, wrapped
     * in the open and close tags from <code>AppType</code>.  Element children
     * are removed from the element.
     *
     * @param s the <code>Element</code> to grab the contents from.
     *
     * @return a <code>String</code> of the contents of the
     *  <code>Element</code>.
     */
    private final String buildMacroBody(Element s) {
        StringBuffer result = new StringBuffer(AppType.getOpenTag());

        // work on a copy, since element children are removed while iterating.
        Vector tmpE = (Vector)(s.getChildren().clone());
        // Elements and text are appended in document order; other child types are skipped.
        for (int i = 0; i < tmpE.size(); i++) {
            Object el = tmpE.elementAt(i);
            if (el instanceof Element) {
                Element ele = (Element)el;
                s.removeChild(ele);
                String tmpString = ele.toXmlWithSimpleAttributeEncodingWithoutAutoAssignedIds(true);
                result.append(tmpString);
            } else if (el instanceof String) {
                // if this child is a text node, just
                // add its data to the result.
                String text = (String)el;
                result.append(text);
            }
        }

        result.append(AppType.getCloseTag());
        return result.toString();
    }
    
    /**
     * Method used to invoke a macro call.
     * @param s          Element containing the macro call.
     * @param reg        the app scoped document registry.
     */
    private void invokeMacroCall(Element s, DocumentRegistry reg) throws McoException, ParserException, UpdateException  {
        String macroName = s.getAttribute("name");
        if (macroName == null) {
            throw new UpdateException("missingAttribute", new String[] { "macroCall", "name"});
        }
        String[] args = collectMacroArguments(s);
        // The call's id attribute is passed on as is, and is null when absent.
        callMacro(macroName, args, reg, s.getAttribute("id"));
    }

    /**
     * Used to collect the parameter children of macro call elements.
     * @param e          Element containing the macro call.
     * @return the argument values, in document order.
     */
    private String[] collectMacroArguments(Element e) {
        // Only parameter elements become arguments. Text children are ignored and other elements
        // are logged and skipped, so the count logged next can exceed the result.
        Vector tmpE = (Vector)(e.getChildren().clone());
        Log log = logger();
        if (log.isDebug()) {
            log.debug("Trying to discover "+tmpE.size()+" macro arguments");
        }
        java.util.Vector argList = new java.util.Vector(tmpE.size());
        for (int i = 0; i < tmpE.size(); i++) {
            Object tmp = tmpE.elementAt(i);
            if (tmp instanceof Element) {
                Element ele = (Element)tmp;
                if ("parameter".equals(ele.getLocalName())) {
                    String argVal = ele.getFirstTextChild();
                    // The first text child wins over the value attribute. With neither, the
                    // argument is the empty string, so later arguments keep their positions.
                    if (argVal == null) {
                        argVal = ele.getAttribute("value");
                    }

                    if (argVal == null) {
                        argVal = "";
                    }
                    argList.addElement(argVal);

                } else {
                    log.error("Unknown tag as child of macroCall: "+
                        ele.toXmlWithoutAutoAssignedIds(true));
                }
            }
        }
        String[] result = new String[argList.size()];
        if (log.isDebug()) {
            log.debug("Found "+argList.size()+" arguments to the macro.");
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = (String)argList.elementAt(i);
        }
        return result;
    }
}
