/*
 * Parses and runs semicolon-separated call strings such as scope:bean.method(arg, ...), invoking
 * each method by reflection on a bean found through the client session. The evaluate methods form
 * a recursive-descent parser: each takes the index of the next character to read and returns an
 * IndexedValue holding the last index consumed, or -1 when its rule does not match there.
 * evaluateFunctionList drives evaluateFunction, whose arguments are quoted strings, nested calls
 * or literals. Each call fires as soon as its closing parenthesis is read, so nested calls run
 * before the outer one, and earlier calls have already run even if later text fails to parse.
 */
package com.obnonor.client.mco;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.Container;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.util.EscapeSyntaxParser;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AttributeNames;
import unnamed.IndexedValue;
import unnamed.LaunchConfigKeys;

public class McoArgumentParser  {
    private static EscapeSyntaxParser s_deprecatedStringArgumentParser = new EscapeSyntaxParser(new char[]{'"'}, new char[]{'"'}, false);   //Compatibility mode without character escapes, i.e. String literals are terminated by the first double quote.
    private static EscapeSyntaxParser s_stringArgumentParser = new EscapeSyntaxParser(new char[]{'\\', '"'}, new char[]{'\\', '"'});    //String literals may contain double quotes, if they are escaped with a backslash.
    private static EscapeSyntaxParser s_stringApostropheArgumentParser = new EscapeSyntaxParser(new char[]{'\\', '\''}, new char[]{'\\', '\''});    //String literals may contain single quotes, if they are escaped with a backslash.
    
    /**
     * Parser for double-quoted strings, chosen once in the constructor; single-quoted strings
     * always use the apostrophe parser with backslash escapes.
     */
    private EscapeSyntaxParser _mcoStringParser = null;

    private ClientSessionImpl _clientSession;

    /**
     * Maps a function predicate, as written before '(', to the target string that evaluateFunction
     * uses instead.
     */
    private Hashtable _functionShortcuts = new Hashtable();

    /**
    *   Construct an arg parser and register it in the system container.
    */
    public McoArgumentParser(ClientSessionImpl clientSession){
        _clientSession = clientSession;
        // Registering under this name makes the parser reachable as an unscoped bean, which is the
        // same lookup findObject uses for calls that have no scope prefix.
        _clientSession.getSystemContainer().put("McoArgumentParser",this);

        Object mcoCompatibility = clientSession.getParameter(LaunchConfigKeys.ensurePre42McoStringArgumentCompatibility);
        // Only a parameter equal to AttributeNames.trueValue selects the compatibility parser; a
        // missing or different value keeps backslash escapes in double-quoted strings.
        if (AttributeNames.trueValue.equals(mcoCompatibility))
            _mcoStringParser = s_deprecatedStringArgumentParser;
        else
            _mcoStringParser = s_stringArgumentParser;
    }

    public void addFunctionShortcut(String shortcut, String target){
        // Hashtable rejects null keys and values, and a later registration of the same shortcut
        // replaces the earlier one; the target may carry its own scope prefix, since it is split
        // like any predicate.
        _functionShortcuts.put(shortcut,target);
    }

    //PRIVATE METHODS

    private String truncateErrorString(String fullString, int start){
        String mcoActualValue;
        // Keeps error messages short: with start 5 in a 30-character string the result is
        // characters 5 to 19 followed by "...", while a tail of 15 characters or fewer is returned
        // whole.
        if (fullString.length() > start + 15){
            mcoActualValue = fullString.substring(start, start+15) + "...";
        }else{
            mcoActualValue = fullString.substring(start);
        }
        return mcoActualValue;
    }

    /**
     * Finds the bean, matches a public method to the argument types and invokes it, returning the
     * method's result, or Void.TYPE for a void method so callers can tell a call with no value
     * from a null result.
     */
    private Object fireObjectEvent(String scope, String beanTag, String functionName, Object[] args) throws McoException{
        final Object bean = findObject(scope, beanTag);
        if (bean == null)
            throw new McoException("beanNotFound", new String[]{beanTag});
        // Null arguments are rejected before createMcoClassArray, which calls getClass on each
        // argument it does not map to a fixed class.
        for (int i=0; i < args.length; i++){
            if (args[i] == null)
                throw new McoException("invocationError", new String[]{functionName, beanTag});
        }
        // Integers, doubles and booleans are looked up as int, double and boolean parameters, so
        // f(5) finds f(int) but neither f(Integer) nor f(double), because isAssignableFrom does no
        // boxing or widening.
        Class[] methodArgs = createMcoClassArray(args);
        Method method = null;
        Method objectArrayMethod = null;         //Only store a function taking a single array arg of type object, used for functions which take varargs.

        try {
            // getMethod needs the exact parameter classes, so an argument whose class is a
            // subclass of the declared type fails here and falls through to the scan below.
            method = bean.getClass().getMethod(functionName, methodArgs);
        }  catch (NoSuchMethodException e){
            //Our normal method for invoking a method failed.  It may be that one of the args is a class we want to treat as a superclass of it.
            //Look through the methods and find one which can handle our arguments.
            Method[] genericMethods = bean.getClass().getMethods();
            genericMethodLoop:
            for (int i=0; i < genericMethods.length; i++){
                if (genericMethods[i].getName().equals(functionName)){                      //If the function name is the same, then assume it might be a possible match.
                    if (genericMethods[i].getParameterTypes().length == 1){                 //Remember a method which takes an array of objects, in case this is a varargs method.
                        // Only a one-parameter method whose type accepts Object[] is kept as the
                        // varargs candidate; if several exist, the last one seen before the scan
                        // ends is kept.
                        if (genericMethods[i].getParameterTypes()[0].isAssignableFrom(objectArrayClass==null?(objectArrayClass=classForName("[Ljava.lang.Object;")):objectArrayClass)){
                            objectArrayMethod = genericMethods[i];
                        }
                    }
                    if (genericMethods[i].getParameterTypes().length != methodArgs.length)  //If the number of parameters are different, then keep looking.
                        continue genericMethodLoop;
                    //Check if each of the arguments is assignable to the parameters.  If so, we have a match.
                    Class[] methodParams = genericMethods[i].getParameterTypes();
                    for (int j=0; j < methodParams.length; j++){
                        if (!methodParams[j].isAssignableFrom(methodArgs[j])){      //we have an incompatible param/arg pair, there can be no match
                            continue genericMethodLoop;
                        }
                    }
                    // The first method, in getMethods order, whose every parameter accepts the
                    // matching argument class is used; the JDK gives that order no guarantee, so
                    // two overloads that both match may resolve either way.
                    method = genericMethods[i];                                     //method matches all params
                    break genericMethodLoop;
                }
            }
            if (method == null && objectArrayMethod != null){                       //No exact match found, but a function taking a single object array was found, so we have a varargs method.
                method = objectArrayMethod;
                //need to wrap the args - [functionCall("a",5) = [functionCall(new Object[]{"a",new Integer(5)})]
                Class[] varArgsArray = new Class[]{objectArrayClass==null?(objectArrayClass = classForName("[Ljava.lang.Object;")):objectArrayClass};
                // The original arguments become the single element of a new array, so invoke
                // passes them as one Object[] parameter.
                Object[] modifiedArgs = new Object[]{args};
                args = modifiedArgs;
            }
            if (method == null){
                // The NoSuchMethodException from getMethod is kept as the cause when neither the
                // scan nor the varargs fallback found a method.
                throw new McoException("invocationError", new String[]{functionName, beanTag}, e);
            }
        }

        try {
            Class retType = method.getReturnType();
            Object ackRetObject = method.invoke(bean, args);
            // Void.TYPE is the marker evaluateArgument checks to refuse a void call used as an
            // argument.
            if (retType == Void.TYPE)
                ackRetObject = retType;
            return ackRetObject;
        } catch (IllegalAccessException e){
            throw new McoException("invocationError", new String[]{functionName, beanTag}, e);
        } catch (java.lang.reflect.InvocationTargetException e){
            // Exceptions thrown inside the invoked method arrive wrapped in
            // InvocationTargetException and are rethrown as invocationError with that wrapper as
            // the cause.
            throw new McoException("invocationError", new String[]{functionName, beanTag}, e);
        }
    }

    /**
     * Converts an unquoted argument token into a value, trying in order: a scoped bean or bean
     * field, true or false, the current event, an Integer, a Double, a UI element or one of its
     * attributes, and finally a public field of an unscoped bean.
     */
    private Object literalToMcoArgument(String literal, Element callingElement) throws McoException{
        literal = literal.trim();
        int colonIndex = literal.indexOf(":");
        if (colonIndex != -1){                             //String contains a protocol specifier of the form x: or x://
            int offset = 1;
            if (literal.indexOf("://") == colonIndex)
                offset = 3;

            String scopeName = literal.substring(0,colonIndex);
            String beanTag = literal.substring(colonIndex + offset);
            int dotIndex = beanTag.indexOf(".");
            if (dotIndex != -1){            //Contains a dot, so must be either a constant reference or invalid.
                // A dot in first or last place leaves an empty bean or field name, as in
                // "mco:pad.".
                if (dotIndex == 0 || dotIndex == beanTag.length() - 1)
                    throw new McoException("malformedBeanMethodSpecifier", new String[]{literal, beanTag});
                // Only the first dot splits, so in "mco:a.b.c" the bean is "a" and the field name
                // is "b.c", which getField cannot find.
                String methodOrFieldName = beanTag.substring(dotIndex + 1);
                beanTag = beanTag.substring(0, dotIndex);
                try {
                    return evaluateConstant(scopeName, beanTag, methodOrFieldName);
                } catch (Exception e){
                    // Exceptions from the field lookup are reported as badParameter with no cause
                    // attached.
                    throw new McoException("badParameter", new String[]{literal});
                }
            }else{
                Object literalSrcBean = findObject(scopeName, beanTag);
                if (literalSrcBean == null)
                    throw new McoException("beanNotFound", new String[]{beanTag});
                return literalSrcBean;
            }
        }else if (literal.equals("true")) {
            return new Boolean(true);
        }
        else if (literal.equals("false")) {
            return new Boolean(false);
        }
        else if (literal.equals("event")){
            // The event is read from the event handler at parse time, so it is whichever event is
            // current while the call string is evaluated.
            ClientEvent event = _clientSession.getEventHandler().getClientEvent();
            return event;
        }else{
            // Integer is tried before Double, so "5" becomes an Integer and matches int parameters
            // while "5.0" or "1e3" becomes a Double; a failed parse just moves on to the next
            // rule.
            try { return new Integer(literal); } catch (Exception e) {}
            try { return new Double(literal); } catch (Exception e1) {}
            try {
                String baseName = literal;
                String qualifierName = null;
                // A dot at position 0 does not split, so ".x" is looked up whole; "name.attr"
                // splits at the first dot into element name and attribute name.
                if (literal.indexOf(".") >0){
                    baseName = literal.substring(0, literal.indexOf("."));
                    qualifierName = literal.substring(literal.indexOf(".") + 1);
                }
                // Element ids in the "ui" document take precedence over names known to the
                // session, and "this" means the calling element only when nothing is found under
                // that id or name.
                Document uiDoc = _clientSession.getDocumentRegistry().findDocument("ui");
                Element uiElement = uiDoc.getElementById(baseName);
                if (uiElement == null){
                    uiElement = _clientSession.getElementByName(baseName);
                }
                if (uiElement == null && baseName.equals("this")){
                    uiElement = callingElement;
                }
                if (uiElement != null){
                    if (qualifierName == null){
                        return uiElement;
                    }
                    String value = uiElement.getAttribute(qualifierName);
                    // A missing attribute yields an empty string rather than null, which
                    // fireObjectEvent would reject as an argument.
                    if (value == null)
                        value = "";
                    return value;
                }
                //Not a UI element, so try a constant of a bean in the system container.
                Object result = evaluateConstant(null, baseName, qualifierName);
                return result;
            } catch (Exception e2){
                throw new McoException("badParameter", new String[]{literal});
            }
        }
    }

    /**
     * Reads a public field, inherited or static ones included, from the bean's runtime class; an
     * unknown bean gives beanNotFound and a missing or unreadable field gives invocationError.
     */
    protected Object evaluateConstant(String scope, String beanTag, String constantName) throws McoException {
        Object constantBean = findObject(scope, beanTag);
        if (constantBean == null)
            throw new McoException("beanNotFound", new String[]{beanTag});

        Object constant = null;
        final Field constantField;
        try {
            constantField = constantBean.getClass().getField(constantName);
        } catch (NoSuchFieldException e) {
            throw new McoException("invocationError", new String[]{constantName, beanTag}, e);
        }
        try {
            constant = constantField.get(constantBean);
        } catch (IllegalAccessException e) {
            throw new McoException("invocationError", new String[]{constantName, beanTag}, e);
        } catch (IllegalArgumentException e) {
            throw new McoException("invocationError", new String[]{constantName, beanTag}, e);
        }
        return constant;
    }

    /*
   * Format grammar:
   * FunctionList = [ Whitespace ] Function [ Whitespace ] [ ';' FunctionList ]
   * Function = [ Whitespace ] FunctionPredicate FunctionCall
   * FunctionPredicate = Literal
   * FunctionCall = '(' ArgumentList ')'
   * ArgumentList = [ Whitespace ] Argument [ Whitespace ] [ ',' ArgumentList ]
   * Argument = Whitespace String | Function | Literal Whitespace
   * String = '"' StringLiteral '"' | '\'' StringLiteral '\''
   * Literal = StringLiteral Whitespace
   * StringLiteral = [^\s^\,\(\)]*
   * and Whitespace = \s*
   */

    public IndexedValue evaluateFunctionList(String mcoString, int currentIndex, Element callingElement) throws McoException {
        // Parses and runs calls separated by ';', returning an Object[] of their results in order
        // together with the last index consumed; a trailing ';' followed only by whitespace is
        // accepted.
        Vector resultVector = new Vector();

        // The current event is read once, and after each call its stop flag is checked, so a call
        // can prevent the remaining calls from running; their text is then left unparsed.
        ClientEvent clientEvent = _clientSession.getEventHandler().getClientEvent();

        IndexedValue returnValue = evaluateWhitespace(mcoString, currentIndex, callingElement);
        // returnValue.index + 1 is the first non-whitespace character, since evaluateWhitespace
        // returns the last whitespace index or currentIndex - 1.
        IndexedValue currentFunction = evaluateFunction(mcoString, returnValue.index + 1, callingElement);
        if (currentFunction.index == -1)
            throw new McoException("mcoNotAFunctionList", new String[]{mcoString});
        returnValue.index = currentFunction.index;
        resultVector.addElement(currentFunction.value);
        while (currentFunction.index+1 < mcoString.length() && (clientEvent == null || !clientEvent.shouldStopPropagation())){
            // Each function has already consumed its trailing whitespace, so the next character
            // must be ';'; anything else, as in "a.b() c.d()", is an error.
            if (mcoString.charAt(currentFunction.index+1) == ';'){
                currentFunction = evaluateFunction(mcoString, currentFunction.index + 2, callingElement);
                if (currentFunction.index == -1){
                    // When no function follows the ';', the rest must be whitespace: for "a.b();"
                    // the scan starts at the string length and returns length - 1, so the loop
                    // ends normally.
                    IndexedValue whitespace = evaluateWhitespace(mcoString, returnValue.index + 2, callingElement);       //Make sure we are at the end, else we had invalid characters before the end.
                    if (whitespace.index == mcoString.length()-1){
                        break;
                    }
                    throw new McoException("mcoNotAFunctionList", new String[]{mcoString});                                   //Not func ';' whitespace. (Will fail)
                }
                returnValue.index = currentFunction.index;
                resultVector.addElement(currentFunction.value);
            }else{
                throw new McoException("mcoNotAFunctionList", new String[]{mcoString});
            }
        }
        Object[] ackRetObjects = new Object[resultVector.size()];
        for (int i=0;i<ackRetObjects.length;i++){
            ackRetObjects[i] = resultVector.elementAt(i);
        }
        returnValue.value = ackRetObjects;
        return returnValue;
    }

    /**
     * Parses predicate(args), running any nested argument calls first, then resolves the predicate
     * through the shortcuts and invokes it; index -1 means no predicate was found or no '('
     * follows it.
     */
    public IndexedValue evaluateFunction(String mcoString, int currentIndex, Element callingElement) throws McoException {
        IndexedValue returnValue = evaluateWhitespace(mcoString, currentIndex, callingElement);
        IndexedValue literal = evaluateFunctionPredicate(mcoString, returnValue.index + 1, callingElement);
        // No predicate here, for example at the end of the string or directly at '(', is reported
        // as -1 so callers can try other rules.
        if (literal.index == -1)
            return literal;
        IndexedValue functionCall = evaluateFunctionCall(mcoString, literal.index + 1, callingElement);
        if (functionCall.index == -1)
            return functionCall;
        returnValue.index = functionCall.index;

        String targetString = (String)literal.value;
        // The shortcut replaces the whole predicate before the scope is split, so a target like
        // "mco:pad.clear" can supply its own scope.
        String shortcut = (String)_functionShortcuts.get(targetString);
        if (shortcut!=null)
            targetString = shortcut;

        int colonIndex = targetString.indexOf(":");
        int offset = 1;
        if (colonIndex != -1){
            if (targetString.indexOf("://") == colonIndex)
                offset = 3;
        }

        String scopeName = null;
        if (colonIndex != -1){
            scopeName = targetString.substring(0,colonIndex);
            targetString = targetString.substring(colonIndex + offset);
        }
        // The last dot separates bean tag from method name, so "mco:a.b.c" calls c on the bean
        // tagged "a.b"; no dot, or a dot in first or last place, is malformed.
        int lastDotIndex = targetString.lastIndexOf(".");
        if (lastDotIndex == -1 || lastDotIndex == 0 || lastDotIndex == targetString.length()-1)
            throw new McoException("malformedBeanMethodSpecifier", new String[]{mcoString, targetString});
        // The arguments were evaluated inside evaluateFunctionCall, so their side effects happen
        // before the bean is looked up and invoked.
        returnValue.value = fireObjectEvent(scopeName, targetString.substring(0,lastDotIndex), targetString.substring(lastDotIndex+1), (Object[])functionCall.value);
        // Trailing whitespace is consumed so that the caller's next character is ';', ',' or ')'.
        returnValue.index = evaluateWhitespace(mcoString, returnValue.index + 1, callingElement).index;
        return returnValue;
    }

    /**
     * Returns the index of the last whitespace character in the run starting at currentIndex, or
     * currentIndex - 1 if there is none, so index + 1 is the next character to read; for "  a"
     * from 0 the result is 1.
     */
    public IndexedValue evaluateWhitespace(String mcoString, int currentIndex, Element callingElement){
        IndexedValue returnValue = new IndexedValue(currentIndex-1, null);
        for (int i=currentIndex;i<mcoString.length();i++){
            if (Character.isWhitespace(mcoString.charAt(i))){
                returnValue.index = i;
            }else{
                break;
            }
        }
        return returnValue;
    }

    public IndexedValue evaluateFunctionPredicate(String mcoString, int currentIndex, Element callingElement){
        return evaluateLiteral(mcoString, currentIndex, callingElement);
    }

    /**
     * Parses comma-separated arguments into an Object[] and returns the last index consumed; it
     * stops at the first non-comma after an argument, leaving the ')' check to
     * evaluateFunctionCall.
     */
    public IndexedValue evaluateArgumentList(String mcoString, int currentIndex, Element callingElement) throws McoException {
        Vector args = new Vector();
        IndexedValue returnValue = evaluateWhitespace(mcoString, currentIndex, callingElement);
        IndexedValue arg = evaluateArgument(mcoString, returnValue.index + 1, callingElement);
        // No argument at all, as in "f()" or "f( )", yields an empty array with the index on the
        // last whitespace before ')'.
        if (arg.index == -1){
            returnValue.value = new Object[0];
            return returnValue;
        }
        returnValue.index = arg.index;
        args.addElement(arg.value);
        while (arg.index + 1 < mcoString.length()){
            if ((mcoString.charAt(arg.index + 1) == ',')){
                arg = evaluateArgument(mcoString, arg.index + 2, callingElement);
                // A comma with nothing valid after it, as in "f(1,)", is an error, reported from
                // the end of the last good argument.
                if (arg.index == -1) {
                    throw new McoException("mcoMissingArgument", new String[]{truncateErrorString(mcoString, returnValue.index), String.valueOf(returnValue.index), mcoString});
                }
                returnValue.index = arg.index;
                args.addElement(arg.value);
            }else{
                break;
            }
        }
        Object[] ackArgs = new Object[args.size()];
        for (int i=0;i<ackArgs.length;i++){
            ackArgs[i] = args.elementAt(i);
        }
        returnValue.value = ackArgs;
        return returnValue;
    }

    /**
     * Requires '(' at currentIndex and returns index -1 otherwise, then an argument list and a ')'
     * as the next character; the resulting index points at that ')'.
     */
    public IndexedValue evaluateFunctionCall(String mcoString, int currentIndex, Element callingElement) throws McoException {
        final IndexedValue INVALID = new IndexedValue(-1,null);
        if (currentIndex >= mcoString.length())
            return INVALID;
        if (mcoString.charAt(currentIndex) != '('){
            return INVALID;
        }
        IndexedValue returnValue = evaluateArgumentList(mcoString, currentIndex + 1, callingElement);
        if (returnValue.index == -1){
        }
        // Text ending inside the list, or any other character where ')' is expected, as in "f(1
        // 2)", is reported as mcoMissingCloseParen.
        if (returnValue.index + 1 >= mcoString.length()){
            throw new McoException("mcoMissingCloseParen", new String[]{String.valueOf(returnValue.index + 1), mcoString});
        }
        if (mcoString.charAt(returnValue.index + 1) != ')'){
            throw new McoException("mcoMissingCloseParen", new String[]{String.valueOf(returnValue.index + 1), mcoString});
        }
        returnValue.index++;
        return returnValue;
    }

    /**
     * Tries a quoted string, then a nested call, then a bare literal, all starting after leading
     * whitespace; the first that matches wins, and its trailing whitespace is consumed.
     */
    public IndexedValue evaluateArgument(String mcoString, int currentIndex, Element callingElement) throws McoException {
        int paramNumber = evaluateWhitespace(mcoString, currentIndex, callingElement).index + 1;
        IndexedValue returnValue = evaluateString(mcoString, paramNumber, callingElement);
        if (returnValue.index == -1){
            returnValue = evaluateFunction(mcoString, paramNumber, callingElement);
            if (returnValue.index != -1){
                // A void method's Void.TYPE marker cannot serve as an argument value, so f(g())
                // with g returning void is rejected.
                if (returnValue.value == Void.TYPE){
                    throw new McoException("mcoVoidPassedToMethod", new String[]{mcoString.substring(paramNumber, returnValue.index + 1), String.valueOf(paramNumber), mcoString});
                }
            }
        }
        if (returnValue.index == -1){
            // Only a literal not followed by '(' reaches this point, because one followed by '('
            // was already handled as a call; it is converted into a value here.
            returnValue = evaluateLiteral(mcoString, paramNumber, callingElement);
            if (returnValue.index != -1){
                returnValue.value = literalToMcoArgument((String)returnValue.value, callingElement);
            }
        }
        if (returnValue.index == -1){
            // Returning -1 lets evaluateArgumentList treat this as an empty list or as a missing
            // argument after a comma.
            return returnValue;
        }
        returnValue.index = evaluateWhitespace(mcoString, returnValue.index + 1, callingElement).index;
        return returnValue;
    }

    /**
     * Reads a quoted string starting at currentIndex, returning its unescaped content with the
     * index of the closing quote, or -1 when the character there is not a quote.
     */
    public IndexedValue evaluateString(String mcoString, int currentIndex, Element callingElement) throws McoException {
        IndexedValue returnValue = new IndexedValue(-1, null);
        if (currentIndex >= mcoString.length())
            return returnValue;

        char quotationChar = mcoString.charAt(currentIndex);
        EscapeSyntaxParser parser = null;

        // Single quotes always use the escaping parser; double quotes use the mode chosen in the
        // constructor.
        if (quotationChar == '\''){
            parser = s_stringApostropheArgumentParser;
        }else if (quotationChar == '\"'){
            parser = _mcoStringParser;
        }else{
            return returnValue;                         //Not a quoted string.  Return with invalid index.
        }

        StringBuffer sb = new StringBuffer();

        for (int i=currentIndex+1; i < mcoString.length() ;i++){
            char currentChar = mcoString.charAt(i);
            // The closing quote is tested before escape resolution, so with escaping enabled a
            // quote inside the string must be the second character of an escape, as in "a\"b"
            // giving a"b.
            if ((currentChar == quotationChar)){
                returnValue.value = sb.toString();
                returnValue.index = i;
                return returnValue;

            }else {
                try{
                    char resolvedCharacter = parser.getResolvedCharacter(mcoString, i);
                    // A zero result means no escape starts here and the character is kept; any
                    // other result replaces this character and the next one, which is why i
                    // advances once more.
                    if (resolvedCharacter == 0){
                        sb.append(currentChar);
                    }else{
                        sb.append(resolvedCharacter);
                        i++;
                    }
                }catch (EscapeSyntaxException e){
                    throw new McoException("badParameterString",new String[]{mcoString},e);
                }
            }
        }
        // Reaching the end of the text without the closing quote is an error.
        throw new McoException("mcoUnterminatedString", new String[]{truncateErrorString(mcoString, currentIndex), String.valueOf(currentIndex), mcoString});
    }

    /**
     * Collects characters up to whitespace, a comma or a parenthesis, returning the text and the
     * index of its last character; if the first character already stops it, the index is -1 and
     * the value an empty string.
     */
    public IndexedValue evaluateLiteral(String mcoString, int currentIndex, Element callingElement){
        IndexedValue returnValue = new IndexedValue(-1, null);
        StringBuffer sb = new StringBuffer();
        for (int i=currentIndex; i < mcoString.length() ;i++){
            char currentChar = mcoString.charAt(i);
            if (Character.isWhitespace(currentChar) || currentChar == ',' || currentChar == ')' || currentChar == '(')
                break;
            sb.append(currentChar);
            returnValue.index = i;
        }
        returnValue.value = sb.toString();
        return returnValue;
    }

    /**
     * Builds the parameter classes for the method lookup: boxed numbers and booleans map to
     * primitive types, and Element or Document instances map to those base classes so subclass
     * instances still match methods declared with the base type.
     */
    private Class[] createMcoClassArray(Object[] args){
        Class[] classArray = new Class[args.length];
        for (int i=0;i<classArray.length;i++){
            if (args[i] instanceof Integer)
                classArray[i] = Integer.TYPE;
            else if (args[i] instanceof Double)
                classArray[i] = Double.TYPE;
            else if (args[i] instanceof Boolean)
                classArray[i] = Boolean.TYPE;
            else if (args[i] instanceof Element)
                classArray[i] = elementClass==null?(elementClass = classForName("com.obnonor.xml.Element")):elementClass;
            else if (args[i] instanceof Document)
                classArray[i] = documentClass==null?(documentClass = classForName("com.obnonor.xml.Document")):documentClass;
            else
                classArray[i] = args[i].getClass();
        }
        return classArray;
    }

    /**
     * With a scope, the session resolves "scope:tag"; without one, the bean is fetched from the
     * system container. An unknown bean gives null, which callers turn into beanNotFound.
     */
    private Object findObject(String scopeName, String beanTag) throws McoException {
        Object bean = null;
        if (scopeName != null){
            String beanLocation = scopeName + ":" + beanTag;
            bean = _clientSession.findObject(beanLocation);
        }else{
            Container systemContainer = _clientSession.getSystemContainer();
            if (systemContainer == null){
                throw new McoException("containerNotFound", new String[]{scopeName});
            }
            bean = systemContainer.get(beanTag);
        }
        return bean;
    }


    /**
     * Caches filled on first use by classForName and reused after that.
     */
    static Class objectArrayClass, elementClass, documentClass;


    /**
     * Turns a missing class into a NoClassDefFoundError carrying the lookup message, so callers
     * need no checked exception.
     */
    static Class classForName(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
