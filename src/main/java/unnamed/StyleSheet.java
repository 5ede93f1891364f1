/*
 * Parses a style-sheet XML document into rules and indexes them for lookup by style class or id.
 * parse builds the sheet lazily from the root's style and defs children, taking the root's
 * namespace attribute as a whitespace-separated token list that hasToken tests against. addRule
 * appends each rule in order and files it under every class and id it declares, and getRulesFor
 * returns the list filed under a key.
 */
package unnamed;

import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class StyleSheet {
    private String name = null;
    private Vector tokens = null;
    private Element defsElement = null;


    /**
     * One table holds both classes and ids, so a class and an id with the same text share one
     * list. Each value is a Vector of rules in insertion order.
     */
    Hashtable rulesByKey = new Hashtable(100);
    protected Vector rules = new Vector();

    /**
     * Shared static result returned for every unknown key.
     */
    private static Vector emptyRules = new Vector();

    public Element getDefsElement() {
        return this.defsElement;
    }

    public String getName() {
        return name;
    }

    public StyleSheet(String name, String tokensString) {
        this.name = name;
        // With no namespace text, tokens stays null, and hasToken then matches only a null or
        // empty token.
        if (tokensString == null || tokensString.length() <= 0)
            return;

        StringTokenizer tokenTokenizer = new StringTokenizer(tokensString);
        if (tokenTokenizer.countTokens() > 0) {
            tokens = new Vector(tokenTokenizer.countTokens());
        }
        while (tokenTokenizer.hasMoreTokens()) {
            String token = tokenTokenizer.nextToken();
            // The two-quote token '' stands for an empty string, so the text a '' yields the
            // tokens a and the empty string.
            if (token.equals("''"))
                tokens.addElement("");
            else
                tokens.addElement(token);
        }
    }

    /**
     * Two sheets are equal when their names are equal, regardless of their rules.
     */
    public boolean equals(Object other) {
        if (other instanceof StyleSheet) {
            return this.name.equals(((StyleSheet) other).name);
        } else
            return super.equals(other);
    }

    /**
     * Adding the same rule twice files it twice under each of its keys.
     */
    public void addRule(Style rule) {
        rules.addElement(rule);

        Vector styleClasses = rule.getClasses();
        for (int i = 0; styleClasses != null && i < styleClasses.size(); i++) {
            String key = (String) styleClasses.elementAt(i);
            Vector o = (Vector) rulesByKey.get(key);
            if (o == null)
                o = new Vector();
            o.addElement(rule);
            rulesByKey.put(key, o);
        }
        Vector styleIds = rule.getIds();
        for (int i = 0; styleIds != null && i < styleIds.size(); i++) {
            String key = (String) styleIds.elementAt(i);
            Vector o = (Vector) rulesByKey.get(key);
            if (o == null)
                o = new Vector();
            o.addElement(rule);
            rulesByKey.put(key, o);
        }

    }

    public boolean hasToken(String token) {
        if (tokens == null) {
            if (token == null || token.length() == 0)
                return true;
            return false;
        } else {
            // Once tokens exist, a null token is treated as the empty string, so it matches only
            // if a '' token was given.
            if (token == null)
                token = "";
            if (this.tokens.contains(token))
                return true;
            return false;
        }
    }

    public Vector getRulesFor(String key) {
        // The stored Vector itself is returned, so any change a caller makes to it alters the
        // sheet's index.
        Vector result = (Vector) this.rulesByKey.get(key);
        if (result == null) {
            return this.emptyRules;
        } else
            return result;
    }

    public static StyleSheet parse(String data, String name)
            throws ParserException {
        StyleSheet styleSheet = null;
        Element rootEl = ParserFactory.getParser().parseXml(data).getRootElement();
        // Returns null when there is no root, no children, or neither a style child that yields a
        // rule nor a defs child.
        if (rootEl == null) {
            return null;
        }
        Vector children = rootEl.getChildren();
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                Element elem = (Element) children.elementAt(i);
                if (elem != null && elem.getLocalName().equals("style")) {
                    Style rule = Style.fromXml(elem);
                    if (rule != null) {
                        // The sheet is created only at the first usable child, with the given name
                        // and the root's namespace attribute as its tokens.
                        if (styleSheet == null)
                            styleSheet = new StyleSheet(name, rootEl
                                    .getAttribute("namespace"));
                        styleSheet.addRule(rule);
                    }
                } else if (elem.getLocalName().equals("defs")) {
                    if (styleSheet == null)
                        styleSheet = new StyleSheet(name, rootEl
                                .getAttribute("namespace"));
                    // A later defs child replaces an earlier one.
                    styleSheet.defsElement = elem;
                }
            }
        } else
            return null;
        return styleSheet;
    }
}
