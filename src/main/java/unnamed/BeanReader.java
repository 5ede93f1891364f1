/*
 * Populates a JavaBean from an XML element whose children must all be property elements, each
 * naming a property and holding exactly one value. readProperties walks those children and hands
 * each one to readProperty, which decodes its single child through readValue and passes the result
 * to BeanUtils.setValue. readValue dispatches on the tag: scalar tags convert their text to a
 * boxed or big-number type, hashtable and vector recurse into readValue for their members, and ref
 * looks an object up in the session of the McoContainer given at construction. Malformed structure
 * raises InvalidXmlException, while a failed property assignment is only printed.
 */
package unnamed;

import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.util.BeanUtils;
import com.obnonor.util.LogFactory;
import com.obnonor.util.TypeConversionException;
import com.obnonor.xml.Element;

import java.util.Hashtable;
import java.util.Vector;

public class BeanReader {
  
  /**
   * May be null, in which case readRef returns null for every well-formed reference instead of
   * querying a session.
   */
  private McoContainer container;
  
  public BeanReader (McoContainer container) {
    this.container = container;
  }
 
  /**
   * Any text child, or an element other than property, stops the whole read with an exception, but
   * properties handled before that point have already been set on the bean.
   */
  public void readProperties (Object bean, Element element) throws InvalidXmlException {
    Vector vector = element.getChildren();
    for (int i = 0; i < vector.size(); i++) {
      Object child = element.getChildAt(i);
      if (child instanceof String) throw new InvalidXmlException("expectedElementChild", new String[] {(String)child, InvalidXmlException.toString(element)});
      Element childElement = (Element)child;
      if (!"property".equals(childElement.getLocalName())) throw new InvalidXmlException("badTag", new String[] {"property", childElement.getLocalName(), InvalidXmlException.toString(childElement), InvalidXmlException.toString(element)});
      readProperty (bean, childElement);
    }
  }
  
  private void readProperty (Object bean, Element element) throws InvalidXmlException {
    String name = element.getAttribute("name");
    if (name == null) throw new InvalidXmlException("invalidXmlMissingAttribute", new String[] {"name", InvalidXmlException.toString(element), InvalidXmlException.toString(element.getParent())});
    if (element.getChildCount() != 1) throw new InvalidXmlException("wrongChildNumber", new String[] {"1", String.valueOf(element.getChildCount()), InvalidXmlException.toString(element), InvalidXmlException.toString(element.getParent())});
    // The value is decoded before the bean is touched, so a malformed value leaves this property
    // unset and its exception propagates out of readProperties.
    Object value = readValue (element.getChildAt(0));
    try {
      com.obnonor.util.BeanUtils.setValue(bean, name, value);
    } catch (Exception e) {
      // Any exception from setValue, such as an unknown property name, is printed and swallowed,
      // so the loop in readProperties goes on with the next property.
      e.printStackTrace();
    }
  } 

  /**
   * A bare text child is returned as the String itself, so a property holding plain text 5
   * receives the string 5, while the same text wrapped in an integer element yields an Integer.
   */
  private Object readValue (Object child) throws InvalidXmlException {
    if (child instanceof String) return child;
    Element element = (Element)child;
    String tag = element.getLocalName();
    
    // Each Class constant is loaded on the first use of its tag and cached in the shared static
    // fields for all later reads.
    if (tag.equals("string")) return convertText (element, stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass);
 
    else if (tag.equals("integer")) return convertText (element, integerClass == null ? integerClass = loadClass("java.lang.Integer") : integerClass);
      
    else if (tag.equals("float")) return convertText (element, floatClass == null ? floatClass = loadClass("java.lang.Float") : floatClass);
 
    else if (tag.equals("double")) return convertText (element, doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass);
 
    else if (tag.equals("boolean")) return convertText (element, booleanClass == null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass);
      
    else if (tag.equals("long")) return convertText (element, longClass == null ? longClass = loadClass("java.lang.Long") : longClass);
    
    else if (tag.equals("char")) return convertText (element, charClass == null ? charClass = loadClass("java.lang.Character") : charClass);
      
    else if (tag.equals("byte")) return convertText (element, byteClass == null ? byteClass = loadClass("java.lang.Byte") : byteClass);
      
    else if (tag.equals("bigDecimal")) return convertText (element, bigDecimalClass == null ? bigDecimalClass = loadClass("java.math.BigDecimal") : bigDecimalClass);
      
    else if (tag.equals("bigInteger")) return convertText (element, bigIntegerClass == null ? bigIntegerClass = loadClass("java.math.BigInteger") : bigIntegerClass);
    
    else if (tag.equals("hashtable")) return readHashtable (element);
      
    else if (tag.equals("vector")) return readVector (element);
      
    else if (tag.equals("ref")) return readRef (element);
    
    else {
      // The accepted tags listed by getExpectedTags appear only in this message, so that list has
      // to be kept in step with the branches above by hand.
      throw new InvalidXmlException("expectedTagOneOf", new String[] {getExpectedTags(), tag, InvalidXmlException.toString(element), InvalidXmlException.toString(element.getParent())});
    }
  }
  
  private String getExpectedTags () {
    return "string, integer, float, double, boolean, long, char, byte, bigDecimal, bigInteger, hashtable, vector, ref";
  }
  
  /**
   * Only the first text child is converted, and an element with no text child, such as an empty
   * integer element, is rejected below.
   */
  private Object convertText (Element element, Class toClass) throws InvalidXmlException {
    String string = element.getFirstTextChild();
    if (string != null) {
      try {
        return BeanUtils.convert (string, toClass);
      } catch (TypeConversionException e) {
        // On conversion failure the raw text is returned, so an integer element holding abc yields
        // the String abc rather than an error, and the bean receives whatever type resulted.
        if (LogFactory.getLog("BeanReader").isDebug()) LogFactory.getLog("BeanReader").exception(e);
        return string;
      }
    }
      
    throw new InvalidXmlException("expectedTextChild", new String[] {element.getLocalName(), InvalidXmlException.toString(element), InvalidXmlException.toString(element.getParent())});
  }
  
  /**
   * Members keep document order and may use any value tag, including nested vectors, hashtables
   * and refs.
   */
  private Vector readVector (Element element) throws InvalidXmlException {
    Vector vector = new Vector(element.getChildCount());
    Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++) {
      // Text children are not allowed inside a vector
      Object child = children.elementAt (i);
      if (!(child instanceof Element)) {
        throw new InvalidXmlException("expectedElementChild", new String[] {(String)child, InvalidXmlException.toString(element)});
      }
      vector.addElement (readValue(child));
    }
    return vector;
  }
 
  /**
   * Keys are always the String value of the key attribute, and a repeated key replaces the earlier
   * value because put overwrites it.
   */
  private Hashtable readHashtable (Element element) throws InvalidXmlException {
    Hashtable table = new Hashtable();
    Vector children = element.getChildren();
    for (int i = 0; i < children.size(); i++) {
      Object child = children.elementAt (i);
      if (child instanceof String) {
        throw new InvalidXmlException("expectedElementChild", new String[] {(String)child, InvalidXmlException.toString(element)});
      }
      Element childElement = (Element)child;
      String tag = childElement.getLocalName();
      if (!"entry".equals(tag)) throw new InvalidXmlException("badTag", new String[] {"entry", tag, InvalidXmlException.toString(childElement), InvalidXmlException.toString(childElement.getParent())});
      // Read key
      String key = childElement.getAttribute("key");
      if (key == null) throw new InvalidXmlException("invalidXmlMissingAttribute", new String[] {"key", InvalidXmlException.toString(childElement), InvalidXmlException.toString(childElement.getParent())});
      // Read child 
      if (childElement.getChildCount() != 1) throw new InvalidXmlException("wrongChildNumber", new String[] {"1", String.valueOf(childElement.getChildCount()), InvalidXmlException.toString(childElement), InvalidXmlException.toString(childElement.getParent())});
      Object value = readValue (childElement.getChildAt(0));
      table.put (key, value);
    }
    return table;
  }
 
  private Object readRef (Element element) throws InvalidXmlException {
    // The bean attribute must be a # followed by at least one character: bean="#42" is looked up
    // as mco:42, while # alone or 42 is rejected.
    String ref = element.getAttribute("bean");
    if (ref == null) throw new InvalidXmlException("invalidXmlMissingAttribute", new String[] {"bean", InvalidXmlException.toString(element), InvalidXmlException.toString(element.getParent())});
    if (!ref.startsWith("#") || ref.length() == 1) throw new InvalidXmlException("badAttribute", new String[] {"bean", ref, InvalidXmlException.toString(element), InvalidXmlException.toString(element.getParent())});
    // Validation runs before this check, so a malformed reference fails even when there is no
    // container.
    if (container == null) return null;
    String mobId = "mco:" + ref.substring(1);
    return container.getSession().findObject(mobId);
  }
 
  /**
   * Shared by all instances and filled lazily by readValue through loadClass.
   */
  static Class stringClass, integerClass, floatClass, doubleClass, booleanClass, longClass, charClass, byteClass, bigDecimalClass, bigIntegerClass;
  
  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lazy
   * initializers in readValue need no try block.
   */
  static Class loadClass (String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
