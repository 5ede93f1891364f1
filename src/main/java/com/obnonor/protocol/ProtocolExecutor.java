package com.obnonor.protocol;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

/**
 * ProtocolExecutor is the base class for protocol command executors.
 * <p>
 * <nf/>
 * <nb/>For Internal Use Only.
 * <nb/><ec/>Do not use
 *
 */
public abstract class ProtocolExecutor {
    /**
     * Execute protocol command.
     * @param protocolCommand protocol command
     * @param datasetContainer dataset container
     * @throws ClientProtocolException 
     * @throws ParserException 
     */
    abstract public void executeCommand(Element protocolCommand, DocumentRegistry datasetContainer) throws ClientProtocolException, ParserException;

    /**
     * @return Log the Protocol Log
     */
    protected Log getProtocolLog() {
        // All executors log to the shared "Protocol" log.
        return LogFactory.getLog("Protocol");
    }
}
