package unnamed;

/**
 * Gives the registry through which documents are shared with the server.
 */
public interface SharedDocumentRegistryProvider {

    DocumentRegistry2 getSharedDocumentRegistry();
}
