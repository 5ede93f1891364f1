/*
 * Declares conversions of an arbitrary value into a string, number, boolean or date, a date
 * conversion that takes a given DateFormat, and a general conversion into any requested Class.
 * Every method may throw TypeConversionException.
 */
package com.obnonor.client.typeconversionservice;

import com.obnonor.util.TypeConversionException;

import java.text.DateFormat;
import java.util.Date;

/**
 * Converts values between strings, numbers, booleans and dates.
 */
public interface TypeConversionService {

    String convertToString(Object value) throws TypeConversionException;

    Number convertToNumber(Object value) throws TypeConversionException;

    Boolean convertToBoolean(Object value) throws TypeConversionException;

    Date convertToDate(Object value) throws TypeConversionException;

    Date convertToDate(Object value, DateFormat format) throws TypeConversionException;

    Object convert(Object value, Class type) throws TypeConversionException;
}
