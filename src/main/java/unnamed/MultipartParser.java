package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parser for handling multipart/form-data.
 */
public class MultipartParser {

    /**
     * Parses multipart data from an InputStream.
     * @return A vector of MutableHttpResponse objects, one for each file part
     * and, when no options object is given, for each field part.
     * Field parts carry their part headers; when an options object is given
     * they are handed to it instead of being added to the vector.
     * Parts of a nested multipart/mixed field are added only if they have a filename.
     *
     * @param inStream the InputStream containing the data.
     * @param boundary the boundary string delimiting distinct fields of the data.
     * @param options an optional customization object for use during parsing.
     * @exception IOException if an error occurs reading the stream.
     * @exception DecodeException if an error occurs while decoding the data.
     */
    public Vector parseMultipart(
        InputStream inStream,
        String boundary,
        MultipartOptions options
        )
        throws IOException, DecodeException {
        if (null == inStream) {
            throw new NullPointerException("InputStream parameter");
        }

        Vector items = new Vector();

        boolean continueProcessing = true;
        MultipartParser2 parser = null;
        try {
            byte[] bytes = null;
            // A null boundary is passed to MultipartParser2 as null bytes.
            if (boundary != null) {
                bytes = boundary.getBytes();
            }
            parser = new MultipartParser2(inStream, bytes);
            parser.setHeaderEncoding(this.defaultEncoding);

            for (boolean hasMoreData = parser.checkFinalBoundary(); hasMoreData; hasMoreData = parser.readBoundary()) {

                Hashtable partHeaders = parseHeaders(parser.readHeaders());

                // getFieldName never returns null, so every part enters this branch. Parts without
                // a form-data name get "EmptyHeader" or "StandardHeader".
                if (getFieldName(partHeaders) != null) {
                    // Part is a field or multipart/mixed sub-part.
                    MutableHttpResponse part;

                    String contentType = getHeader(partHeaders, "Content-type");
                    if (contentType != null && contentType.startsWith("multipart/mixed")) {
                        // The part is a nested multipart form; read its parts
                        // with the nested boundary.
                        
                        // First compute the boundary in this case...

                        String contentTypeHeader = contentType;
                        // Everything after "boundary=" is taken as is. Example: "multipart/mixed;
                        // boundary=AaB03x" gives "AaB03x".
                        String newBoundary = contentTypeHeader.substring(contentTypeHeader.indexOf("boundary=") + 9);

                        parser.setBoundary(newBoundary.getBytes());
                        for (boolean hasMoreData_0 = parser.checkFinalBoundary(); hasMoreData_0; hasMoreData_0 = parser.readBoundary()) {
                            Hashtable nestedPartHeaders = parseHeaders(parser.readHeaders());
                            // read nested fields

                            if (getFileName(nestedPartHeaders) != null) {
                                // Part is a file.
                                part = createPart();

                                OutputStream outStream = part.getOutputStream();
                                try {
                                    parser.readBodyData(outStream);
                                }
                                finally {
                                    outStream.close();
                                }

                                items.addElement(part);

                            } else {
                                // Part is a field, ignore.
                                parser.discardBodyData();
                            }
                        }
                        // The outer boundary must be restored before the outer loop's
                        // readBoundary, or the next outer part would be searched for with the
                        // nested boundary.
                        parser.setBoundary(bytes);
                    } else if (getFileName(partHeaders) == null) {
                        // Part is a field.
                        part = createPart();

                        OutputStream outStream = part.getOutputStream();
                        try {
                            parser.readBodyData(outStream);
                        }
                        finally {
                            outStream.close();
                        }

                        // process the part headers
                        for (Enumeration e = partHeaders.keys(); e.hasMoreElements();) {
                            String name = (String)e.nextElement();
                            String value = (String)partHeaders.get(name);
                            // Each header of a field part is copied onto the part, with repeated
                            // headers already merged by parseHeaders.
                            part.addHeader(name, value);
                        }

                        // Check for customization callback.
                        if (options != null) {
                            // Once onNextPart returns false, later field parts are still read from
                            // the stream but are neither passed on nor added to the result.
                            if (continueProcessing == true) {
                                continueProcessing = options.onNextPart(part);
                            }
                        } else {
                            items.addElement(part);
                        }
                    } else {
                        // Part is a file.
                        part = createPart();

                        OutputStream outStream = part.getOutputStream();
                        try {
                            parser.readBodyData(outStream);
                        }
                        finally {
                            outStream.close();
                        }

                        items.addElement(part);
                    }
                } else {
                    // We just ignore this piece of data.
                    parser.discardBodyData();
                }
            }
        } catch (IOException ex) {
            // The options object is told of the failure, and the same exception is still thrown to
            // the caller.
            if (options != null) {
                options.onException(ex);
            }
            throw ex;
        } finally {
            if (parser != null){
                // Runs on success and on failure, so getBuffer reflects the parser's body data
                // even after an exception.
                setBuffer(parser.getBodyData());
            }
        }

        return items;
    }


    /**
     * Purpose:  Determine the name of the file in part headers
     * (if any)
     */
    protected String getFileName(Hashtable headers) {
        String fileName = null;

        String disposition = getHeader(headers, "Content-disposition");

        if (null != disposition) {

            // "attachment" dispositions are treated the same as "form-data".

            if (disposition.startsWith("form-data")
            || (disposition.startsWith("attachment"))
            ) {
                
                // The offset 10 is the length of filename=" . Example: form-data; name="f";
                // filename=" a.txt " gives "a.txt". An empty filename="" gives "", which still
                // counts as a file.
                int index = disposition.indexOf("filename=\"");

                int endIndex = disposition.indexOf('\"', index + 10);
                if (index != -1 && endIndex != -1) {
                    fileName = disposition.substring(index + 10, endIndex).trim();
                }

            }
        }

        return fileName;
    }


    /**
     * Purpose:  Determine the field name of this part (if any)
     * based on its headers
     */
    protected String getFieldName(Hashtable headers) {

        String fieldName = null;

        String disposition = getHeader(headers, "Content-disposition");

        if (null != disposition) {

            if (disposition.startsWith("form-data")) {

                // The offset 6 is the length of name=" . Example: form-data; name="user" gives
                // "user". Unlike the file name, it is not trimmed.
                int index = disposition.indexOf("name=\"");

                int endIndex = disposition.indexOf('\"', index + 6);
                if (index != -1 && endIndex != -1) {
                    fieldName = disposition.substring(index + 6, endIndex);
                }

            }
        }

        if (null == fieldName) {
            if (headers.size() == 0) {
                fieldName = "EmptyHeader";
            } else {
                fieldName = "StandardHeader";
            }
        }
        
        return fieldName;
    }

    /**
     * Creates a new part to hold the data of one item.
     */
    protected MutableHttpResponse createPart() {
        return HttpFactory.createConnection();
    }


    /**
     * Converts a set of raw multipart mime headers (read as ASCII bytes,
     * stored in the String parameter) into a hashtable.
     */
    protected  Hashtable parseHeaders(String readHeaders) {
        Hashtable headers = new Hashtable();
        // Each header line must fit in 1024 chars, including its CRLF.
        char[] charData = new char[1024];
        int charCounter;
        boolean headersDone = false;

        try {
            int inBufferCounter = 0;
            while (!headersDone) {
                charCounter = 0;

                // Get the line.
                while (charCounter < 2
                    || charData[charCounter - 2] != '\r'
                    || charData[charCounter - 1] != '\n') {
                    // Running past the end of the string, or filling the line buffer, throws
                    // IndexOutOfBoundsException. The catch below then ends parsing and returns the
                    // headers stored so far.
                    charData[charCounter++] = readHeaders.charAt(inBufferCounter++);
                }

                // Drops the trailing CRLF. A blank line is the end of the headers.
                String header = new String(charData, 0, charCounter - 2);

                if (header.equals("")) {
                    headersDone = true;
                } else {
                    // Lines without a colon are skipped.
                    if (header.indexOf(':') == -1)
                        continue;
                    String headerName  = header.substring(0, header.indexOf(':')).trim();
                    String headerValue = header.substring(header.indexOf(':') + 1).trim();
                    //
                    // store this multi-valued header if the headername already exists
                    // in the headers hashtable
                    //
                    if (getHeader(headers, headerName) != null) {
                        // Repeated headers are joined with a comma. Example: "Accept: a" and then
                        // "Accept: b" are stored as "a,b".
                        String newHeaderValue = new StringBuffer().append(getHeader(headers, headerName))
                                                              .append(',')
                                                              .append(headerValue)
                                                              .toString();
                        headers.put(headerName,newHeaderValue);
                    }
                    else {
                        headers.put(headerName, headerValue);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
		}
        return headers;
    }

    /**
     * Purpose: Returns the value of a header from a hashtable.
     */
    protected final String getHeader(Hashtable headers, String name) {
        // Tries an exact key first, then a case-insensitive scan, so "Content-type" finds
        // "Content-Type".
        String key = name.trim();
        String value = (String) headers.get(key);
        if (value == null) {
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                if (k.equalsIgnoreCase(key)) {
                    return (String) headers.get(k);
                }
            }
        }
        return value;
    }
    
    /**
     * This is getBuffer method, which returns buffer byte[] field
     *
     * @return the byte[] artifact.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Sets the buffer byte[] field.
     */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    private long contentLength = -1;

    private String defaultEncoding;

    private byte[] buffer = null;

}
