/*
 * Declares lookups of client-side proxies for a web service named by the caller. A lookup returns
 * one port, optionally picked by the port's class name, or an array of ports. Each lookup also
 * comes in a form taking the URL of the service's location, and each may throw
 * WebServiceException.
 */
package com.obnonor.client.webservices;

import com.obnonor.webservices.WebServiceException;

import java.net.URL;

/**
 * Hands out client-side proxies for the ports of server web services.
 */
public interface WebServiceBroker {

    Object getServicePort(String serviceName) throws WebServiceException;

    Object getServicePort(String serviceName, URL location) throws WebServiceException;

    Object getServicePort(String serviceName, String portClassName) throws WebServiceException;

    Object getServicePort(String serviceName, String portClassName, URL location) throws WebServiceException;

    Object[] getServicePorts(String serviceName) throws WebServiceException;

    Object[] getServicePorts(String serviceName, URL location) throws WebServiceException;
}
