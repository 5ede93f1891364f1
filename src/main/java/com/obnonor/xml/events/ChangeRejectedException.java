package com.obnonor.xml.events;

/**
 * Thrown by a listener's <code>before...</code> method to veto a change.
 */
public class ChangeRejectedException extends RuntimeException
{
    public ChangeRejectedException(String message)
    {
        super(message);
    }
}
