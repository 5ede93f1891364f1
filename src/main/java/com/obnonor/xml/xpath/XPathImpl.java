package com.obnonor.xml.xpath;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.XmlDocument;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A concrete implementation of the XPath interface.
 *
 */
public class XPathImpl implements XPath {
	/** The predicate start character */
	public static final char PREDICATE_START = '[';
	/** The predicate end character */
	public static final char PREDICATE_END = ']';
	private static final String SLASH_STRING = "/";
	private static final char SLASH = '/';
	private static final char UNION = '|';
	/**
	 * Only the keys matter; every value is the same placeholder object. Keys keep the trailing
	 * "::" so they match partPrecedingPredicate.substring(0, endOfDelim), e.g. "child::".
	 */
	private static final Hashtable fullyQualifiedAxisKeySet = new Hashtable();
	/**
	 * Per-thread recursion guard holding only the expression most recently being parsed on each
	 * thread. A nested constructor given the same trimmed text throws instead of recursing.
	 */
	private static Hashtable threadToExpression;

	private String _expression = null;
	/**
	 * Holds XPathImpl branches for a union and Step objects otherwise; it stays empty for a raw
	 * function. evaluate and handleUnionExpression cast on that basis.
	 */
	private Vector _steps = new XPathResult();
	private boolean _isUnion = false;
	private Predicate _function = null;

	// Populate the axis key set.
	static {
		try {
			Object axisValue = new Object();
			fullyQualifiedAxisKeySet.put("ancestor::", axisValue);
			fullyQualifiedAxisKeySet.put("ancestor-or-self::", axisValue);
			fullyQualifiedAxisKeySet.put("attribute::", axisValue);
			fullyQualifiedAxisKeySet.put("child::", axisValue);
			fullyQualifiedAxisKeySet.put("descendant::", axisValue);
			fullyQualifiedAxisKeySet.put("descendant-or-self::", axisValue);
			fullyQualifiedAxisKeySet.put("following::", axisValue);
			fullyQualifiedAxisKeySet.put("following-sibling::", axisValue);
			fullyQualifiedAxisKeySet.put("parent::", axisValue);
			fullyQualifiedAxisKeySet.put("preceding::", axisValue);
			fullyQualifiedAxisKeySet.put("preceding-sibling::", axisValue);
			fullyQualifiedAxisKeySet.put("self::", axisValue);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		threadToExpression = new Hashtable();
	}


	/**
	 * Constructs an XPath using the specified expression.  This expression must be valid XPath.
	 *
	 * @param       expr      The XPath expression to use.
	 * @exception	IllegalArgumentException	Thrown if either the expression is null or it contains only whitespace or empty string.
	 * @exception	XPathException	Thrown if the c'tor gets called again in the same thread of execution with the same expression.  This is an indication that the expression
	 * is not well formed and is causing infinite recursion.
	 */
	public XPathImpl(String expr) {
		if (expr == null) {
			throw new IllegalArgumentException("Can't parse a null expression.");
		}

		_expression = expr.trim();

		if (_expression.length() == 0) {
			throw new IllegalArgumentException("The expression was either whitespace or an empty string.");
		}

		Thread currentThread = Thread.currentThread();
		String previousExpression = (String) threadToExpression.get(currentThread);
		boolean expressionEquals = (previousExpression != null && previousExpression.equals(_expression));

		if (expressionEquals) {
			throw new XPathException ("The expression (" + _expression + ") is not well formed or contains invalid chars");
		}

		threadToExpression.put(currentThread, _expression);

		// The finally block also drops the entry when parse throws, so a later construction with
		// the same text on this thread is not rejected.
		try {
			parse();
		} finally {
			// Clear the recursion guard for this thread once parsing has finished.
			threadToExpression.remove(currentThread);
		}
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param contextNode the context node used for evaluating the expression
	 *
	 * @return      a Element if the evaluation results in a Element, otherwise null.
	 *				If the operation results in many Elements, then only the first is returned.
	 *				If the operation results in anything other than an Element, then an XPathException is thrown.
	 */
	public Element evaluateAsElement(Object contextNode) {
		Vector result = evaluate(contextNode);
		// An empty result gives null. Otherwise only the first item is used, and a non-Element
		// item throws with its class name.
		if (result.size() > 0) {
			try {
				return (Element) result.elementAt(0);
			} catch (ClassCastException cce) {
				throw new XPathException("cantEvaluateAsElementWrongType", result.elementAt(0).getClass().getName());
			}
		}

		return null;
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param contextNode the context node used for evaluating the expression
	 *
	 * @return      a String the evaluation results as a string
	 */
	public String evaluateAsString(Object contextNode) {
		return Predicate.string(evaluate(contextNode));
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param contextNode the context node used for evaluating the expression
	 *
	 * @return      a boolean the evaluation results as a boolean (true or false).
	 */
	public boolean evaluateAsBoolean(Object contextNode) {
		Vector evalResults = evaluate(contextNode);
		// A lone Boolean is unwrapped directly. Any other result goes through XPath boolean
		// conversion.
		if (evalResults.size() == 1 && evalResults.elementAt(0) instanceof Boolean) {
			return ((Boolean) evalResults.elementAt(0)).booleanValue();
		} else {
			return Predicate.toBoolean(evalResults);
		}
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param contextNode the context node used for evaluating the expression
	 *
	 * @return      a double the evaluation results as a double.
	 */
	public double evaluateAsDouble(Object contextNode) {
		return Predicate.number(evaluate(contextNode)).doubleValue();
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param contextNode the context node used for evaluating the expression
	 *
	 * @return      a int the evaluation results as a int.
	 */
	public int evaluateAsInteger(Object contextNode) {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN gives 0.
		return (int) Predicate.number(evaluate(contextNode)).doubleValue();
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param contextNodes the context nodes used for evaluating the expression
	 * @return      a Vector of the resulting nodes
	 */
	public Vector evaluate(final Vector contextNodes) {
		// Raw functions are checked before the empty-context test so context-free expressions such
		// as "1 + 1" still evaluate with no nodes.
		if (isRawFunction()) {
			return handleRawFunction(contextNodes);
		}
		// An empty or null context yields an empty result rather than an error.
		if (contextNodes == null || contextNodes.isEmpty()) {
			return new XPathResult(0);
		}
		if (isUnionExpression()) {
			return handleUnionExpression(contextNodes);
		}

		// Only the first context node decides the document for absolute paths and for the no-step
		// result.
		Object ctxNode = contextNodes.elementAt(0);
		Document doc = getDocument(ctxNode);

		Vector result;
		// An absolute path replaces the given context with the owning document. A relative path
		// starts from all given nodes.
		if (isAbsolute()) {
			// The context was provided and it is absolute.  Reset the current context to be the document.
			// We will make available a Vector of 1 element with the value being the Document
			result = new XPathResult(5);
			result.addElement(doc);
		} else {
			result = contextNodes;
		}
		Vector startContext = result;

		for (Enumeration en = _steps.elements(); en.hasMoreElements();) {
			Step step = (Step) en.nextElement();
			result = step.evaluate(result);
		}

		// No step replaced the start vector, for example "/" builds no steps, so the document
		// itself is the result.
		if (result == startContext) {
			result = new XPathResult(1);
			result.addElement(doc);
		}

		return result;
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param       contextNode        The root context node used for evaluating the expression.
	 * @return      a Vector of the resulting nodes
	 */
	public Vector evaluate(Element contextNode) {
		return evaluate((Object) contextNode);
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param       contextNode        The root context node used for evaluating the expression.
	 * @return      a Vector of the resulting nodes
	 */
	public Vector evaluate(Document contextNode) {
		return evaluate((Object) contextNode);
	}

	/**
	 * Evaluates the XPath without supplying a root context node.  This should <b>only</b> be used for XPaths that don't
	 * depend on a context node.  For example "1 + 1" will work....
	 *
	 * @return      a Vector of the results
	 * @exception XPathException Thrown if a context is required but none was provided.
	 */
	public Vector evaluate() {
		// Only raw functions that need no context may run without a context node.
		if (!isRawFunction() || _function.requiresContext()) {
			throw new XPathException("The specified XPath requires a context to be evaluated.");
		}
		return evaluate((Object) null);
	}

	/**
	 * Retrieves the XPath expression.
	 *
	 * @return      the XPath expression used to create this XPath instance.
	 */
	public String getExpression() {
		return _expression;
	}

	/**
	 * Determine if this expression is absolute, i.e. it begins with '/'
	 *
	 * @return      true if the expression is absolute.
	 */
	public boolean isAbsolute() {
		return _expression.startsWith(SLASH_STRING);
	}

	/**
	 * Evaluates the XPath expression using the specified node as the root context node.
	 *
	 * @param contextNode the root context node used for evaluating the expression
	 *
	 * @return      a Vector of the resulting nodes
	 */
	public Vector evaluate(Object contextNode) {
		// A Vector argument is used as the whole set of context nodes.
		if (contextNode instanceof Vector) {
			return evaluate((Vector) contextNode);
		}

		Vector tmp = new XPathResult(1);
		// A null node leaves the context empty, so only context-free raw functions produce a
		// value.
		if (contextNode != null) {
			tmp.addElement(contextNode);
		}

		return evaluate(tmp);
	}

	/**
	 * Gets the Document related to the specified context node.
	 *
	 * @param       ctx        The context node.
	 * @return      the Document that owns the node.
	 */
	private Document getDocument(Object ctx) {
		if (ctx instanceof Document) {
			return (Document) ctx;
		}

		Element el = null;
		if (ctx instanceof Attribute) {
			el = ((Attribute) ctx).getParent();
		} else if (ctx instanceof Text) {
			el = ((Text) ctx).getParent();
		} else if (ctx instanceof Element) {
			el = (Element) ctx;
		} else {
			throw new IllegalArgumentException("The argument is not a recognized type: " + ctx.getClass().getName());
		}

		// A node without an owner document is wrapped in a new XmlDocument built on its topmost
		// ancestor, so each call creates a fresh one.
		Document document = el.getOwnerDocument();
		if (document == null) {
			Element parent = null;
			while ((parent = el.getParent()) != null) {
				el = parent;
			}

			document = new XmlDocument(el);
		}

		return document;
	}

	private Vector handleRawFunction(Vector contextNodes) {
		Vector evalResults = new XPathResult();
		int contextNodesSize;
		if (contextNodes == null || contextNodes.size() == 0) {
			// Without context nodes, evaluate only if no context is required.
			if (!_function.requiresContext()) {
				evalResults.addElement(_function.evaluate(null, 0, 0));
			}
		} else {
			// Positions are 1-based and the size is the number of context nodes. Without context
			// the function gets 0 for both.
			int position = 1;
			Object completedEvalResult;
			contextNodesSize = contextNodes.size();
			for (Enumeration nodeEnum = contextNodes.elements(); nodeEnum.hasMoreElements();) {
				completedEvalResult = nodeEnum.nextElement();
				Object result = _function.evaluate(completedEvalResult, position, contextNodesSize);
				// Null results are dropped and Vector results are flattened into one list.
				if (result != null) {
					if (result instanceof Vector) {
						for (Enumeration en = ((Vector) result).elements(); en.hasMoreElements();) {
							evalResults.addElement(en.nextElement());
						}
					} else {
						evalResults.addElement(result);
					}
				}
				position++;
			}
		}
		return evalResults;
	}

	/**
	 * Every branch is evaluated against the same context nodes. Duplicates are removed by
	 * equals/hashCode, keeping the first occurrence in branch order; the table value is only a
	 * marker.
	 */
	private Vector handleUnionExpression(final Vector contextNodes) {
		// Evaluate the expression.
		Hashtable hashSet = new Hashtable();
		Vector evalResults = new XPathResult();
		for (Enumeration steps = _steps.elements(); steps.hasMoreElements();) {
			XPathImpl step = (XPathImpl) steps.nextElement();
			Vector tempContext = step.evaluate(contextNodes);
			for (Enumeration newContextEnum = tempContext.elements(); newContextEnum.hasMoreElements();) {
				// Apply the duplicate node detection.
				Object node = newContextEnum.nextElement();
				if (!hashSet.containsKey(node)) {
					// This node currently does not exist in the collection of XML Nodes generated by this XPath.
					// Add the node to the hashset.
					hashSet.put(node, this);
					evalResults.addElement(node);
				}
			}
		}

		return evalResults;
	}

	private void parse() {
		parseXPathUnion();
		if (isUnionExpression()) {
			return;
		}

		// Check to see if the token refers to a number or a literal.
		char firstChar = _expression.charAt(0);
		// Literals, numbers, parenthesised and function expressions are parsed as a predicate by
		// wrapping them in brackets, e.g. "count(a)" becomes "[count(a)]".
		if (firstChar == '(' || firstChar == '\'' ||
				Character.isDigit(firstChar) || Predicate.isFunction(_expression)) {
			_function = new Predicate(PREDICATE_START + _expression + PREDICATE_END);
		} else {
			buildSteps();
		}
	}

	/**
	 * This method is used to identify XPaths that are union expressions, i.e. contain the | operator.
	 *
	 * @return      boolean      true if the XPath was parsed as a union operation.
	 */
	private boolean isUnionExpression() {
		return _isUnion;
	}

	private boolean isRawFunction() {
		return !(_function == null);
	}

	private void parseXPathUnion() {
		// Tokenise the XPath by the union operator (|).
		XPathTokenizer exprs = new XPathTokenizer(_expression, UNION);
		// A single token is not a union, and the same instance goes on to parse steps itself.
		if (exprs.countTokens() > 1) {
			for (; exprs.hasMoreTokens();) {
				String token = exprs.nextToken();
				token = token.trim();
				XPathImpl xPath = new XPathImpl(token);
				_isUnion = true;
				_steps.addElement(xPath);
			}
		}
	}

	private void buildSteps() {
		// Delimiters are returned as tokens, which is how "/" and "//" are recognised below.
		XPathTokenizer st = new XPathTokenizer(_expression, SLASH, true);
		while (st.hasMoreTokens()) {
			String nextStep = getNextStep(st);
			if (nextStep != null) {
				Step xPathStep = new Step(nextStep);
				_steps.addElement(xPathStep);
			}
		}
	}

	private String getNextStep(XPathTokenizer st) {
		String token = st.nextToken();

		// Now convert vanilla constructs into more specific steps.
		if (SLASH_STRING.equals(token) && st.hasMoreTokens()) {
			String peek = st.peek();
			if (SLASH_STRING.equals(peek)) {
				// We have found a double slash.  We need to check there is no predicate following the '//'.
				String nextStep = null;
				// "//[p]" becomes the single step "descendant-or-self::node()[p]", consuming both
				// the second "/" and the predicate token.
				if (st.canPeek(1) && st.peek(1).startsWith(String.valueOf(PREDICATE_START))) {
					// There was a predicate after the '//'.
					// Remove the '/' from the stream and re-arrange the tokens.
					st.nextToken();
					nextStep = "descendant-or-self::node()" + st.nextToken();
				} else {
					nextStep = "descendant-or-self::node()";
				}
				return nextStep;
			}
		} else if (".".equals(token)) {
			return "self::node()";
		} else if ("..".equals(token)) {
			return "parent::node()";
		}

		// Ignore generic '/'
		if (SLASH_STRING.equals(token)) {
			// A trailing "/" produces no step; buildSteps skips the null.
			if (!st.hasMoreTokens()) {
				return null;
			}
			token = st.nextToken();
		}

		// Now for the tricks to catch the "." and ".." steps.
		if (".".equals(token)) {
			return "self::node()";
		} else if ("..".equals(token)) {
			return "parent::node()";
		}

		// The part of the token that precedes any predicate.
		String partPrecedingPredicate = token;
		int indexOfPredicateStart = token.indexOf(PREDICATE_START);
		if (indexOfPredicateStart >= 0) {
			partPrecedingPredicate = token.substring(0, indexOfPredicateStart);
		}

		int indexOfDelim = getIndexOfAxisDelmiter(partPrecedingPredicate);
		// A "::" at index 0 is not treated as an axis and falls through to the child or attribute
		// handling.
		if (indexOfDelim > 0) {
			int delimLen = "::".length();
			int endOfDelim = indexOfDelim + delimLen;
			// "child::" with nothing after it throws. So does an unlisted axis such as "foo::bar".
			if (endOfDelim < partPrecedingPredicate.length()) {
				// There is a string following the token.
				if (fullyQualifiedAxisKeySet.containsKey(partPrecedingPredicate.substring(0, endOfDelim))) {
					// It is a fully qualified Axis step.
					return token;
				} else {
					throw new XPathException("An unknown or unsupported axis was specified: [" +
							"token='" + token + "', " +
							"partPrecedingPredicate='" + partPrecedingPredicate + "'" +
							"]");
				}
			} else {
				// There is no identifiable string following the delimiter.
				throw new XPathException("An unknown or unsupported axis was specified: [" +
						"token='" + token + "', " +
						"partPrecedingPredicate='" + partPrecedingPredicate + "'" +
						"]");
			}
		} else if (token.startsWith("@")) {
			// "@id" becomes "attribute::id".
			return "attribute::" + token.substring(1);
		} else {
			return "child::" + token;
		}
	}

	// Returns the index of the '::' substring if it is not within a single-quoted String, else -1.
	private int getIndexOfAxisDelmiter(String stringToTest) {
		char[] allChars = stringToTest.toCharArray();

		boolean isInLiteralString = false;
		char previousChar = 'z';  // Start off with a character that isn't ':'
		for (int i = 0; i < allChars.length; i++) {
			if (!isInLiteralString && previousChar == ':' && allChars[i] == ':') {
				return i - 1;
			}
			if (allChars[i] == '\'') {
				isInLiteralString = !isInLiteralString;
			}
			previousChar = allChars[i];
		}

		return -1;
	}
}
