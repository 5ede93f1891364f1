/*
 * Applies XML attribute changes to a container bridge in three tiers. First, attributeSet offers
 * the change to setSpecificAttributes. If that does not take it, a GenericAttributeChangeEvent
 * copy goes to SwingBridge. Only if that copy is not marked handled does the OGNL fallback run.
 * The fallback evaluates the value against getContext() and assigns it to the property path named
 * by the attribute, trying this object before the context.
 */
package com.obnonor.client.bridges.xal.generic;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.xal.SwingBridge;
import com.obnonor.xml.events.AttributeChangeEvent;

import ognl.Ognl;
import ognl.OgnlException;

public abstract class GenericContainerBridge
    extends SwingBridge
{

    /**
     * Wraps an OgnlException in an AttributeConversionException carrying the attribute name, and
     * rethrows anything thrown without changing its type.
     */
    private void setPropertyFromEvent(AttributeChangeEvent attributechangeevent)
    {
        try
        {
            try
            {
                // lets the compiler accept the OgnlException handler below
                if(false)
                    throw (OgnlException)null;
                processProperty(attributechangeevent.getName(), attributechangeevent.getNewValue());
                return;
            }
            catch(OgnlException e)
            {
                throw new AttributeConversionException(attributechangeevent.getName(), "", e);
            }
        }
        catch(Throwable undeclared)
        {
            // passes the checked exception on without declaring it
            throw sneakyThrow(undeclared);
        }
    }

    protected final void processProperty(String s, String s1)
    {
        Object obj = getContext();
        if(obj == null)
            obj = this;
        Object obj1;
        try
        {
            // Constants and simple chains are evaluated against the context, so "5" becomes
            // Integer 5 and "foo.bar" reads that property. Any other text, or a parse failure,
            // keeps the raw string.
            if(Ognl.isConstant(s1) || Ognl.isSimpleNavigationChain(s1))
                obj1 = Ognl.getValue(s1, obj);
            else
                obj1 = s1;
        }
        catch(Exception e)
        {
            obj1 = s1;
        }
        try
        {
            // The bridge itself is tried first; on any failure the same assignment is retried on
            // getContext().
            Ognl.setValue(parsePropertyPath(s), this, obj1);
            return;
        }
        catch(Exception exception1)
        {
            try
            {
                Ognl.setValue(parsePropertyPath(s), getContext(), obj1);
                return;
            }
            catch(Exception exception)
            {
                // Failure on both targets is only logged at level 1, and the caller sees nothing.
                getSession().getLogProvider().getLog("ExceptionHandler").log((short)1, exception);
                return;
            }
        }
    }

    /**
     * Only plain chains such as a.b are accepted as property paths; anything else throws, which
     * processProperty treats as a failed assignment.
     */
    private static Object parsePropertyPath(String s) throws OgnlException
    {
        if(!Ognl.isSimpleNavigationChain(s))
            throw new OgnlException("Not a property path: " + s);
        return Ognl.parseExpression(s);
    }

    protected Object getContext()
    {
        return this;
    }

    /**
     * Returning true stops all generic handling for this attribute.
     */
    protected abstract boolean setSpecificAttributes(AttributeChangeEvent attributechangeevent);

    public final void attributeSet(AttributeChangeEvent attributechangeevent)
    {
        boolean flag;
        try
        {
          // lets the compiler accept the AttributeConversionException handler below
          if(false)
              throw (AttributeConversionException)null;
          flag = setSpecificAttributes(attributechangeevent);
        }
        catch(AttributeConversionException e)
        {
          // A conversion failure counts as unhandled, so the generic tiers still run.
          flag = false;
        }
        if(!flag)
        {
            // A fresh copy is passed up so that its handled flag, set by the superclass, decides
            // whether the OGNL fallback runs.
            GenericAttributeChangeEvent genericattributechangeevent = new GenericAttributeChangeEvent(attributechangeevent.getSourceElement(), attributechangeevent.getName(), attributechangeevent.getNewValue());
            genericattributechangeevent.setOldValue(attributechangeevent.getOldValue());
            super.attributeSet(genericattributechangeevent);
            if(!genericattributechangeevent.isPropertyHandled())
                setPropertyFromEvent(attributechangeevent);
        }
    }

    public final void onAttributeSet(AttributeChangeEvent attributechangeevent)
    {
        super.onAttributeSet(attributechangeevent);
    }

    /**
     * The cast to T is erased, so the Throwable is rethrown as is. The RuntimeException return
     * type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
