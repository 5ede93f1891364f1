package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.xml.DocumentHandler;

/**
 * The document handler of the UI document: every element added to the "ui"
 * document gets its bridge and its component.
 */
public class UiContentHandler extends PluginDocumentHandler {

    private McoContainer _mcoContainer;

    public UiContentHandler(DocumentHandler documentHandler, McoContainer mcoContainer, ClientSession clientSession) {
        super(clientSession);
        _mcoContainer = mcoContainer;
        addDocument(documentHandler.getUiDocument(), "ui");
    }

    public McoContainer getMcoContainer() {
        return _mcoContainer;
    }
}
