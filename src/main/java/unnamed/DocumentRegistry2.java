/*
 * Registers named documents for server only or for client and server, and removes them by name.
 */
package unnamed;

import com.obnonor.xml.Document;

public interface DocumentRegistry2
{
   public void registerDocumentForServer(String name, Document document);

   public void registerDocumentForClientAndServer(String name, Document document);

   public void unregisterDocument(String name);
}
