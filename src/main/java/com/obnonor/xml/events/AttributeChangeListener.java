/*
 * Pairs a before callback with an after callback for each attribute set or removal; a before
 * callback may throw ChangeRejectedException to veto the change.
 */
package com.obnonor.xml.events;

/**
 * Listens to attributes being set and removed.
 */
public interface AttributeChangeListener
{
    public void beforeAttributeSet(AttributeChangeEvent event);

    public void onAttributeSet(AttributeChangeEvent event);

    public void beforeAttributeRemoved(AttributeChangeEvent event);

    public void onAttributeRemoved(AttributeChangeEvent event);
}
