/*
 * Parses a multipart byte stream through a refillable buffer, where buffer[position, limit) holds
 * the unread bytes. readBodyData and discardBodyData copy or skip bytes up to the next delimiter
 * and leave position on it. readBoundary must follow one of them; it reports whether another part
 * follows, which readHeaders and a body read then handle. The delimiter is CRLF, BOUNDARY_PREFIX
 * and the token; without a token it is learned from the first delimiter line seen.
 * checkFinalBoundary is a separate probe that also collects the bytes it skips for getBodyData.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class MultipartParser2 {
   private final static byte[] HEADER_SEPARATOR = { 13, 10, 13, 10 };
   private final static byte[] CRLF = { 13, 10 };
   private final static byte[] BOUNDARY_PREFIX = { 45, 45 };
   private InputStream input;
   private int boundaryLength;
   /**
    * Trailing bytes held back on each refill, so a delimiter cut by the buffer edge is still
    * matched after the refill; with a token it is boundaryLength minus one.
    */
   private int keepLength;
   private byte[] boundary;
   private int bufSize;
   private byte[] buffer;
   private int position;
   private int limit;
   private String headerEncoding;
   /**
    * True until the delimiter has been learned from the stream; locateBoundary clears it.
    */
   private boolean awaitingBoundary = false;
   private ReusableBuffer bodyData = null;
   private ReusableBuffer reader;
   private boolean collectingBody = false;

   public MultipartParser2(InputStream input, byte[] boundaryToken, int bufSize) {
      this.input = input;
      this.bufSize = bufSize;
      this.buffer = new byte[bufSize];
      this.reader = ReusableBuffer.createDefault();
      if(boundaryToken == null || boundaryToken.length == 0) {
         // no token given: the boundary is taken from the first delimiter line found in the stream
         this.awaitingBoundary = true;
         this.boundary = new byte[4];
         this.boundaryLength = 4;
         this.keepLength = 73;
      } else {
         this.boundary = new byte[boundaryToken.length + 4];
         this.boundaryLength = boundaryToken.length + 4;
         this.keepLength = boundaryToken.length + 3;
      }

      // The first four bytes equal CRLF followed by BOUNDARY_PREFIX, so a delimiter only matches
      // right after a line break.
      this.boundary[0] = 13;
      this.boundary[1] = 10;
      this.boundary[2] = 45;
      this.boundary[3] = 45;
      if(!this.awaitingBoundary) {
         System.arraycopy(boundaryToken, 0, this.boundary, 4, boundaryToken.length);
      }

      this.position = 0;
      this.limit = 0;
   }

   public MultipartParser2(InputStream input, byte[] boundaryToken) {
      this(input, boundaryToken, 4096);
   }

   public void setHeaderEncoding(String headerEncoding) {
      this.headerEncoding = headerEncoding;
   }

   /**
    * bodyData is set only by checkFinalBoundary, so calling this earlier throws
    * NullPointerException.
    */
   public byte[] getBodyData() {
      return this.bodyData.toArray();
   }

   public byte readByte() throws IOException, DecodeException {
      if(this.position == this.limit) {
         this.position = 0;
         this.limit = this.fillBuffer(this.input, this.buffer, this.position, this.bufSize);
         if(this.limit == -1) {
            throw new IOException("No more data is available");
         }
      }

      return this.buffer[this.position++];
   }

   public boolean readBoundary() throws ConfigException, DecodeException {
      byte[] marker = new byte[2];
      // Skips the delimiter that locateBoundary found at position; all of it is in the buffer,
      // because a match is only reported when every byte lies below limit.
      this.position += this.boundaryLength;

      try {
         marker[0] = this.readByte();
         marker[1] = this.readByte();
         boolean hasMoreParts;
         // The two bytes after the delimiter decide: BOUNDARY_PREFIX marks the closing delimiter
         // and returns false, CRLF means another part follows, and anything else is an error.
         if(arrayPrefixEquals(marker, BOUNDARY_PREFIX, 2)) {
            hasMoreParts = false;
         } else {
            if(!arrayPrefixEquals(marker, CRLF, 2)) {
               throw new ConfigException(this, "Unexpected characters follow a boundary");
            }

            hasMoreParts = true;
         }

         return hasMoreParts;
      } catch (IOException e) {
         throw new ConfigException(this, "Stream ended unexpectedly");
      }
   }

   public void setBoundary(byte[] boundaryToken) throws ResourceIOException {
      // Only a token of the current length fits the delimiter array; it replaces the bytes after
      // the four-byte prefix.
      if(boundaryToken.length != this.boundaryLength - 4) {
         throw new ResourceIOException(this, "The length of a boundary token can not be changed");
      } else {
         System.arraycopy(boundaryToken, 0, this.boundary, 4, boundaryToken.length);
      }
   }

   public String readHeaders() throws ConfigException, DecodeException {
      int matched = 0;
      byte[] current = new byte[1];
      ByteArrayOutputStream headers = new ByteArrayOutputStream();
      int maxHeaderSize = 10240;
      int count = 0;

      // Matches HEADER_SEPARATOR byte by byte in sequence; any mismatching byte resets the match
      // count to zero.
      while(matched < HEADER_SEPARATOR.length) {
         try {
            current[0] = this.readByte();
         } catch (IOException e) {
            throw new ConfigException(this, "Stream ended unexpectedly");
         }

         ++count;
         if(current[0] == HEADER_SEPARATOR[matched]) {
            ++matched;
            if(count == 2) {
               break;
            }
         } else {
            matched = 0;
         }

         // Bytes past the 10240th are consumed and still checked for the separator but not kept,
         // so the returned text is capped while the stream moves past the whole block.
         if(count <= maxHeaderSize) {
            headers.write(current[0]);
         }
      }

      String result = null;
      if(this.headerEncoding != null) {
         try {
            result = headers.toString(this.headerEncoding);
         } catch (UnsupportedEncodingException e) {
            result = headers.toString();
         }
      } else {
         result = headers.toString();
      }

      return result;
   }

   public int readBodyData(OutputStream output) throws IOException, DecodeException {
      boolean done = false;
      int total = 0;

      while(!done) {
         int boundaryPos = this.locateBoundary();
         int kept;
         int read;
         if(boundaryPos != -1) {
            output.write(this.buffer, this.position, boundaryPos - this.position);
            total += boundaryPos - this.position;
            this.position = boundaryPos;
            done = true;
         } else {
            // keep the tail that may hold the start of a boundary
            kept = this.limit - this.position > this.keepLength?this.keepLength:this.limit - this.position;
            // Example: token length 10 gives boundaryLength 14 and keepLength 13. With position 0,
            // limit 4096 and no match, 4083 bytes are written, the last 13 move to the front, and
            // up to 4083 new bytes are read after them.
            output.write(this.buffer, this.position, this.limit - this.position - kept);
            total += this.limit - this.position - kept;
            System.arraycopy(this.buffer, this.limit - kept, this.buffer, 0, kept);
            this.position = 0;
            read = this.fillBuffer(this.input, this.buffer, kept, this.bufSize - kept);
            if(read == -1) {
               // At end of stream the held-back tail is still written before the error, though it
               // is not added to the returned total.
               output.write(this.buffer, 0, kept);
               output.flush();
               throw new ConfigException(this, "Stream ended unexpectedly");
            }

            this.limit = kept + read;
         }
      }

      output.flush();
      return total;
   }

   public int discardBodyData() throws IOException, DecodeException {
      boolean done = false;
      int total = 0;

      while(!done) {
         int boundaryPos = this.locateBoundary();
         int kept;
         int read;
         if(boundaryPos != -1) {
            total += boundaryPos - this.position;
            this.position = boundaryPos;
            done = true;
            // While collectingBody is set, buffer bytes from index 0 up to the delimiter, or up to
            // the held-back tail, are appended to bodyData.
            if(boundaryPos > 0 && this.collectingBody) {
               this.bodyData.asOutputStream().write(this.buffer, 0, boundaryPos);
            }
         } else {
            kept = this.limit - this.position > this.keepLength?this.keepLength:this.limit - this.position;
            total += this.limit - this.position - kept;
            if(this.limit - kept > 0 && this.collectingBody) {
               this.bodyData.asOutputStream().write(this.buffer, 0, this.limit - kept);
            }

            System.arraycopy(this.buffer, this.limit - kept, this.buffer, 0, kept);
            this.position = 0;
            read = this.fillBuffer(this.input, this.buffer, kept, this.bufSize - kept);
            if(read == -1) {
               throw new ConfigException(this, "Stream ended unexpectedly");
            }

            this.limit = kept + read;
         }
      }

      return total;
   }

   public boolean checkFinalBoundary() throws IOException, DecodeException {
      // search without the leading CRLF so a boundary at the very start is found
      System.arraycopy(this.boundary, 2, this.boundary, 0, this.boundary.length - 2);
      this.boundaryLength = this.boundary.length - 2;
      // A fresh bodyData receives the bytes skipped before the delimiter, readable afterwards
      // through getBodyData.
      this.bodyData = ReusableBuffer.createDefault();
      this.collectingBody = true;

      try {
         this.discardBodyData();
         // Returns true when CRLF follows the delimiter, and false when BOUNDARY_PREFIX follows or
         // when a ConfigException ends the search.
         return this.readBoundary();
      } catch (ConfigException e) {
         return false;
      } finally {
         // The finally block shifts the bytes back and restores the leading CRLF, so later
         // searches again need a line break before the delimiter.
         System.arraycopy(this.boundary, 0, this.boundary, 2, this.boundary.length - 2);
         this.boundaryLength = this.boundary.length;
         this.boundary[0] = 13;
         this.boundary[1] = 10;
         this.collectingBody = false;
      }
   }

   public static boolean arrayPrefixEquals(byte[] first, byte[] second, int length) {
      for(int i = 0; i < length; ++i) {
         if(first[i] != second[i]) {
            return false;
         }
      }

      return true;
   }

   protected int indexOfByte(byte value, int from) {
      for(int i = from; i < this.limit; ++i) {
         if(this.buffer[i] == value) {
            return i;
         }
      }

      return -1;
   }

   protected int locateBoundary() {
      int matched = 0;
      // A match may start no later than limit minus boundaryLength, so every compared byte lies in
      // the filled part of the buffer.
      int lastStart = this.limit - this.boundaryLength;

      int pos;
      for(pos = this.position; pos <= lastStart && matched != this.boundaryLength; ++pos) {
         // Jumps to each occurrence of the delimiter's first byte and compares the rest from
         // there; a partial match resumes the search one byte further on.
         pos = this.indexOfByte(this.boundary[0], pos);
         if(pos == -1 || pos > lastStart) {
            return -1;
         }

         for(matched = 1; matched < this.boundaryLength && this.buffer[pos + matched] == this.boundary[matched]; ++matched) {
         }
      }

      if(matched != this.boundaryLength) {
         return -1;
      } else {
         // The outer loop increments pos once more after a full match, so the match began at pos -
         // 1; a match at index 10 leaves pos at 11.
         int start = pos - 1;
         // In discovery mode the four-byte pattern matched the first CRLF followed by
         // BOUNDARY_PREFIX; the line's ending CRLF is sought within a span bounded by lastStart
         // and 74.
         if(this.awaitingBoundary) {
            // take the whole delimiter line as the boundary
            int searchLimit = Math.min(lastStart, 74);
            int lineEnd = 0;

            for(int offset = 0; offset < searchLimit - 1; ++offset) {
               if(this.buffer[start + 2 + offset] == 13 && this.buffer[start + 3 + offset] == 10) {
                  lineEnd = start + 2 + offset;
                  break;
               }
            }

            this.boundary = new byte[lineEnd - start + 2];
            System.arraycopy(this.buffer, start, this.boundary, 0, lineEnd - start);
            this.boundaryLength = lineEnd - start;
            this.keepLength = this.boundary.length - 1;
            this.awaitingBoundary = false;
         }

         return start;
      }
   }

   protected int fillBuffer(InputStream in, byte[] dest, int offset, int length) throws IOException, DecodeException {
      // While HttpConnector reports a request in progress, reads go through reader.readChunk.
      // Otherwise the reader is reset, filled with up to length bytes and copied into dest at
      // offset. Callers treat -1 as end of stream.
      if(HttpConnector.isRequestInProgress()) {
         return this.reader.readChunk(in, dest, offset, length);
      } else {
         this.reader.reset();
         int count = this.reader.readFully(in, length);
         if(count > 0) {
            this.reader.copyTo(dest, offset, count);
         }

         return count;
      }
   }

   public String toString() {
      StringBuffer text = new StringBuffer();
      text.append("boundary='");
      text.append(String.valueOf(this.boundary));
      text.append("'\nbufSize=");
      text.append(this.bufSize);
      return text.toString();
   }
}
