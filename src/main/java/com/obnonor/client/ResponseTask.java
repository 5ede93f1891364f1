/*
 * Runs the session's response processing for one HTTP response and its callback data as a
 * Runnable, so it can be handed to another thread.
 */
package com.obnonor.client;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.xml.ParserException;

import unnamed.ClientRuntimeException;
import unnamed.ResponseData;

class ResponseTask
    implements Runnable
{
    private final ClientSessionImpl session;
    private HttpResponse response;
    private ResponseData callback;

    ResponseTask(ClientSessionImpl session, HttpResponse httpresponse, ResponseData responsedata)
    {
        this.session = session;
        response = httpresponse;
        callback = responsedata;
    }

    public void run()
    {
        try
        {
            session.processResponse(response, callback);
        }
        catch (ParserException parserexception)
        {
            // run cannot throw the checked ParserException, so it is wrapped in an unchecked
            // ClientRuntimeException.
            throw new ClientRuntimeException("IMPORTANT", parserexception);
        }
    }

}
