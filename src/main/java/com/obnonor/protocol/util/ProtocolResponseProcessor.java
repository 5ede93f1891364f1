package com.obnonor.protocol.util;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;

import java.lang.reflect.InvocationTargetException;

import unnamed.NetServiceCallback;
import unnamed.ViewResponseSource;

public class ProtocolResponseProcessor {
	/**
	 * Utility method for processing multipart protocol responses.
	 * 
	 * @param response the view response to process.
	 * @throws NetServiceException
	 */
	public static void processProtocolResponse (NetServiceCallback callback, ViewResponseSource response) throws NetServiceException
	{
		processProtocolResponse(callback, response, false);
	}
	
	/**
	 * Utility method for processing multipart protocol responses asynchronously.
	 * 
	 * @param response the view response to process.
	 * @throws NetServiceException
	 */
	public static void processProtocolResponseAsynchronously (NetServiceCallback callback, ViewResponseSource response) throws NetServiceException
	{
		processProtocolResponse(callback, response, true);
	}
	
	/**
	 * For a multipart source whose getIndex() is at least 1, part 0 is the error response.
	 * Anything else is returned unchanged.
	 */
	public static HttpResponse getErrorResponseFromMultipartResponse (HttpResponse response)
	{
		if (response instanceof ViewResponseSource)
		{
			if (((ViewResponseSource)response).getIndex() >= 1)
				return ((ViewResponseSource)response).getChild(0);
		}
		
		return response;
	}	
	
	private static void processProtocolResponse (NetServiceCallback callback, ViewResponseSource response, boolean async) throws NetServiceException
	{
		// A null response, or any getIndex() other than 2, returns without calling the callback.
		if (response == null)
			return;
		
		if (response.getIndex() == 2)
		{
			// For this case, we have a compound multipart/mixed response that
			// contains 2 responses:
			//
			// part 0: error response
			// part 1: updates response
			//
			// The updates response is processed first; a failure there is
			// only printed. Then the error response is processed, and a
			// failure there is rethrown as a NetServiceException.
												
			HttpResponse updatesResponse = response.getChild(1);
			HttpResponse errorResponse = response.getChild(0);

			// process updates response
			try
			{								
				// The async flag picks onStarted over onFinished, and it does so for both parts
				// alike.
				if (async)
					callback.onStarted(updatesResponse);
				else
					callback.onFinished(updatesResponse);
			}
			catch (InvocationTargetException ite)
			{
				// A failure in the updates part is only printed, so the error part below is still
				// processed.
				ite.getTargetException().printStackTrace();
			}
					
			// process error response
			try
			{
				if (async)
					callback.onStarted(errorResponse);
				else
					callback.onFinished(errorResponse);
			}
			catch (InvocationTargetException ite)
			{
				// The thrown exception carries the error part's URI, the callback's cause, and
				// part 0 as the error response.
				HttpResponse multipartErrorResponse = getErrorResponseFromMultipartResponse(response);
				
				throw new NetServiceException("netServiceUrlError",
											  new String[] {errorResponse.getUri()},
					                          ite.getTargetException(),
					                          multipartErrorResponse);
			}		
		}	    		
	}
}
