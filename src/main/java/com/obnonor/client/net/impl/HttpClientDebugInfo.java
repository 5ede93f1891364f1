/*
 * Debug logging entry points: logWithArgs forwards to logWithContext with a null first argument,
 * the message as context and the shared static debug level.
 */
package com.obnonor.client.net.impl;

public class HttpClientDebugInfo
{
    private static int s_debugLevel = 0;

    public static void logWithArgs(String string, Class originator, String[] oArgs) {
        logWithContext(null, string, originator, oArgs, s_debugLevel);
    }    
    public static void logWithContext(String string, String context, Class originator, String[] oArgs, int debugLevel) {
    }
}
