package com.obnonor.client.bridges;

/**
 * A bridge whose component holds form values.
 */
public interface FormComponent
{
    /**
     * Returns the form values as pairs: name, value, name, value, ...
     */
    public String[] getFormValues();
}
