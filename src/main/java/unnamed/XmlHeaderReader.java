package unnamed;

import com.obnonor.xml.AppType;

import java.io.Reader;

/**
 * This class wraps a reader and checks for an initial xal or nxml header.
 * If the header is missing or not accepted, the content is wrapped in an
 * open tag and a closing tag.
 */
public class XmlHeaderReader extends java.io.Reader {
  private Reader source = null;
  /**
   * -1 means detection has not run; afterwards 0 is an accepted xal or nxml tag, 1 an XML
   * declaration, 2 wrapped content.
   */
  private short  state  = -1;
  private char[] headerChars = null;
  private char[] trailerChars = null;
  private int headerPos = 0;
  private int trailerPos = 0;
  private boolean trailerEmitted = false;

  public XmlHeaderReader(Reader source) {
    this.source = source;
    // Note: we do not read from the source until a read is issued
  }

  public int read(char[] cbuf, int off, int len) throws java.io.IOException {
    int p = off;
    int cnt = 0;
    // Detection runs on the first read and consumes the start of the source; headerChars replays
    // those characters.
    if (state == -1) {
      detectHeader();
    };
    //---- Pull for header first
    for (int i = 0; headerPos < headerChars.length && i < len; ++i) {
      cbuf[p++] = headerChars[headerPos++];
      ++cnt;
    };
    //---- Then pull any remaining from source
    if (cnt == len) {return cnt;};
    //---- Read from the source:
    if (trailerEmitted == false) {
      // Once the source has returned -1, trailerEmitted keeps later calls from reading it again.
      int read = source.read(cbuf, p, len-cnt);
      if (read >= 0) {
        return cnt + read;
      };
    };
    //---- Last copy the trailer
    trailerEmitted = true;
    int room = len - cnt;
    // The trailer can span calls: a 6-char close tag read with len 4 returns 4, then 2, then -1.
    for (int i = 0; trailerPos < trailerChars.length && i < room; ++i) {
      cbuf[p++] = trailerChars[trailerPos++];
      ++cnt;
    };
    //---- Nothing copied and the trailer is done: end of stream
    if ((cnt == 0) && (trailerPos >= trailerChars.length)) {
      return -1;
    };
    return cnt;
  }

  public void close() throws java.io.IOException {
    source.close();
  }

  private void detectHeader() throws java.io.IOException {
    StringBuffer check = new StringBuffer();
    boolean done = false;
    boolean atSpace = false;
    while (done == false) {
      int read = source.read();
      // End of input before a decision wraps whatever was collected, possibly nothing, in the open
      // and close tags.
      if (read == -1) {
        state = 2;
        headerChars = new StringBuffer(AppType.getOpenTag()).append(check.toString()).toString().toCharArray();
        trailerChars = AppType.getCloseTag().toCharArray();
        return;
      };
      char c = (char)read;
      //---- Check for leading white space or 0xFEFF (BOM)
      if ((check.length() == 0) && ((c == 0xFEFF) || Character.isWhitespace(c))) {
        // Skipped characters are dropped, not replayed, and only before the first significant one.
        continue;
      } else {
        check.append(c);
      };
      //---- Check length 2 first:
      if (check.length() == 2) {
        //---- If we have xml already, we are fine.
        if (("<?").equals(check.toString())) {
          state = 1;
          headerChars = check.toString().toCharArray();
          trailerChars = new char[0];
          return;
        } else {
          // Only "<x" and "<n" keep reading; any other start is wrapped, e.g. "ab" becomes open
          // tag, "ab", rest, close tag.
          String ck = check.toString();
          //---- Is this the beginning of an open tag?
          if (("<x").equals(ck) || ("<n").equals(ck)) {
            //---- fall through to be checked later
          } else {
            state = 2;
            headerChars = new StringBuffer(AppType.getOpenTag()).append(ck).toString().toCharArray();
            trailerChars = AppType.getCloseTag().toCharArray();
            return;
          };
        };
      };
      //---- Check length 5 next (<xal plus one char):
      if (check.length() == 5) {
        // At length 5, "<xal" followed by '/' or '>' is accepted; a space means attributes follow,
        // and any other character is wrapped.
        if (check.toString().startsWith("<xal")) {
          if ((c == '/') || (c == '>')) {
            state = 0;
            headerChars = check.toString().toCharArray();
            trailerChars = new char[0];
            return;
          } else if (c == ' ') {
            atSpace = true;
          } else {
            //---- Not white-space.  Take the unknown.
            state = 2;
            headerChars = new StringBuffer(AppType.getOpenTag()).append(check.toString()).toString().toCharArray();
            trailerChars = AppType.getCloseTag().toCharArray();
            return;
          };
        };
      };
      //---- Check length 6 next (<nxml plus one char):
      if (!atSpace) {
        // atSpace marks a "<xal " tag, so this nxml check is skipped for it.
        if (check.length() == 6) {
          if (check.toString().startsWith("<nxml")) {
            if ((c == '/') || (c == '>')) {
              state = 0;
              headerChars = check.toString().toCharArray();
              trailerChars = new char[0];
              return;
            } else if (c == ' ') {
              //---- Keep reading up to the end of the open tag
              continue;
            } else {
              //---- Not white-space.  Take the unknown.
              state = 2;
              headerChars = new StringBuffer(AppType.getOpenTag()).append(check.toString()).toString().toCharArray();
              trailerChars = AppType.getCloseTag().toCharArray();
              return;
            }
          };
        };
      };
      if ((check.length() >= 5 && atSpace) || (check.length() >= 6)) {
        if (check.toString().startsWith("<xal") || check.toString().startsWith("<nxml")) {
          if (c == '>') {
            //---- We Check URL...
            String ts = check.toString();
            // An attribute counts only after the tag name, at index 4 for "<xal" and 5 for
            // "<nxml".
            int min_ts = atSpace ? 4 : 5;
            int xi = ts.indexOf(" xmlns=");
            boolean urlfault = false;
            // nxml is wrapped for any xmlns attribute; xal only for a default xmlns= not starting
            // with the expected namespace URI. Prefixed xmlns: on xal is not examined.
            if ((!atSpace && (ts.indexOf(" xmlns:") >= min_ts)) || (xi >= min_ts)) {
              //---- A namespace was given: only the official one on <xal is accepted
              if (!atSpace) {
                urlfault = true;
              } else if (!ts.substring(xi).startsWith(" xmlns=\"http://openxal.org/")) {
                //------- Found an X but not an official X
                urlfault = true;
              };
            };
            if (urlfault) {
              state = 2;
              headerChars = new StringBuffer(AppType.getOpenTag()).append(check.toString()).toString().toCharArray();
              trailerChars = AppType.getCloseTag().toCharArray();
            } else {
              state = 0;
              headerChars = check.toString().toCharArray();
              trailerChars = new char[0];
            };
            return;
          };
          // Keep collecting attributes until '>'; the whole tag becomes part of headerChars.
          continue;
        };
        state = 2;
        headerChars = new StringBuffer(AppType.getOpenTag()).append(check.toString()).toString().toCharArray();
        trailerChars = AppType.getCloseTag().toCharArray();
        continue;
      };
    };
  }
}
