/*
 * Sets a named bean property by finding its setter through JavaBeans introspection and invoking
 * it. Before the call, the value is converted to the property's declared type through TypeUtils,
 * whether it arrives as a String or as any other object. The convert method exposes the same
 * string conversion on its own.
 */
package com.obnonor.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets bean properties through their setters, converting the value to the
 * property's type when needed.
 */
public class BeanUtils
{
    public static void setValue(Object bean, String property, Object value)
        throws IntrospectionException, IllegalAccessException, InvocationTargetException, TypeConversionException
    {
        BeanInfo info = Introspector.getBeanInfo(bean.getClass());
        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++)
        {
            Method setter = descriptors[i].getWriteMethod();
            // Only the first descriptor that matches the name and has a setter is used. A
            // read-only property of that name is skipped, so the call ends in the
            // IntrospectionException below rather than in a failed invoke.
            if (descriptors[i].getName().equals(property) && setter != null)
            {
                Class type = descriptors[i].getPropertyType();
                Object converted = value instanceof String ? convert((String) value, type) : TypeUtils.convert(value, type);
                setter.invoke(bean, new Object[] {converted});
                return;
            }
        }
        throw new IntrospectionException("No writable property " + property + " on " + bean.getClass().getName());
    }

    public static Object convert(String value, Class type) throws TypeConversionException
    {
        return TypeUtils.convert(value, type);
    }
}
