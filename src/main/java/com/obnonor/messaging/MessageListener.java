package com.obnonor.messaging;

import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.io.Serializable;

/**
 * Receives the messages published on the topics it subscribed to,
 * in the form they were published.
 */
public interface MessageListener
{
    void onMessage(String topic, byte[] data);

    void onMessage(String topic, Document data);

    void onMessage(String topic, Element data);

    void onMessage(String topic, Serializable data);

    void onMessage(String topic, String data);

    void onMessage(String topic, XmlSerializable data);
}
