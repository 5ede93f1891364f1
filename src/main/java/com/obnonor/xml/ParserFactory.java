package com.obnonor.xml;

import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

/**
 * The <code>ParserFactory</code> is used to instantiate a <code>Parser</code>
 * class. The class named by the "PARSER_IMPL_CLASS" constant is loaded and
 * always instantiated by using its no-arg constructor. Therefore it must
 * declare one.
 *
 * @see com.obnonor.xml.Parser
 */
public class ParserFactory {
   /**
    * The name of the class implementing {@link Parser} that should be loaded
    * to get a parser instance.
    */
   private static final String PARSER_IMPL_CLASS =
      "com.obnonor.xml.ParserImpl";

   /**
    * The Class instance that was loaded for the implementation of Parser
    * the first time we called getParser().
    */
   private static Class s_parserClass = null;

   /**
    * Instantiates the implementation of Parser requested and returns it. If
    * the class could not be instantiated or loaded, null is returned.
    *
    * @return a new instance of the parser requested, or null if an error
    *         occured.
    */
   public synchronized static Parser getParser() {
      // The Class is cached after the first successful lookup. A failed lookup leaves it null, so
      // the next call tries again.
      if (s_parserClass == null) {
         s_parserClass = Utils.getClass(PARSER_IMPL_CLASS);
      }

      if (s_parserClass == null) {
         return null;
      }

      try {
         // Every call returns a new parser instance; only the Class object is shared.
         return (Parser)s_parserClass.newInstance();
      }
      catch (IllegalAccessException e) {
         LogFactory.getLog("ParserFactory").exception(e);
      }
      catch (InstantiationException e) {
         LogFactory.getLog("ParserFactory").exception(e);
      }
      
      // Callers must check for null, which is returned whenever loading or instantiation fails.
      return null;
   }
}
