package unnamed;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.ParserImpl;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds text nodes from simple HTML-style markup, with special nodes
 * for images and paragraphs.
 */
public class HtmlParser {

  // HTML escape character escapements
  final String nbspString = "\u00a0";
  final String enSpaceString = "\u2002";
  final String emSpaceString = "\u2003";

  private boolean inWhitespace = false;

  private TextEditorController host;

  public HtmlParser(TextEditorController host) {
    this.host = host;
  }

  /**
   * Builds nodes from the markup after the given node and returns
   * whether this succeeded.
   *
   * @param htmlCode
   * @param s
   * @param h
   */
  public boolean isWellFormed(String htmlCode, HtmlStyle s, HtmlNode h) {
    boolean ok = false;
    // The input is wrapped in one root element so that bare text or several top-level elements
    // still parse. buildNode skips the wrapper's own tag.
    String text = "<fAKE>" + htmlCode + "</fAKE>";
    try {
      Hashtable attrs = new Hashtable();
      Element i = parseXml(text);
      // Nodes are inserted after h during the build, so if a later step fails, the nodes already
      // inserted stay in place and false is returned.
      HtmlNode rval = buildNode(i, h, s, attrs);
      ok = true;
    }
    catch (Exception ex) {
    }
    return ok;
  }

  // handle one element, recurse for children
  private HtmlNode buildNode(Element i, HtmlNode h, HtmlStyle s,
                             Hashtable lastAttrs) {

    // Style and attributes are cloned so that changes made by this element reach its descendants
    // but not its siblings.
    HtmlStyle newS = (HtmlStyle) s.clone();
    // attributes inherited from the enclosing elements
    Hashtable newAttrs = (Hashtable) lastAttrs.clone();
    // create a new set of attrs for changed or local attrs:
    Hashtable changedAttrs = new Hashtable();

    HtmlNode rval;
    String name = i.getLocalName();
    // the fAKE element only wraps the input text
    if (!name.equals("fAKE")) {
      newS.collectTag(host, i, name, newAttrs, changedAttrs);
    }

    boolean isParagraph = name.equals("p");

    if (isParagraph) {
      rval = new HtmlNode(changedAttrs, newS, "");
      h.insertAfter(rval);
      h = rval;
    }

    /***
     * Handle images if any.
     */
    if (name.equals("img")) {
      // get src directly out of Xml
      String imgSrc = i.getAttribute("src");
      ImageEntry img = new ImageEntry(changedAttrs, host, imgSrc);
      h.insertAfter(img);
      h = img;
    }

    String cmd = null;
    String tooltip = null;
    if (name.equals("link")) {
      cmd = i.getAttribute("onCommand");
      tooltip = i.getAttribute("tooltip");
    }


    // Children are either text strings or nested elements. Each recursive call returns the last
    // node it inserted, so the next sibling is placed after that node.
    Vector v = i.getChildren();
    // now recurse on kids
    int hasChildren = v.size();
    if (hasChildren > 0) {
      for (int pos = 0; pos < hasChildren; pos++) {
        Object o = v.elementAt(pos);

        if (o instanceof String) {
          // collapse whitespace runs
          String out = collapseWhitespace((String) o);
          // one node per text instance
          rval = new HtmlNode(newAttrs, newS, out);
          rval.setCommand(cmd, tooltip);
          h.insertAfter(rval);
          h = rval;
        }
        else {
          h = buildNode((Element) o, h, newS, newAttrs);
        }
      }
    }
    else {
      // a leaf that is not a paragraph still gets an empty node
      // carrying the attributes it changed
      if (isParagraph == false) {
        rval = new HtmlNode(changedAttrs, newS, "");
        h.insertAfter(rval);
        h = rval;
      }

    }
    // break line after paragraphs, only when there are contents
    if (isParagraph && hasChildren > 0) {
      // The line break node carries only the \\p key and none of the paragraph's attributes.
      Hashtable lineBreak = new Hashtable();
      lineBreak.put("\\p", "");
      rval = new HtmlNode(lineBreak, newS, "");
      h.insertAfter(rval);
      h = rval;
    }
    return h;
  }

  /**
   * Collapses each run of whitespace to a single space.
   */
  private String collapseWhitespace(String out) {
    StringBuffer b = new StringBuffer(out.length());
    boolean lastSpace;
    for (int i = 0; i < out.length(); i++) {
      char c = out.charAt(i);
      // inWhitespace is a field, so a whitespace run that spans two text children still yields a
      // single space. Example: "a  \n b" becomes "a b".
      lastSpace = inWhitespace; // state of the previous character
      // En and em spaces are treated as ordinary characters and are never collapsed. A
      // non-breaking space is kept as well, since Character.isWhitespace rejects it.
      inWhitespace = isSpecialSpace(c) ? false : Character.isWhitespace(c);
      if (!inWhitespace) {
        // not wspace, always use
        b.append(c);
      }
      else if (!lastSpace) {
        // start of wspace run, we prepend 1 space char to run
        b.append(' ');
      }
      // subsequent wspace in the run, do not use.
    }
    return b.toString();
  }

  private boolean isSpecialSpace(char c) {
    boolean rval = false;
    switch (c) {
      case '\u2003': // emSpaceString:
      case '\u2002': // enSpaceString:
        // check for special em or en space characters
        rval = true;

        break;
    }

    return rval;
  }

  private Element parseXml(String text) throws ParserException {
    ParserImpl p = (ParserImpl) ParserFactory.getParser();
    // The entities are defined on every parse so that markup can use &nbsp;, &ensp; and &emsp;.
    p.defineEntity("nbsp", nbspString);
    p.defineEntity("ensp", enSpaceString);
    p.defineEntity("emsp", emSpaceString);

    Document pdoc = p.parseXml(text);
    Element i = pdoc.getRootElement();
    return i;
  }

  /**
   * Adds plain text as one node after the given node; tabs become
   * four spaces and carriage returns are dropped.
   */
  public void addText(String text, HtmlStyle style, HtmlNode node,
                      boolean allowMultiline) {
    String tab = "    ";
    StringBuffer tmp = new StringBuffer(text.length());
    // Example: "a\tb\r" becomes "a    b".
    for (int i = 0; i < text.length(); i++) {
      char a = text.charAt(i);
      switch (a) {
        case '\r': // no effect (don't increment tmp)
          break;
        case '\t': // tab
          // tabs to spaces
          tmp.append(tab);
          break;
        default: // everything else
          tmp.append(a);
          break;
      }
    }
    text = tmp.toString();

    // Without multiline, everything from the first line feed onward is dropped.
    if (!allowMultiline) {
      int lineFeed = text.indexOf('\n');
      if (lineFeed > -1) {
        // also clear carriage-return based on linefeed pos
        if (lineFeed > 0 && text.charAt(lineFeed - 1) == '\r') {
          lineFeed--;
        }
        text = text.substring(0, lineFeed);
      }
    }

    Hashtable newAttrs = new Hashtable();
    HtmlNode newNodes = new HtmlNode(newAttrs, style, text);
    node.insertAfter(newNodes);
  }
}
