/*
 * Turns the text between a pair of brackets into a tree of Expr objects and evaluates that tree
 * against a context node. The constructor runs tokenize, then a recursive-descent parser from
 * parseOr down to parsePrimary and parseStep, with one method per precedence level. The token list
 * and the cursor pos are used only while the constructor runs. Location steps are not evaluated
 * here: parseStep rebuilds each step as axis::test text plus its raw predicate text, and Step maps
 * a node set to the next one. Evaluation passes a Ctx holding node, position and size down the
 * tree, and the static conversions turn values into strings, numbers and booleans for operators
 * and functions.
 */
package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.XmlDocument;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An XPath 1.0 expression in brackets, <code>[expr]</code>: the operators
 * (or, and, =, !=, &lt;, &lt;=, &gt;, &gt;=, +, -, *, div, mod, unary -, |),
 * literals, numbers, the core function library and location paths.
 * A value is a node set (a Vector), a String, a Double or a Boolean.
 */
public class Predicate
{
    /**
     * Names that look like function calls but are node tests, so isFunction rejects them and
     * parsePath reads text() or node() as a location step.
     */
    private static final String[] NODE_TYPES = {"node", "text", "comment", "processing-instruction"};
    /**
     * Functions that read the context node, position or size when called without arguments;
     * parsePrimary sets requiresContext for these, and for id and lang even when they have
     * arguments.
     */
    private static final String[] CONTEXT_FUNCTIONS = {"position", "last", "string", "number", "name",
        "local-name", "namespace-uri", "normalize-space", "string-length", "lang", "id"};

    private String expression;
    private Vector tokens = new Vector();
    /**
     * Cursor into tokens, advanced by the parse methods; once the constructor returns it equals
     * tokens.size().
     */
    private int pos = 0;
    /**
     * Set during parsing when any part of the expression reads the context, through a location
     * path or through a context function as listed above.
     */
    private boolean requiresContext = false;
    private Expr root;

    public Predicate(String bracketed)
    {
        // Trims before checking the brackets, so " [a] " is accepted; offsets in tokens refer to
        // the text inside the brackets.
        String s = bracketed.trim();
        if (s.length() < 2 || s.charAt(0) != '[' || s.charAt(s.length() - 1) != ']')
            throw new XPathException("A predicate must be enclosed in brackets: " + bracketed);
        expression = s.substring(1, s.length() - 1);
        tokenize();
        root = parseOr();
        // Tokens left after the top-level expression, as in "a b" or "1)", are rejected instead of
        // ignored.
        if (pos < tokens.size())
            throw new XPathException("Unexpected token '" + tok(pos).text + "' in " + expression);
    }

    public boolean requiresContext()
    {
        // False means no part of the expression reads the context node, position or size.
        return requiresContext;
    }

    /**
     * Evaluates the expression for a context node at the given position
     * (1-based) of a context of the given size.
     */
    public Object evaluate(Object context, int position, int size)
    {
        // A fresh Ctx per call; the tree keeps no state between evaluations, so one Predicate can
        // be evaluated for each node of a set in turn.
        return root.eval(new Ctx(context, position, size));
    }

    /** True if the expression starts with a function call. */
    public static boolean isFunction(String expression)
    {
        String s = expression.trim();
        // The scan stops at ':', so only an unprefixed name before '(' counts, with white space
        // allowed between: "count (x)" is true, "text()" is false as a node type, and "a:b()" is
        // false.
        int i = 0;
        while (i < s.length() && isNameChar(s.charAt(i)))
            i++;
        // Checked after the scan because isNameChar also accepts digits and '-', so "1x(" still
        // gives false.
        if (i == 0 || !isNameStart(s.charAt(0)))
            return false;
        String name = s.substring(0, i);
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        if (i >= s.length() || s.charAt(i) != '(')
            return false;
        for (int n = 0; n < NODE_TYPES.length; n++)
        {
            if (NODE_TYPES[n].equals(name))
                return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- conversions

    /** The string value of a value; for a node set, of its first node. */
    public static String string(Object value)
    {
        // A node set converts through its first node only; a Vector may also hold plain values,
        // which are converted as values rather than as nodes.
        if (value instanceof Vector)
        {
            Vector v = (Vector) value;
            if (v.isEmpty())
                return "";
            Object first = v.elementAt(0);
            if (first instanceof Boolean || first instanceof Double || first instanceof String)
                return string(first);
            return stringValue(first);
        }
        if (value instanceof Double)
        {
            double d = ((Double) value).doubleValue();
            if (Double.isNaN(d))
                return "NaN";
            if (Double.isInfinite(d))
                return d > 0 ? "Infinity" : "-Infinity";
            // Whole numbers below 1e15 in magnitude print without a fraction, so 3.0 gives "3" and
            // -42.0 gives "-42"; others use Double.toString, so 0.5 gives "0.5" and 1e20 gives
            // "1.0E20".
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString((long) d);
            return Double.toString(d);
        }
        // Other Number types are widened to Double so they follow the same formatting.
        if (value instanceof Number)
            return string(Double.valueOf(((Number) value).doubleValue()));
        // A Boolean gives "true" or "false" through toString, and null gives the empty string.
        return value == null ? "" : value.toString();
    }

    public static String string(Vector value)
    {
        return string((Object) value);
    }

    public static boolean toBoolean(Object value)
    {
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        if (value instanceof Number)
        {
            // Zero and NaN are false and any other number true; a node set is true when non-empty,
            // and any other value when its toString is non-empty, so the string "false" is true.
            double d = ((Number) value).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        if (value instanceof Vector)
            return !((Vector) value).isEmpty();
        return value != null && value.toString().length() > 0;
    }

    public static boolean toBoolean(Vector value)
    {
        return toBoolean((Object) value);
    }

    public static Double number(Object value)
    {
        if (value instanceof Double)
            return (Double) value;
        if (value instanceof Number)
            return Double.valueOf(((Number) value).doubleValue());
        if (value instanceof Boolean)
            return Double.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        // A one-element Vector holding a number is read directly; any other node set goes through
        // the string value of its first node.
        if (value instanceof Vector && ((Vector) value).size() == 1 && ((Vector) value).elementAt(0) instanceof Number)
            return number(((Vector) value).elementAt(0));
        String s = string(value).trim();
        try
        {
            // Strings with an exponent or a leading '+' give NaN although Double.valueOf accepts
            // them, so "1e3" and "+5" give NaN, while " 12 " gives 12 after the trim; empty text
            // is NaN too.
            if (s.length() == 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0 || s.startsWith("+"))
                return Double.valueOf(Double.NaN);
            return Double.valueOf(s);
        }
        catch (NumberFormatException e)
        {
            // Any other text Double.valueOf rejects, such as "abc", becomes NaN instead of an
            // exception.
            return Double.valueOf(Double.NaN);
        }
    }

    public static Double number(Vector value)
    {
        return number((Object) value);
    }

    /** The string value of a node. */
    static String stringValue(Object node)
    {
        // Attributes and text nodes give their own value, a Document stands for its root element,
        // and an Element gives all its descendant text joined in document order.
        if (node instanceof Attribute)
            return String.valueOf(((Attribute) node).getValue());
        if (node instanceof Text)
            return ((Text) node).getValue();
        if (node instanceof Document)
            node = ((Document) node).getRootElement();
        if (node instanceof Element)
        {
            StringBuffer sb = new StringBuffer();
            appendText((Element) node, sb);
            return sb.toString();
        }
        // Anything else, such as a String or Double held in a set, falls back to the value
        // conversion in string(Object).
        return node == null ? "" : string(node);
    }

    private static void appendText(Element el, StringBuffer sb)
    {
        // Depth-first over the children, which must each be String text or an Element; any other
        // child type throws ClassCastException at the cast.
        for (int i = 0; i < el.getChildCount(); i++)
        {
            Object child = el.getChildAt(i);
            if (child instanceof String)
                sb.append((String) child);
            else
                appendText((Element) child, sb);
        }
    }

    // ---------------------------------------------------------------- lexer

    private static class Token
    {
        String text;
        int kind;	// 0 operator/punctuation, 1 name, 2 literal, 3 number
        /**
         * Offsets into expression, end exclusive; a literal's offsets include its quotes, which
         * lets parseStep copy predicate text exactly.
         */
        int start;
        int end;

        Token(String text, int kind, int start, int end)
        {
            this.text = text;
            this.kind = kind;
            this.start = start;
            this.end = end;
        }
    }

    private static boolean isNameStart(char c)
    {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNameChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }

    private void tokenize()
    {
        String s = expression;
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            int start = i;
            // A literal runs to the next quote of the same kind, with no escapes, and its token
            // text drops the quotes, so 'it"s' gives the text it"s.
            if (c == '\'' || c == '"')
            {
                int end = s.indexOf(c, i + 1);
                if (end < 0)
                    throw new XPathException("Unterminated literal in " + s);
                tokens.addElement(new Token(s.substring(i + 1, end), 2, start, end + 1));
                i = end + 1;
            }
            else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))))
            {
                // A number is a run of digits and dots starting with a digit or with '.' plus a
                // digit, so ".5" is a number while a lone "." falls through to the operator case.
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
                    i++;
                tokens.addElement(new Token(s.substring(start, i), 3, start, i));
            }
            else if (isNameStart(c))
            {
                // '-' and '.' are name characters, so "a-b" is a single name; subtraction needs
                // spaces, as in "a - b".
                while (i < s.length() && isNameChar(s.charAt(i)))
                    i++;
                // a QName prefix:local or prefix:*, but not an axis '::'
                if (i + 1 < s.length() && s.charAt(i) == ':' && s.charAt(i + 1) != ':')
                {
                    // A ':' that is the last character is not taken here; the operator case then
                    // rejects it as an invalid character.
                    i++;
                    if (s.charAt(i) == '*')
                        i++;
                    else
                        while (i < s.length() && isNameChar(s.charAt(i)))
                            i++;
                }
                tokens.addElement(new Token(s.substring(start, i), 1, start, i));
            }
            else
            {
                // Two-character operators are tried first so they are not split, so "a<=b" gives
                // the tokens a, <= and b.
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                String op;
                if (two.equals("//") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                    || two.equals("::") || two.equals(".."))
                    op = two;
                else if ("/|+-=<>*()[]@,.$".indexOf(c) >= 0)
                    op = String.valueOf(c);
                else
                    throw new XPathException("Invalid character '" + c + "' in " + s);
                i += op.length();
                tokens.addElement(new Token(op, 0, start, i));
            }
        }
    }

    private Token tok(int i)
    {
        return (Token) tokens.elementAt(i);
    }

    private boolean at(String text)
    {
        // Only operator tokens match, so a literal such as '=' never counts as the '=' operator.
        return pos < tokens.size() && tok(pos).kind == 0 && tok(pos).text.equals(text);
    }

    /** True if the current token is an operator name such as 'and' (by the XPath disambiguation rule). */
    private boolean atOperatorName(String name)
    {
        // A name is the operator only when a token precedes it and that token ends an operand: a
        // name, literal or number, or ')', ']', '.', '..', or a '*' used as a node test. In "@*
        // and @x" the '*' follows '@', so 'and' is the operator; in "/and" it is a name test.
        if (pos >= tokens.size() || pos == 0 || tok(pos).kind != 1 || !tok(pos).text.equals(name))
            return false;
        Token prev = tok(pos - 1);
        if (prev.kind != 0)
            return true;
        return prev.text.equals(")") || prev.text.equals("]") || prev.text.equals(".") || prev.text.equals("..")
            || prev.text.equals("*") && pos >= 2 && isStepEnd(pos - 2);
    }

    private boolean isStepEnd(int i)
    {
        // True for '/', '//', '::' and '@', the tokens that a node test follows; a '*' right after
        // one is a wildcard, not multiplication.
        Token t = tok(i);
        return t.kind == 0 && (t.text.equals("/") || t.text.equals("//") || t.text.equals("::") || t.text.equals("@"));
    }

    private void expect(String text)
    {
        if (!at(text))
            throw new XPathException("Expected '" + text + "' in " + expression);
        pos++;
    }

    // ---------------------------------------------------------------- parser

    private Expr parseOr()
    {
        // Lowest precedence; the levels below are and, equality, relational, additive,
        // multiplicative, then unary and union, then paths and primaries.
        Expr left = parseAnd();
        // Uses atOperatorName rather than at because 'or' is lexed as a name token.
        while (atOperatorName("or"))
        {
            pos++;
            left = new Binary("or", left, parseAnd());
        }
        return left;
    }

    private Expr parseAnd()
    {
        Expr left = parseEquality();
        while (atOperatorName("and"))
        {
            pos++;
            left = new Binary("and", left, parseEquality());
        }
        return left;
    }

    private Expr parseEquality()
    {
        Expr left = parseRelational();
        // '=' and '!=' bind looser than '<', so "a < b = c" compares the result of a < b with c.
        while (at("=") || at("!="))
        {
            String op = tok(pos++).text;
            left = new Binary(op, left, parseRelational());
        }
        return left;
    }

    private Expr parseRelational()
    {
        Expr left = parseAdditive();
        while (at("<") || at("<=") || at(">") || at(">="))
        {
            String op = tok(pos++).text;
            left = new Binary(op, left, parseAdditive());
        }
        return left;
    }

    private Expr parseAdditive()
    {
        // Each level parses the next tighter level and loops, so operators are left-associative:
        // "1 - 2 - 3" becomes (1 - 2) - 3, which evaluates to -4.
        Expr left = parseMultiplicative();
        while (at("+") || at("-"))
        {
            String op = tok(pos++).text;
            left = new Binary(op, left, parseMultiplicative());
        }
        return left;
    }

    private Expr parseMultiplicative()
    {
        Expr left = parseUnary();
        // So "2 * 3" multiplies, while a '*' right after '/', '//', '::' or '@' is never read as
        // an operator.
        while ((at("*") && pos > 0 && !isStepEnd(pos - 1) && !at("(")) || atOperatorName("div") || atOperatorName("mod"))
        {
            String op = tok(pos++).text;
            left = new Binary(op, left, parseUnary());
        }
        return left;
    }

    private Expr parseUnary()
    {
        // Unary minus covers the whole following unary expression, including a union, so "-a | b"
        // negates the number value of (a | b).
        if (at("-"))
        {
            pos++;
            return new Binary("neg", parseUnary(), null);
        }
        Expr left = parsePath();
        // '|' binds tighter than any other binary operator and joins path expressions only.
        while (at("|"))
        {
            pos++;
            left = new Binary("|", left, parsePath());
        }
        return left;
    }

    private Expr parsePath()
    {
        if (pos >= tokens.size())
            throw new XPathException("Unexpected end of " + expression);
        Token t = tok(pos);
        // A primary is a literal, a number, '(' or '$', or a name directly followed by '(' that
        // isFunction accepts; text followed by '(' fails that test and starts a location step
        // instead.
        boolean primary = t.kind == 2 || t.kind == 3 || (t.kind == 0 && (t.text.equals("(") || t.text.equals("$")))
            || (t.kind == 1 && pos + 1 < tokens.size() && tok(pos + 1).text.equals("(") && tok(pos + 1).kind == 0
                && isFunction(t.text + "()"));
        if (!primary)
            return parseLocationPath(null);
        Expr filter = parsePrimary();
        Vector predicates = new Vector();
        // Predicates after a primary filter its node set, as in "(a | b)[1]"; each one is parsed
        // fully here, while step predicates are kept as text by parseStep.
        while (at("["))
        {
            pos++;
            predicates.addElement(parseOr());
            expect("]");
        }
        if (!predicates.isEmpty())
            filter = new Filter(filter, predicates);
        // A path that continues after a filter, as in "id('x')/name", starts from the filter's
        // node set.
        if (at("/") || at("//"))
            return parseLocationPath(filter);
        return filter;
    }

    private Expr parsePrimary()
    {
        Token t = tok(pos++);
        if (t.kind == 2)
            return new Literal(t.text);
        if (t.kind == 3)
            return new Literal(Double.valueOf(t.text));
        if (t.text.equals("("))
        {
            Expr e = parseOr();
            expect(")");
            return e;
        }
        // '$' always fails, since evaluate takes no variable values.
        if (t.text.equals("$"))
            throw new XPathException("Variables are not supported: " + expression);
        // function call
        expect("(");
        Vector args = new Vector();
        // An empty argument list is allowed; otherwise the arguments are comma-separated
        // or-expressions.
        if (!at(")"))
        {
            args.addElement(parseOr());
            while (at(","))
            {
                pos++;
                args.addElement(parseOr());
            }
        }
        expect(")");
        // position() or string() with no arguments reads the context, while string(x) does not by
        // itself; id and lang always read the context node, to find the document or the xml:lang
        // ancestors.
        for (int i = 0; i < CONTEXT_FUNCTIONS.length; i++)
        {
            if (CONTEXT_FUNCTIONS[i].equals(t.text) && (args.isEmpty() || t.text.equals("id") || t.text.equals("lang")))
                requiresContext = true;
        }
        return new Function(t.text, args);
    }

    /** Parses a location path, either absolute or relative, or the '/' part after a filter expression. */
    private Expr parseLocationPath(Expr filter)
    {
        // Any path marks the predicate as needing a context, including one that follows a filter.
        requiresContext = true;
        Vector steps = new Vector();
        boolean absolute = false;
        if (filter == null && (at("/") || at("//")))
        {
            absolute = true;
            // A lone '/' with no step after it selects just the document node: a Path with no
            // steps.
            if (at("/"))
            {
                pos++;
                if (!atStepStart())
                    return new Path(null, true, steps);
            }
        }
        // A relative path must begin with a step, so a stray token such as ',' here is an error.
        if (filter == null && !absolute && !atStepStart())
            throw new XPathException("Unexpected token '" + tok(pos).text + "' in " + expression);
        // first lets the opening step of a relative or absolute path go without a separator; after
        // a filter the loop needs '/' or '//', which parsePath has already checked is present.
        boolean first = filter == null;
        while (true)
        {
            // '//' becomes an explicit descendant-or-self::node() step, so "//a/b" gives three
            // steps: descendant-or-self::node(), child::a and child::b.
            if (at("//"))
            {
                pos++;
                steps.addElement(new Step("descendant-or-self::node()"));
            }
            else if (at("/"))
                pos++;
            else if (!first)
                break;
            first = false;
            steps.addElement(parseStep());
        }
        return new Path(filter, absolute, steps);
    }

    private boolean atStepStart()
    {
        if (pos >= tokens.size())
            return false;
        Token t = tok(pos);
        return t.kind == 1 || (t.kind == 0 && (t.text.equals("@") || t.text.equals(".") || t.text.equals("..") || t.text.equals("*")));
    }

    private Step parseStep()
    {
        // '.' and '..' are complete steps and take no predicates of their own.
        if (at("."))
        {
            pos++;
            return new Step("self::node()");
        }
        if (at(".."))
        {
            pos++;
            return new Step("parent::node()");
        }
        String axis = "child";
        if (at("@"))
        {
            pos++;
            axis = "attribute";
        }
        else if (pos + 1 < tokens.size() && tok(pos).kind == 1 && tok(pos + 1).text.equals("::"))
        {
            // An explicit axis is any name before '::' and is passed on as written; it is not
            // checked here.
            axis = tok(pos).text;
            pos += 2;
        }
        if (pos >= tokens.size())
            throw new XPathException("Missing node test in " + expression);
        Token t = tok(pos++);
        String test = t.text;
        // A name followed by '(' is a node type test such as node() or text(), and only empty
        // parentheses are accepted.
        if (t.kind == 1 && at("("))
        {
            expect("(");
            expect(")");
            test = test + "()";
        }
        else if (!(t.kind == 1 || (t.kind == 0 && t.text.equals("*"))))
            throw new XPathException("Invalid node test '" + t.text + "' in " + expression);
        // Predicate text is copied from the source rather than parsed, from the first '[' token to
        // the end of the last matching ']', so "@id[. = '1']" becomes "attribute::id[. = '1']";
        // with no predicates the copied text is empty.
        int predicatesStart = pos < tokens.size() ? tok(pos).start : expression.length();
        int predicatesEnd = predicatesStart;
        while (at("["))
        {
            // depth counts only operator brackets, so a ']' inside a literal as in [. = ']'] does
            // not end the predicate early, and nested brackets as in [a[1]] are copied whole.
            int depth = 0;
            do
            {
                Token p = tok(pos++);
                if (p.kind == 0 && p.text.equals("["))
                    depth++;
                else if (p.kind == 0 && p.text.equals("]"))
                    depth--;
                predicatesEnd = p.end;
            }
            while (depth > 0 && pos < tokens.size());
        }
        return new Step(axis + "::" + test + expression.substring(predicatesStart, predicatesEnd));
    }

    // ---------------------------------------------------------------- evaluation

    private static class Ctx
    {
        /**
         * May be null when the caller has no context; Path throws in that case.
         */
        Object node;
        int position;
        int size;

        Ctx(Object node, int position, int size)
        {
            this.node = node;
            this.position = position;
            this.size = size;
        }
    }

    private interface Expr
    {
        Object eval(Ctx ctx);
    }

    private static class Literal implements Expr
    {
        private Object value;

        Literal(Object value)
        {
            this.value = value;
        }

        public Object eval(Ctx ctx)
        {
            return value;
        }
    }

    private static class Filter implements Expr
    {
        private Expr primary;
        private Vector predicates;

        Filter(Expr primary, Vector predicates)
        {
            this.primary = primary;
            this.predicates = predicates;
        }

        public Object eval(Ctx ctx)
        {
            Object value = primary.eval(ctx);
            if (!(value instanceof Vector))
                throw new XPathException("A predicate can only filter a node set: " + value);
            Vector nodes = (Vector) value;
            for (int p = 0; p < predicates.size(); p++)
            {
                // Each predicate filters the output of the one before, with positions renumbered
                // from 1: for nodes n1, n2, n3, [2] keeps n2, and a following [1] keeps n2 again
                // because it is now at position 1.
                Vector kept = new XPathResult();
                for (int i = 0; i < nodes.size(); i++)
                {
                    Object r = ((Expr) predicates.elementAt(p)).eval(new Ctx(nodes.elementAt(i), i + 1, nodes.size()));
                    // A numeric result selects by position, so [2] keeps only the node at position
                    // 2 and [2.5] keeps none; any other result goes through toBoolean.
                    if (r instanceof Number ? ((Number) r).doubleValue() == i + 1 : toBoolean(r))
                        kept.addElement(nodes.elementAt(i));
                }
                nodes = kept;
            }
            return nodes;
        }
    }

    private static class Path implements Expr
    {
        private Expr filter;
        private boolean absolute;
        private Vector steps;

        Path(Expr filter, boolean absolute, Vector steps)
        {
            this.filter = filter;
            this.absolute = absolute;
            this.steps = steps;
        }

        public Object eval(Ctx ctx)
        {
            Vector nodes;
            if (filter != null)
            {
                Object value = filter.eval(ctx);
                if (!(value instanceof Vector))
                    throw new XPathException("A path can only follow a node set: " + value);
                nodes = (Vector) value;
            }
            else
            {
                // A path without a filter needs a context node; an absolute path then starts from
                // that node's document.
                if (ctx.node == null)
                    throw new XPathException("The specified XPath requires a context to be evaluated.");
                nodes = new XPathResult(1);
                nodes.addElement(absolute ? documentOf(ctx.node) : ctx.node);
            }
            // Each Step maps the whole current node set to the next one, in order.
            for (int i = 0; i < steps.size(); i++)
                nodes = ((Step) steps.elementAt(i)).evaluate(nodes);
            return nodes;
        }
    }

    static Document documentOf(Object node)
    {
        if (node instanceof Document)
            return (Document) node;
        Object parent;
        // Climbs parents with Step.parentOf to the top; if that top is not a Document it must be
        // an Element, which is wrapped in a new XmlDocument, so each such call returns a distinct
        // wrapper.
        while ((parent = Step.parentOf(node)) != null)
            node = parent;
        if (node instanceof Document)
            return (Document) node;
        return new XmlDocument((Element) node);
    }

    private static class Binary implements Expr
    {
        private String op;
        private Expr left;
        private Expr right;

        Binary(String op, Expr left, Expr right)
        {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public Object eval(Ctx ctx)
        {
            // or and and use Java's short-circuit operators, so the right side is evaluated only
            // when the left does not decide; in "false() and x" the x is never evaluated.
            if (op.equals("or"))
                return Boolean.valueOf(toBoolean(left.eval(ctx)) || toBoolean(right.eval(ctx)));
            if (op.equals("and"))
                return Boolean.valueOf(toBoolean(left.eval(ctx)) && toBoolean(right.eval(ctx)));
            Object a = left.eval(ctx);
            // For neg the right operand is null, so this must return before right is evaluated.
            if (op.equals("neg"))
                return Double.valueOf(-number(a).doubleValue());
            Object b = right.eval(ctx);
            if (op.equals("|"))
            {
                if (!(a instanceof Vector) || !(b instanceof Vector))
                    throw new XPathException("A union needs node sets");
                // The union keeps the left set's order and then appends right-hand nodes not yet
                // seen; duplicates are found through the Hashtable, so by the nodes' equals and
                // hashCode, and (a | a) holds each node once.
                Vector union = new XPathResult();
                Hashtable seen = new Hashtable();
                Vector[] sets = {(Vector) a, (Vector) b};
                for (int s = 0; s < 2; s++)
                {
                    for (Enumeration en = sets[s].elements(); en.hasMoreElements();)
                    {
                        Object node = en.nextElement();
                        if (seen.put(node, node) == null)
                            union.addElement(node);
                    }
                }
                return union;
            }
            if (op.equals("+"))
                return Double.valueOf(number(a).doubleValue() + number(b).doubleValue());
            if (op.equals("-"))
                return Double.valueOf(number(a).doubleValue() - number(b).doubleValue());
            if (op.equals("*"))
                return Double.valueOf(number(a).doubleValue() * number(b).doubleValue());
            if (op.equals("div"))
                return Double.valueOf(number(a).doubleValue() / number(b).doubleValue());
            // mod is Java's remainder, whose sign follows the dividend: 5 mod -2 is 1 and -5 mod 2
            // is -1; div by zero gives Infinity or NaN under IEEE arithmetic.
            if (op.equals("mod"))
                return Double.valueOf(number(a).doubleValue() % number(b).doubleValue());
            // Every other operator is a comparison.
            return Boolean.valueOf(compare(op, a, b));
        }
    }

    private static boolean compare(String op, Object a, Object b)
    {
        // A node set against a string or number is true if any single node matches: its string
        // value is compared, turned into a number first when the other side is a Double. For a set
        // with values "1" and "2", set = 2 is true through the second node and set != 2 is true
        // through the first.
        if (a instanceof Vector && !(b instanceof Vector) && !(b instanceof Boolean))
        {
            for (Enumeration en = ((Vector) a).elements(); en.hasMoreElements();)
            {
                Object value = stringValue(en.nextElement());
                if (compare(op, b instanceof Double ? (Object) number(value) : value, b))
                    return true;
            }
            return false;
        }
        if (b instanceof Vector && !(a instanceof Vector) && !(a instanceof Boolean))
        {
            for (Enumeration en = ((Vector) b).elements(); en.hasMoreElements();)
            {
                Object value = stringValue(en.nextElement());
                if (compare(op, a, a instanceof Double ? (Object) number(value) : value))
                    return true;
            }
            return false;
        }
        // Two sets are true if any pair of their nodes' string values compares true; an empty set
        // compared with a string, a number or another set is always false.
        if (a instanceof Vector && b instanceof Vector)
        {
            for (Enumeration ea = ((Vector) a).elements(); ea.hasMoreElements();)
            {
                String sa = stringValue(ea.nextElement());
                for (Enumeration eb = ((Vector) b).elements(); eb.hasMoreElements();)
                {
                    if (compare(op, sa, stringValue(eb.nextElement())))
                        return true;
                }
            }
            return false;
        }
        // A Boolean on either side makes equality boolean, a Double makes it numeric, and
        // otherwise strings are compared; a node set against a Boolean also lands here, so a
        // non-empty set = true() is true.
        if (op.equals("=") || op.equals("!="))
        {
            boolean equal;
            if (a instanceof Boolean || b instanceof Boolean)
                equal = toBoolean(a) == toBoolean(b);
            else if (a instanceof Double || b instanceof Double)
                equal = number(a).doubleValue() == number(b).doubleValue();
            else
                equal = string(a).equals(string(b));
            return op.equals("=") ? equal : !equal;
        }
        // Relational operators always compare numbers; NaN on either side, as from 'abc' < 'b',
        // makes each of them false.
        double x = number(a).doubleValue();
        double y = number(b).doubleValue();
        if (op.equals("<"))
            return x < y;
        if (op.equals("<="))
            return x <= y;
        if (op.equals(">"))
            return x > y;
        // '>=' is the only operator left at this point.
        return x >= y;
    }

    private static class Function implements Expr
    {
        private String name;
        private Vector args;

        Function(String name, Vector args)
        {
            this.name = name;
            this.args = args;
        }

        private Object arg(Ctx ctx, int i)
        {
            // Arguments are evaluated only when a function reads them, each against the caller's
            // context.
            return ((Expr) args.elementAt(i)).eval(ctx);
        }

        private String stringArg(Ctx ctx, int i)
        {
            return string(arg(ctx, i));
        }

        /** The node set argument, or the context node when there is no argument. */
        private Object nodeArg(Ctx ctx)
        {
            if (args.isEmpty())
                return ctx.node;
            Object v = arg(ctx, 0);
            // A non-set or empty-set argument gives null, which the name functions turn into the
            // empty string.
            return v instanceof Vector && !((Vector) v).isEmpty() ? ((Vector) v).elementAt(0) : null;
        }

        public Object eval(Ctx ctx)
        {
            // The name is matched in turn on each evaluation and the argument count is not
            // checked, so extra arguments are ignored: true(1) is true without evaluating the 1.
            int n = args.size();
            if (name.equals("position"))
                return Double.valueOf(ctx.position);
            if (name.equals("last"))
                return Double.valueOf(ctx.size);
            if (name.equals("count"))
            {
                Object v = arg(ctx, 0);
                // count of a value that is not a node set is 0 rather than an error.
                return Double.valueOf(v instanceof Vector ? ((Vector) v).size() : 0);
            }
            if (name.equals("true"))
                return Boolean.TRUE;
            if (name.equals("false"))
                return Boolean.FALSE;
            if (name.equals("not"))
                return Boolean.valueOf(!toBoolean(arg(ctx, 0)));
            if (name.equals("boolean"))
                return Boolean.valueOf(toBoolean(arg(ctx, 0)));
            // With no argument, number() and string() use the context node's string value.
            if (name.equals("number"))
                return n == 0 ? number(stringValue(ctx.node)) : number(arg(ctx, 0));
            if (name.equals("string"))
                return n == 0 ? stringValue(ctx.node) : string(arg(ctx, 0));
            if (name.equals("concat"))
            {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < n; i++)
                    sb.append(stringArg(ctx, i));
                return sb.toString();
            }
            if (name.equals("starts-with"))
                return Boolean.valueOf(stringArg(ctx, 0).startsWith(stringArg(ctx, 1)));
            if (name.equals("ends-with"))
                return Boolean.valueOf(stringArg(ctx, 0).endsWith(stringArg(ctx, 1)));
            if (name.equals("contains"))
                return Boolean.valueOf(stringArg(ctx, 0).indexOf(stringArg(ctx, 1)) >= 0);
            if (name.equals("substring-before"))
            {
                String s = stringArg(ctx, 0);
                int i = s.indexOf(stringArg(ctx, 1));
                return i < 0 ? "" : s.substring(0, i);
            }
            if (name.equals("substring-after"))
            {
                String s = stringArg(ctx, 0);
                String t = stringArg(ctx, 1);
                int i = s.indexOf(t);
                return i < 0 ? "" : s.substring(i + t.length());
            }
            if (name.equals("substring"))
            {
                String s = stringArg(ctx, 0);
                // Positions are 1-based and rounded, and characters at positions p with start <= p
                // < start + length are kept: substring('12345', 1.5, 2.6) has start 2 and length
                // 3, giving '234', and substring('12345', 0, 3) keeps positions 1 and 2, giving
                // '12'.
                double start = Math.round(number(arg(ctx, 1)).doubleValue());
                double end = n > 2 ? start + Math.round(number(arg(ctx, 2)).doubleValue()) : Double.POSITIVE_INFINITY;
                StringBuffer sb = new StringBuffer();
                for (int i = 1; i <= s.length(); i++)
                {
                    if (i >= start && i < end)
                        sb.append(s.charAt(i - 1));
                }
                return sb.toString();
            }
            if (name.equals("string-length"))
                return Double.valueOf((n == 0 ? stringValue(ctx.node) : stringArg(ctx, 0)).length());
            if (name.equals("normalize-space"))
            {
                // StringTokenizer splits on space, tab, newline, carriage return and form feed,
                // and the pieces are joined with single spaces, which also trims both ends: '  a
                // \n b ' gives 'a b'.
                StringTokenizer st = new StringTokenizer(n == 0 ? stringValue(ctx.node) : stringArg(ctx, 0));
                StringBuffer sb = new StringBuffer();
                while (st.hasMoreTokens())
                {
                    if (sb.length() > 0)
                        sb.append(' ');
                    sb.append(st.nextToken());
                }
                return sb.toString();
            }
            if (name.equals("translate"))
            {
                String s = stringArg(ctx, 0);
                String from = stringArg(ctx, 1);
                String to = stringArg(ctx, 2);
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < s.length(); i++)
                {
                    // Each character maps through its first index in from; when to is shorter,
                    // characters past its end are deleted, so translate('abc', 'abc', 'AB') gives
                    // 'AB'.
                    int k = from.indexOf(s.charAt(i));
                    if (k < 0)
                        sb.append(s.charAt(i));
                    else if (k < to.length())
                        sb.append(to.charAt(k));
                }
                return sb.toString();
            }
            // upper-case and lower-case use the JVM's default locale.
            if (name.equals("upper-case"))
                return stringArg(ctx, 0).toUpperCase();
            if (name.equals("lower-case"))
                return stringArg(ctx, 0).toLowerCase();
            if (name.equals("sum"))
            {
                double sum = 0;
                Object v = arg(ctx, 0);
                if (v instanceof Vector)
                {
                    // sum of a value that is not a node set is 0; one node whose string value is
                    // not a number makes the whole sum NaN.
                    for (Enumeration en = ((Vector) v).elements(); en.hasMoreElements();)
                        sum += number(stringValue(en.nextElement())).doubleValue();
                }
                return Double.valueOf(sum);
            }
            if (name.equals("floor"))
                return Double.valueOf(Math.floor(number(arg(ctx, 0)).doubleValue()));
            if (name.equals("ceiling"))
                return Double.valueOf(Math.ceil(number(arg(ctx, 0)).doubleValue()));
            // Rounds half up: round(2.5) is 3 and round(-2.5) is -2.
            if (name.equals("round"))
                return Double.valueOf(Math.floor(number(arg(ctx, 0)).doubleValue() + 0.5));
            if (name.equals("local-name") || name.equals("name") || name.equals("namespace-uri"))
            {
                Object node = nodeArg(ctx);
                // An attribute gives its stored name for both name() and local-name() and an empty
                // namespace URI; no node, or a node other than an element or attribute, gives ''.
                if (node instanceof Attribute)
                    return name.equals("namespace-uri") ? "" : ((Attribute) node).getName();
                if (!(node instanceof Element))
                    return "";
                Element el = (Element) node;
                if (name.equals("local-name"))
                    return el.getLocalName();
                if (name.equals("namespace-uri"))
                    return el.getNamespaceUri() == null ? "" : el.getNamespaceUri();
                // name() is prefix:local when the element has a prefix, else just the local name.
                return el.getPrefix() == null ? el.getLocalName() : el.getPrefix() + ":" + el.getLocalName();
            }
            if (name.equals("lang"))
            {
                String lang = stringArg(ctx, 0).toLowerCase();
                // The nearest element, from the context node upward, with a non-null xml:lang
                // decides; the match ignores case and accepts sub-tags, so lang('en') is true for
                // 'EN-us' and false for 'english', and with no such element the result is false.
                for (Object node = ctx.node; node != null; node = Step.parentOf(node))
                {
                    String v = node instanceof Element ? ((Element) node).getAttribute("xml:lang") : null;
                    if (v != null)
                        return Boolean.valueOf(v.toLowerCase().equals(lang) || v.toLowerCase().startsWith(lang + "-"));
                }
                return Boolean.FALSE;
            }
            if (name.equals("id"))
            {
                Object v = arg(ctx, 0);
                Vector ids = new Vector();
                // A node set contributes each node's string value; any other value is converted to
                // one string.
                if (v instanceof Vector)
                {
                    for (Enumeration en = ((Vector) v).elements(); en.hasMoreElements();)
                        ids.addElement(stringValue(en.nextElement()));
                }
                else
                    ids.addElement(string(v));
                Document doc = documentOf(ctx.node);
                Vector result = new XPathResult();
                for (int i = 0; i < ids.size(); i++)
                {
                    // Each string is split at white space into IDs, so id('a b') looks up a and b;
                    // IDs that are not found are skipped, and an element found twice is kept once,
                    // in the order first found.
                    StringTokenizer st = new StringTokenizer((String) ids.elementAt(i));
                    while (st.hasMoreTokens())
                    {
                        Element el = doc.getElementById(st.nextToken());
                        if (el != null && !result.contains(el))
                            result.addElement(el);
                    }
                }
                return result;
            }
            // Any function name parses, so an unknown name fails only here, when it is evaluated.
            throw new XPathException("Unknown function: " + name + "()");
        }
    }
}
