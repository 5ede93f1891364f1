/*
 * Builds client-side port objects for a named web service by reflection. Variants given only a
 * service name ask the server, through the session's request service, for the port class name, or
 * with "all=true" for a serialized String array of names; variants given a port class name skip
 * the server and append "ClientProxy" instead. Each class is loaded through the session's class
 * loader and built with a public constructor taking (ClientSession, String), or (ClientSession,
 * String, URL) when a location is given, receiving the session and service name. Failures reach
 * callers as a WebServiceException "unknownService" naming the service.
 */
package com.obnonor.client.webservices;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.LogFactory;
import com.obnonor.webservices.WebServiceException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;

import unnamed.ClassLoaderObjectInputStream;

public class WebServiceBrokerImpl implements WebServiceBroker {

    /**
     * Prefix of every server query; for service "Foo" a single-port request becomes
     * "ObnonorWebServices?svcName=Foo&port=true".
     */
    public static final String SERVLET_PATH = "ObnonorWebServices";

    //members
    private ClientSessionImpl session = null;

    /**
     *
     * @param session ClientSessionImpl
     */
    public WebServiceBrokerImpl(ClientSessionImpl session) {
        this.session = session;
    }

    /**
     *
     * @param serviceName String
     * @return Object
     * @throws WebServiceException
     */
    public Object getServicePort( String serviceName )
        throws WebServiceException {
      try {
        // Asks the server which class implements the port; the service name is inserted into the
        // query string as given.
        byte [] b = session.getRequestService().retrieve( SERVLET_PATH + "?svcName=" + serviceName + "&port=true" ).getContent();

        // The exception thrown here is caught by the catch below, logged, and replaced by one with
        // the same key and service name.
        if( b == null ) {
          throw( new WebServiceException( "unknownService", serviceName ) );
        }

        // The response body is read as the port's fully qualified class name in UTF-8.
        String port = new String( b, "UTF8" );
        ClassLoader cl = session.getClassLoaderProvider().getClassLoader();

        // Loaded through the session's class loader rather than Class.forName, so the name must
        // resolve there.
        Class pc = cl.loadClass( port );
        // getConstructor finds public constructors only; a port class without a public
        // (ClientSession, String) constructor raises NoSuchMethodException, which ends in the
        // catch below.
        Constructor c = pc.getConstructor( new Class[] { classForName("com.obnonor.client.ClientSession"),
                                           classForName("java.lang.String")} );

        Object [] args = new Object[] { session, serviceName };
        Object ret = c.newInstance( args );

        return( ret );
      }
      catch( Exception e ) {
        // Every failure, from the request, the class lookup or the constructor, is logged under
        // "WebServiceBroker" before callers get the generic exception.
        LogFactory.getLog( "WebServiceBroker" ).exception( e );
        throw( new WebServiceException( "unknownService", serviceName ) );
      }
    }


    /**
     *
     * @param serviceName String
     * @param location URL
     * @return Object
     * @throws WebServiceException
     */
    public Object getServicePort( String serviceName, URL location )
        throws WebServiceException {

      try {

        byte [] b = session.getRequestService().retrieve( SERVLET_PATH + "?svcName=" + serviceName + "&port=true" ).getContent();
        if( b == null ) {
          throw( new WebServiceException( "unknownService", serviceName ) );
        }

        String port = new String( b, "UTF8" );

        ClassLoader cl = session.getClassLoaderProvider().getClassLoader();
        Class pc = cl.loadClass( port );
        // Same server query as the single-name variant; only the required constructor differs,
        // taking the location as a third argument.
        Constructor c = pc.getConstructor( new Class[] { classForName("com.obnonor.client.ClientSession"),
                                           classForName("java.lang.String"), classForName("java.net.URL")} );

        Object [] args = new Object[] { session, serviceName, location };
        Object ret = c.newInstance( args );

        return( ret );
      }
      catch( Exception e ) {
        LogFactory.getLog( "WebServiceBroker" ).exception( e );
        throw( new WebServiceException( "unknownService", serviceName ) );
      }
    }

    /**
     *
     * @param serviceName String
     * @param portClassName String
     * @return Object
     * @throws WebServiceException
     */
    public Object getServicePort( String serviceName, String portClassName )
        throws WebServiceException {
      try {

        //specify the port to retrieve from the service
        String className = portClassName + "ClientProxy";

        ClassLoader cl = session.getClassLoaderProvider().getClassLoader();
        Class pc = cl.loadClass( className );
        Constructor c = pc.getConstructor( new Class[] { classForName("com.obnonor.client.ClientSession"),
                                           classForName("java.lang.String")} );

        Object [] args = new Object[] { session, serviceName };
        Object ret = c.newInstance( args );

        return( ret );
      }
      catch( Exception e ) {
        LogFactory.getLog( "WebServiceBroker" ).exception( e );
        throw( new WebServiceException( "unknownService", serviceName ) );
      }
    }

    /**
     *
     * @param serviceName String
     * @param portClassName String
     * @param location URL
     * @return Object
     * @throws WebServiceException
     */
    public Object getServicePort( String serviceName, String portClassName,
                                    URL location )
        throws WebServiceException {
      try {

        //specify the port to retrieve from the service
        String className = portClassName + "ClientProxy";

        ClassLoader cl = session.getClassLoaderProvider().getClassLoader();
        Class pc = cl.loadClass( className );
        // Like the two-argument version, but the proxy must also accept the location URL.
        Constructor c = pc.getConstructor( new Class[] { classForName("com.obnonor.client.ClientSession"),
                                           classForName("java.lang.String"),
                                           classForName("java.net.URL")} );

        Object [] args = new Object[] { session, serviceName, location };
        Object ret = c.newInstance( args );

        return( ret );
      }
      catch( Exception e ) {
        LogFactory.getLog( "WebServiceBroker" ).exception( e );
        throw( new WebServiceException( "unknownService", serviceName ) );
      }
    }

    /**
     *
     * @param serviceName String
     * @return Object[]
     * @throws WebServiceException
     */
    public Object[] getServicePorts( String serviceName )
        throws WebServiceException {
      try {
        // get all port classnames from the server.. in the form of
        // String[]
        byte [] b = session.getRequestService().retrieve( SERVLET_PATH + "?svcName=" + serviceName + "&port=true&all=true" ).getContent();
        if( b == null ) {
          throw( new WebServiceException( "unknownService", serviceName ) );
        }

        ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( b ) );
        // Applied to the stream before readObject, so its setting is in place when the object is
        // read.
        ClassLoaderObjectInputStream.filterTypes( in );
        Object obj = in.readObject();
        // The server may answer with a serialized WebServiceException; it is rethrown unchanged,
        // since the catch for WebServiceException below passes it on as is.
        if( obj instanceof WebServiceException ) {
          throw( (WebServiceException) obj );
        }

        Object[] ret = null;
        // Only a String[] is accepted; any other object skips this block and falls through to the
        // final throw.
        if( obj.getClass().isArray() &&
            obj.getClass().getComponentType() == classForName("java.lang.String") ) {
            String[] ports = (String[]) obj;
            ClassLoader cl = session.getClassLoaderProvider().getClassLoader();
            ret = new Object[ ports.length ];

            // Ports are built in the server's order, so String[]{"a.B","a.C"} yields two ports at
            // indexes 0 and 1; if any class fails to load or construct, the whole call ends in the
            // final throw and no partial array is returned.
            for( int i = 0; i < ret.length; i++ ) {
              Class pc = cl.loadClass( ports[ i ] );
              Constructor c = pc.getConstructor( new Class[] { classForName("com.obnonor.client.ClientSession"),
                                                 classForName("java.lang.String")} );

              Object [] args = new Object[] { session, serviceName };
              ret[ i ] = c.newInstance( args );
            }

            return( ret );
        }
      }
      catch( WebServiceException e ) {
        throw e;
      }
      catch( Exception e ) {
      }

      // Reached when the reply is not a String[] or when any exception other than
      // WebServiceException occurred; unlike the single-port methods, nothing is logged on this
      // path.
      throw( new WebServiceException( "unknownService", serviceName ) );
    }

    /**
     *
     * @param serviceName String
     * @param location URL
     * @return Object[]
     * @throws WebServiceException
     */
    public Object[] getServicePorts( String serviceName, URL location )
        throws WebServiceException {
      try {
        // get all port classnames from the server..
        // in the form of String[]
        byte [] b = session.getRequestService().retrieve( SERVLET_PATH + "?svcName=" + serviceName + "&port=true&all=true" ).getContent();
        if( b == null ) {
          throw( new WebServiceException( "unknownService", serviceName ) );
        }

        ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( b ) );
        ClassLoaderObjectInputStream.filterTypes( in );
        Object obj = in.readObject();
        if( obj instanceof WebServiceException ) {
          throw( (WebServiceException) obj );
        }

        Object[] ret = null;
        if( obj.getClass().isArray() &&
            obj.getClass().getComponentType() == classForName("java.lang.String") ) {
            String[] ports = (String[]) obj;
            ClassLoader cl = session.getClassLoaderProvider().getClassLoader();
            ret = new Object[ ports.length ];

            // Same as the single-name list above, except each class must accept the location URL
            // as a third argument.
            for( int i = 0; i < ret.length; i++ ) {
              Class pc = cl.loadClass( ports[ i ] );
              Constructor c = pc.getConstructor( new Class[] { classForName("com.obnonor.client.ClientSession"),
                                                 classForName("java.lang.String"),
                                                 classForName("java.net.URL")} );

              Object [] args = new Object[] { session, serviceName, location };
              ret[ i ] = c.newInstance( args );
            }

            return( ret );
        }
      }
      catch( WebServiceException e ) {
        throw e;
      }
      catch( Exception e ) {
      }

      throw( new WebServiceException( "unknownService", serviceName ) );
    }

    /**
     * Resolves JDK and client types through Class.forName, independent of the session's class
     * loader; a missing class becomes NoClassDefFoundError, an Error, so it is not caught by the
     * catch (Exception) blocks in the callers.
     */
    static Class classForName( String className ) {
      try {
        return ( Class.forName( className ) );
      }
      catch( ClassNotFoundException e ) {
        throw( new NoClassDefFoundError( e.getMessage()) );
      }
    }
}
