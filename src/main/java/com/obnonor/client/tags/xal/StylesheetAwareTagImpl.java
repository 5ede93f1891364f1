package com.obnonor.client.tags.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.stylesheet.StylesheetListener;
import com.obnonor.client.stylesheet.StylesheetManager;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.Style;

/**
    <p>Common superclass for FrameworkBridge implementations that are stylesheet-aware
    and dynamically update their UI when a CSS class is used that maps to
    one or some of the bridge's properties</p>

*/
public abstract class StylesheetAwareTagImpl
        extends AbstractTagImpl
        implements StylesheetListener
{
    /**
     * Bit mask tested against Style.BIT_ORDER in refreshStyles. Only states whose bit is set
     * contribute properties.
     */
    protected int _styleFlags = 1;

    /**
     * Keys are names of attributes whose current value came from a stylesheet; each value is the
     * name itself. Package access lets ContainerBridge.init clear it.
     */
    Hashtable _attributesFromStylesheet = new Hashtable();

    /**
     * One-shot flag: set just before refreshStyles sets an attribute, cleared by the next
     * beforeAttributeSet.
     */
    private boolean _isSetFromStylesheet = false;


    /*

        StylesheetListener implementation

    */

    public void stylesheetAdded( String xmlNamespace )
    {
        refreshStyles();
    }

    public void stylesheetRemoved( String xmlNamespace )
    {
        refreshStyles();
    }


    public void beforeAttributeSet( AttributeChangeEvent ev )
    {
        String attrName = ev.getName();

        super.beforeAttributeSet( ev );

        /*
            If the attribute is being set by refreshStyles(), record that it
            comes from the stylesheet.  Otherwise remove any existing entry
            for it from our list of stylesheet-set properties.
        */

        if ( _isSetFromStylesheet )
        {
            // Reset at once so only this one attribute is recorded as stylesheet-set.
            _isSetFromStylesheet = false;

            _attributesFromStylesheet.put( attrName, attrName );
        }
        else
            _attributesFromStylesheet.remove( attrName );
    }

    public void beforeAttributeRemoved( AttributeChangeEvent ev )
    {
        _attributesFromStylesheet.remove( ev.getName() );
    }


    /*
        Must update the stylesheet properties when the classname is changed.
    */
    protected void attributeSet( AttributeChangeEvent ev )
    {
        // Identity comparison with the XalTokens constant. A class change re-evaluates all rules
        // instead of applying a single attribute.
        if ( ev.getName() == XalTokens.CLASSNAME )
            refreshStyles();
        else
            super.attributeSet( ev );
    }

    /*
        Must update the stylesheet properties when the classname is changed.
    */
    public void onAttributeRemoved( AttributeChangeEvent ev )
    {
        if ( ev.getName() == XalTokens.CLASSNAME )
            refreshStyles();
        else
            super.onAttributeRemoved( ev );
    }


    /*
        Walk through the stylesheets and apply the relevant properties to our
        component.
    */
    protected void refreshStyles()
    {
        // UI updates are frozen while the styles are applied.

        synchronized ( getUiDocument().getDomSynchronizationObject() )
        {
            // Stays null if the try fails before the context is captured; the restore is then
            // skipped.
            String prevUrl = null;

            // The finally block pops the synchronization state and unfreezes UI updates even if
            // applying styles fails.
            try
            {
                // Switch off DOM synchronization

                ThreadBasedSynchronizer.pushSynchronizationState( false );

                // Remember the thread's URL context so that it can be
                // restored afterwards.

                prevUrl = getUrlContext();

                ClientSessionImpl clientSession = ((ClientSessionImpl)getSession());

                clientSession.resetUrlContext( Thread.currentThread() );

                getSession().getDisplayService().freezeUiUpdates( true );

                Element e = getElement();
                StylesheetManager sm = ((ClientSessionImpl)getSession()).getStylesheetManager();

                Hashtable newStyleProps = new Hashtable();
                Hashtable stylesheetAttrs = new Hashtable();


                // Collect all the properties from the stylesheets that this
                // bridge previously set.

                Enumeration attrNames = _attributesFromStylesheet.keys();
                // Snapshot of the current values of attributes the stylesheet owns, used below to
                // detect changes.
                while ( attrNames.hasMoreElements() )
                {
                    String attrName = (String)attrNames.nextElement();

                    String attrValue = e.getAttribute( attrName );

                    stylesheetAttrs.put( attrName, attrValue );
                }


                //
                //  Collect the relevant rules for the element and its
                //  classes (.), if any, and set attributes according to the
                //  mask in this object.
                //

                Vector rules = sm.collectRules( e.getLocalName(), e.getNamespaceUri() );

                // Class names are comma-separated and get a leading "." if missing: "a,.b" gives
                // ".a" and ".b". A space after a comma stays part of the name.
                String classNames = e.getAttribute( XalTokens.CLASSNAME );
                if ( classNames != null )
                {
                    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer( classNames, "," );
                    while ( tokenizer.hasMoreTokens() )
                    {
                        String className = tokenizer.nextToken();
                        if ( !className.startsWith( "." ) )
                            className = "." + className;

                        // Class rules are appended after element-name rules, so for the same state
                        // and property a class rule overwrites.
                        Vector classRules = sm.collectRules( className, e.getNamespaceUri() );
                        for ( int i=0; i < classRules.size(); i++ )
                            rules.addElement( classRules.elementAt(i) );
                    }
                }

                // Walks BIT_ORDER from last to first. Later writes win, so lower indices take
                // precedence. BIT_ORDER[i] pairs with STATE_ORDER[i].
                for ( int i=Style.BIT_ORDER.length-1; i >= 0; i-- )
                {
                    if ( (_styleFlags & Style.BIT_ORDER[i]) != 0 )
                    {
                        for ( int j=0; j < rules.size(); j++ )
                        {
                            Style ps = (Style)rules.elementAt(j);

                            Enumeration newProps = ps.keysFor( Style.STATE_ORDER[i] );

                            while ( (newProps != null) && newProps.hasMoreElements() )
                            {
                                String newPropName = (String)newProps.nextElement();
                                // An attribute set explicitly on the element always beats the
                                // stylesheet.
                                if ( (e.getAttribute( newPropName ) != null) &&
                                     (_attributesFromStylesheet.get( newPropName ) == null) )
                                {
                                    continue;
                                }

                                newStyleProps.put( newPropName, ps.getAttribute( newPropName, Style.STATE_ORDER[i] ) );
                            }
                        }
                    }
                }


                // Once we have all the stylesheet properties, compare them
                // with the previously set stylesheet entries.

                attrNames = stylesheetAttrs.keys();
                // Unchanged values leave both maps, changed ones stay only in newStyleProps, and
                // dropped ones stay only in stylesheetAttrs.
                while ( attrNames.hasMoreElements() )
                {
                    String attrName = (String)attrNames.nextElement();
                    String previousValue = (String)stylesheetAttrs.get( attrName );
                    String newValue = (String)newStyleProps.get( attrName );

                    // If there's no new value for this attribute, it stays
                    // in the list and gets removed below.

                    if ( newValue == null )
                    {
                        continue;
                    }

                    // If we're setting the same value as before, then we
                    // don't have to do anything.  Remove this property from
                    // both of the collections.

                    else if ( newValue == previousValue )
                    {
                        // Compared by reference, so only the same String instance counts as
                        // unchanged. An equal but distinct value is set again.
                        newStyleProps.remove( attrName );
                        stylesheetAttrs.remove( attrName );
                        continue;
                    }

                    // If the new value is different from the old value,
                    // keep it from being removed; it is set with its new
                    // value below.

                    else
                    {
                        stylesheetAttrs.remove( attrName );
                    }
                }


                // For all attributes that are in the stylesheet-set list but
                // _are_ either set as an regular attribute, or don't exist
                // in the new set of properties, remove them.

                attrNames = stylesheetAttrs.keys();
                // What remains is owned by the stylesheet but supplied by no rule now, so it is
                // removed from the element.
                while ( attrNames.hasMoreElements() )
                {
                    String attrName = (String)attrNames.nextElement();

                    e.removeAttribute( attrName );
                    _attributesFromStylesheet.remove( attrName );
                }


                /*
                    The properties in the newStyleProps set are the new values that
                    we need to set.  Walk through it and set the attributes.
                */

                attrNames = newStyleProps.keys();
                while ( attrNames.hasMoreElements() )
                {
                    String attrName = (String)attrNames.nextElement();
                    String attrValue = (String)newStyleProps.get( attrName );

                    // Set before each setAttribute so beforeAttributeSet records this attribute as
                    // stylesheet-owned.
                    _isSetFromStylesheet = true;
                    e.setAttribute( attrName, attrValue );
                }
            }
            finally {
                // restore the synchronization state, the UI updates and the
                // thread's URL context

                ThreadBasedSynchronizer.popSynchronizationState( false );
                getSession().getDisplayService().freezeUiUpdates( false );

                {
                    ClientSessionImpl clientSession = ((ClientSessionImpl)getSession());
                    // Restores the URL context reset above, unless none was captured.
                    if( prevUrl != null )
                        clientSession.restoreUrlContext( Thread.currentThread(), prevUrl );

                }
            }
        }
    }

    /*
        Registers with the StylesheetManager and applies the current styles.
    */
    public void init()
    {
        ((ClientSessionImpl)getSession()).getStylesheetManager().addListener( this );
        // Registers before the first refresh.
        refreshStyles();
    }

    /*
        Deregisters from the StylesheetManager.
    */
    public void unload()
    {
        ((ClientSessionImpl)getSession()).getStylesheetManager().removeListener( this );
        super.unload();
    }

    public void removeStyleSheetAttributes()
    {
        // Removes the attributes from the element before forgetting which ones the stylesheet
        // owned.
        removeAttributes( _attributesFromStylesheet.keys(), getElement() );

        _attributesFromStylesheet.clear();
    }

    public Element cloneUiElement( boolean cloneChildren )
    {
        Element clone = super.cloneUiElement( cloneChildren );

        // The clone keeps only explicit attributes, not stylesheet-derived ones.
        removeAttributes( _attributesFromStylesheet.keys(), clone );

        return clone;
    }
    
    public void updateStylesForVisualEditor() {
        refreshStyles();
    }
}
