/*
 * Declares the client's publish and subscribe calls on named topics. The six publish overloads
 * take the same six payload types that MessageListener receives through its onMessage overloads. A
 * listener subscribes to one topic or to an array of topics. Unsubscribing names a topic together
 * with a listener, or the topic alone, and every call can throw NetServiceException.
 */
package com.obnonor.client.netservice.extended;

import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.messaging.MessageListener;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;

/**
 * Publish and subscribe on topics through the server.
 */
public interface MessagingService
{
    void publish(String topic, byte[] data) throws NetServiceException;

    void publish(String topic, Document data) throws NetServiceException;

    void publish(String topic, Element data) throws NetServiceException;

    void publish(String topic, Serializable data) throws NetServiceException;

    void publish(String topic, String data) throws NetServiceException;

    void publish(String topic, XmlSerializable data) throws NetServiceException;

    void subscribe(String topic, MessageListener listener) throws NetServiceException;

    void subscribe(String[] topics, MessageListener listener) throws NetServiceException;

    void unsubscribe(String topic, MessageListener listener) throws NetServiceException;

    void unsubscribe(String topic) throws NetServiceException;
}
