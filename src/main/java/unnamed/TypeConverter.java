/*
 * Implements TypeConversionService by handing every conversion to TypeUtils. Number and date
 * targets are passed as Class objects looked up by name on first use and cached in static fields.
 */
package unnamed;

import com.obnonor.client.typeconversionservice.TypeConversionService;
import com.obnonor.util.TypeConversionException;
import com.obnonor.util.TypeUtils;

import java.text.DateFormat;
import java.util.Date;

public class TypeConverter implements TypeConversionService {
   static Class numberClass;
   static Class dateClass;

   public String convertToString(Object value) throws TypeConversionException {
      return TypeUtils.convertToString(value);
   }

   public Number convertToNumber(Object value) throws TypeConversionException {
      return (Number)TypeUtils.convert(value, numberClass == null?(numberClass = loadClass("java.lang.Number")):numberClass);
   }

   public Boolean convertToBoolean(Object value) throws TypeConversionException {
      return TypeUtils.convertToBoolean(value);
   }

   public Date convertToDate(Object value) throws TypeConversionException {
      return (Date)TypeUtils.convert(value, dateClass == null?(dateClass = loadClass("java.util.Date")):dateClass);
   }

   public Date convertToDate(Object value, DateFormat format) throws TypeConversionException {
      return TypeUtils.convertToDate(value, format);
   }

   public Object convert(Object value, Class type) throws TypeConversionException {
      return TypeUtils.convert(value, type);
   }

   /**
    * Turns a missing class into NoClassDefFoundError. The cache fields are not synchronized, so
    * concurrent first calls may each load the class, getting the same Class object.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
