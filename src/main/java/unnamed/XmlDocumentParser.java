/*
 * Parser contract for building a Document from a Reader against a DocumentRegistry and for
 * resolving single elements; both report failure with ParserException.
 */
package unnamed;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserException;

import java.io.Reader;
import java.util.Vector;

public interface XmlDocumentParser extends Parser
{

    public Document parseDocument(Reader reader, DocumentRegistry registry, String pathID, Vector descendentRegistries) throws ParserException;

    public void resolveElement(Element e, DocumentRegistry registry) throws ParserException;

}
