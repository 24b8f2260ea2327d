/*
 * Reads an HTTP response from one socket. openStream parses the status line and headers into the
 * HttpURLConnection, then wraps the body bytes already buffered in a CachedInputStream, and
 * moreData later pushes further body into that stream, either raw or decoded from chunked transfer
 * encoding. Header parsing and chunk decoding share one byte array, each with its own index
 * fields, and openStream hands the header scanner's position over to the chunk decoder. A
 * ConnectionManager slot is taken in the constructor and released by close, or by finalize if
 * close never ran.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

class SocketConnection implements ManagedConnection {
    private InputStream input;
    private OutputStream output;
    private Socket socket;
    /**
     * Cleared when the socket is closed; while false, openStream reads nothing and returns null.
     */
    private boolean readable;

    /**
     * Starts at 8 KB; compactBuffer may double it and readChunk may replace it with a fresh
     * 4096-byte array.
     */
    private byte[] buffer;
    /**
     * Header-scan cursor: bytes before lineStart have been handed to the connection, and bytes
     * from dataEnd on have not been read yet.
     */
    private int scanPos;
    private int dataEnd;
    private int lineStart;
    // 0 = status line, 1 = header lines, 2 = headers complete
    private int lineState;
    /**
     * Set after a line has been passed on, so openStream skips that line's CR and LF before
     * parsing resumes.
     */
    private boolean atLineStart;
    private HttpURLConnection connection;
    /**
     * Created by the first successful openStream and returned unchanged by later calls.
     */
    private CachedInputStream cachedStream;

    private CacheManager cacheManager;

    private boolean chunked;
    /**
     * With readStart, marks the chunk decoder's window: unread bytes lie from readStart up to
     * bufferEnd.
     */
    private int bufferEnd;
    private int readStart;
    /**
     * Set when no chunk header can be found or the window runs past the array; it ends readChunk's
     * loop without a chunk.
     */
    private boolean bufferFull;
    private boolean chunkComplete;
    /**
     * Set by a zero-length chunk, after which readChunk always returns null.
     */
    private boolean lastChunk;

    /**
     * True while this object holds a ConnectionManager slot, so close and finalize release it only
     * once.
     */
    private boolean registered;

    /**
     * A newline followed by a space or tab is a folded continuation of the same header, and a
     * newline followed by another line end is the blank line that ends the headers. For "Host:
     * a\r\n\r\n" scanned from 0, the LF at 8 sets doubleNL, the CR at 9 is seen next, scanPos
     * jumps to 11 and lineState becomes 2.
     */
    private void parseHeaderLines() {

        boolean doubleNL = false;
        byte nextChar;

        while (scanPos < dataEnd) {
            nextChar = buffer[scanPos];
            if (doubleNL) {
                if ((nextChar != ' ') && (nextChar != '\t')) {
                    if (nextChar == '\r') {
                        scanPos = scanPos + 2;
                        lineState = 2;
                        break;
                    } else if (nextChar == '\n') {
                        scanPos++;
                        lineState = 2;
                        break;
                    } else {
                        // Any other byte starts the next header: step back onto the LF so this
                        // line ends there, and openStream skips that LF because atLineStart is
                        // set.
                        scanPos--;
                        break;
                    }
                }
                doubleNL = false;
            }

            if (nextChar == '\n') {
                doubleNL = true;
            }
            scanPos++;

            // With one byte left, read more into the array tail so the byte after a newline can be
            // inspected; a failed read is ignored and the loop then stops at dataEnd.
            if (scanPos == dataEnd - 1) {
                int read = -1;
                try {
                    read = input.read(buffer, dataEnd, buffer.length - dataEnd);
                } catch (IOException x) {
                }
                if (read > 0) {
                    dataEnd = dataEnd + read;
                }
            }
        }

        if (scanPos <= dataEnd) {
            // lineStart still sits on the previous line's terminator, so the text may start with
            // CR or LF bytes; after the blank line it also holds the last header and its
            // terminators.
            String line = new String(buffer, lineStart, scanPos - lineStart);
            connection.parseHeaderLine(line);
            lineStart = scanPos;
            if (lineState == 2) {
                atLineStart = false;
            } else {
                atLineStart = true;
            }
        }
    }

    /**
     * scanPos stays at dataEnd when no CR or LF has arrived yet, so the next read continues the
     * same line.
     */
    private void parseStatusLine() {
        byte next;

        while (scanPos < dataEnd) {
            next = buffer[scanPos];
            if ((next == 10) || (next == 13)) {
                break;
            }

            scanPos++;
        }

        if (scanPos < dataEnd) {
            try {
                String line = new String(buffer, lineStart, scanPos - lineStart);
                connection.parseStatus(line);
            } catch (Exception ex) {
                // A status line that parseStatus rejects is only printed, and parsing still moves
                // on to the headers.
                ex.printStackTrace();
            }
            lineStart = scanPos;
            atLineStart = true;
            lineState = 1;
        }
    }

    // Locates the chunk at offset; chunk[0] and chunk[1] receive the data bounds.
    // A negative result is the number of bytes still missing.
    private synchronized int parseChunkHeader(int offset, int end, int[] chunk) {
        int i = offset;
        boolean foundMarker = false;
        int headerLength;
        String lengthString;
        int chunkLength;

        // One byte cannot hold a CRLF, so more data is needed.
        if (offset == end - 1) {
            return 0;
        }

        if (end > buffer.length) {
            bufferFull = true;
            return 0;
        }
        while ((!foundMarker) && (i < buffer.length - 1) && (i < end - 1)) {
            if ((buffer[i] == '\r') && (buffer[i + 1] == '\n')) {
                foundMarker = true;
            } else {
                i++;
            }
        }

        if (! foundMarker) {
            // Eight or more bytes with no CRLF are not read as a header; bufferFull ends
            // readChunk's loop.
            if (end - offset >= 8) {
                bufferFull = true;
            }
            return 0;
        }

        headerLength = i + 2 - offset;
        chunk[0] = i + 2;

        lengthString = new String(buffer, offset, i - offset).trim();

        chunkLength = 0;
        // The trimmed text before the CRLF is read as hexadecimal; unparsable, negative or
        // offset-overflowing values become 0, which marks the last chunk.
        try {
            chunkLength = Integer.valueOf(lengthString, 16).intValue();
        } catch (Exception ignored) {
        }
        if ((chunkLength < 0) || (chunkLength > Integer.MAX_VALUE - (i + 2))) {
            chunkLength = 0;
        }

        if (chunkLength == 0) {
            lastChunk = true;
        }
        chunk[1] = i + 2 + chunkLength;

        // For "5\r\nhello\r\n" at offset with end ten bytes later, data spans offset+3 to offset+8
        // and 7 received minus length 5 gives 2; with only "5\r\nhel" the result is -2.
        int received = end - (offset + headerLength);
        int result = -1 * (chunkLength - received);

        if (result == 0) {
            chunkComplete = true;
        }

        // readChunk passes readStart as offset, and a found CRLF puts end at least two past it, so
        // the right side is negative and readChunk always gets result here.
        if (chunkLength + i > readStart - end) {
            return result;
        }
        return offset + chunkLength + headerLength;
    }

    /**
     * Moves the unread bytes to the front, doubling the array when they fill more than half of it:
     * in an 8192-byte array with readStart 1000 and bufferEnd 6000, 5000 bytes go to a new
     * 16384-byte array and bufferEnd becomes 5000.
     */
    private synchronized void compactBuffer() {
        byte[] old = buffer;
        if (bufferEnd - readStart > buffer.length / 2) {
            buffer = new byte[buffer.length * 2];
        }
        System.arraycopy(old, readStart, buffer, 0, bufferEnd - readStart);
        bufferEnd = bufferEnd - readStart;
        readStart = 0;
    }

    /**
     * Compacts when the request does not fit, clamps it to the free tail and reads once, which may
     * return fewer bytes; the result is the count or -1 at end of stream.
     */
    private synchronized int fillBuffer(int readEstimate) throws IOException {
        int read = -1;
        if (readEstimate > (buffer.length - bufferEnd)) {
            compactBuffer();
        }
        if (readEstimate > (buffer.length - bufferEnd)) {
            readEstimate = buffer.length - bufferEnd;
        }

        read = input.read(buffer, bufferEnd, readEstimate);
        if (read != -1) {
            bufferEnd = bufferEnd + read;
        }
        return read;
    }

    /**
     * Reads from the socket until the next chunk's data is fully buffered and returns a copy of
     * just that data; null means not chunked, the last chunk, end of stream or bufferFull.
     */
    private synchronized byte[] readChunk() throws IOException {
        int[] chunkLocation;
        int read;
        byte[] result;
        int located;
        int filled;

        if (!chunked) {
            return null;
        }

        if (lastChunk) {
            return null;
        }

        bufferFull = false;
        chunkComplete = false;
        chunkLocation = new int[2];

        while ((!chunkComplete) && (!bufferFull)) {
            located = parseChunkHeader(readStart, bufferEnd, chunkLocation);
            if (lastChunk) {
                return null;
            }

            // Copy only when no bytes are missing: a positive surplus, or zero with chunkComplete
            // set.
            if ((located <= 0) && ((located < 0) || (!chunkComplete))) {
            } else {
                result = new byte[chunkLocation[1] - chunkLocation[0]];
                System.arraycopy(buffer, chunkLocation[0], result, 0,
                                 (chunkLocation[1] - chunkLocation[0]));

                // readStart moves to the chunk end before filling, so a compaction inside
                // fillBuffer keeps the unread tail and rebases readStart with it.
                readStart = chunkLocation[1];
                if ((bufferEnd - readStart) < 100) {
                    fillBuffer(16000);
                }

                // Steps over the CRLF that follows the chunk data.
                readStart = readStart + 2;
                return result;
            }

            // The header itself is incomplete: compact and read up to 500 more bytes, or start a
            // fresh 4096-byte array when nothing is left unread.
            if ((located == 0) && (!bufferFull) && (! chunkComplete)) {
                if (readStart != bufferEnd) {
                    compactBuffer();
                    filled = fillBuffer(500);
                    if (filled == -1) {
                        return null;
                    }
                } else {
                    buffer = new byte[4096];
                    read = input.read(buffer, 0, 4096);
                    bufferEnd = read;
                    readStart = 0;
                    if (read == -1) {
                        return null;
                    }
                }
            }

            // Compact when bufferEnd plus the missing count exceeds the array, then request
            // exactly the missing bytes.
            if (located < 0) {
                if (bufferEnd - located > buffer.length) {
                    compactBuffer();
                }
                filled = fillBuffer(-located);
                if (filled == -1) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Prints the rest of the stream between markers, in blocks of up to 1,000,000 bytes; each
     * block's string covers the whole array, and trim drops the zero bytes past the read count.
     */
    private void dumpStream(InputStream stream, byte[] data, int length) {
        byte[] temp = null;
        int result = 0;
        Vector v = new Vector();
        while (result != -1) {
            try {
                temp = new byte[1000000];
                result = stream.read(temp, 0, 1000000);
                if (result != -1) {
                    String x = new String(temp).trim();
                    v.addElement(x);
                }
            } catch (IOException e) {
            }
        }

        System.out.println("String dump starts");
        for (int i = 0; i < v.size(); i++) {
            String s = (String) v.elementAt(i);
            System.out.print(s);
        }
        System.out.println("String dump ends");

    }

    /**
     * Returns null if the socket is closed or the peer stops sending before the blank line that
     * ends the headers.
     */
    synchronized InputStream openStream(HttpURLConnection connection) throws IOException {
        byte[] firstChunk = null;
        this.connection = connection;

        if (cachedStream != null) {
            return cachedStream;
        }
        connection.setOutput(output);

        while (! (lineState == 2)) {
            // At the array end the unfinished line is moved to the front: with lineStart 8000 in
            // 8192 bytes, 192 bytes move and scanPos and dataEnd become 192.
            if (scanPos == buffer.length) {
                System.arraycopy(buffer, lineStart, buffer, 0, scanPos - lineStart);
                scanPos = buffer.length - lineStart;
                lineStart = 0;
                dataEnd = scanPos;
            }

            int read = 0;
            try {
                if (readable) {
                    read = input.read(buffer, dataEnd, buffer.length - dataEnd);
                }
            } catch (IOException x) {
                read = -1;
            }
            if (read <= 0) {
                return null;
            } else {
                dataEnd = dataEnd + read;
                while ((scanPos < dataEnd) && (! (lineState == 2))) {
                    // atLineStart is cleared only once a byte of the next line is present, so a
                    // terminator split across reads is finished after the next read.
                    if (atLineStart) {
                        if (buffer[scanPos] == '\r') {
                            scanPos++;
                        }

                        if ((scanPos < dataEnd) && (buffer[scanPos] == '\n')) {
                            scanPos++;
                        }

                        if (scanPos < dataEnd) {
                            atLineStart = false;
                        }

                    } else if (lineState == 0) {
                        parseStatusLine();
                    } else if (lineState == 1) {
                        parseHeaderLines();
                    }
                }
            }
        }

        String key = "";
        int i = 1;
        while (key != null && (! chunked)) {
            key = connection.getHeaderFieldKey(i);
            if (key != null && key.equalsIgnoreCase("Transfer-Encoding")) {
                String value = connection.getHeaderField(i);
                if (value != null && (value.equalsIgnoreCase("chunked"))) {
                    chunked = true;
                    // The bytes left unread after the headers become the chunk decoder's window.
                    readStart = scanPos;
                    bufferEnd = dataEnd;
                    firstChunk = readChunk();
                }
            }
            i++;
        }

        // Without chunking, body bytes that came with the headers become the stream's first data;
        // with chunking, the first decoded chunk does.
        if (! chunked) {
            cachedStream = new CachedInputStream(connection, cacheManager,this, buffer,
                                                 scanPos, dataEnd - scanPos);
        } else {
            int length = 0;
            if (firstChunk != null) {
                length = firstChunk.length;
            }
            cachedStream = new CachedInputStream(connection, cacheManager,this, firstChunk,
                                                 0, length);
        }
        return cachedStream;
    }

    /**
     * Pushes into the stream built by openStream, which must have run first: up to 4096 raw bytes
     * or one decoded chunk, and false at end of body.
     */
    public synchronized boolean moreData() throws IOException {
        if (!chunked) {
            byte[] temp = new byte[4096];
            int bytesRead = input.read(temp, 0, 4096);

            if (bytesRead != -1) {
                cachedStream.pushData(temp, 0, bytesRead);
                return true;
            } else {
                return false;
            }
        } else {
            byte[] temp = readChunk();
            if (temp != null) {
                cachedStream.pushData(temp, 0, temp.length);
                return true;
            }
            return false;
        }
    }

    /**
     * Keeps the ConnectionManager slot: registered stays true, so close or finalize still releases
     * it.
     */
    synchronized void closeSocket(HttpURLConnection connection) throws IOException {
        socket.close();
        readable = false;
    }


    public void finalize() {
        if (registered){
            registered = false;
            ConnectionManager.releaseConnection();
        }
    }

    public synchronized void close() throws IOException {
        if (registered){
            ConnectionManager.releaseConnection();
        }
        registered = false;
        socket.close();
        readable = false;
    }

    SocketConnection(CacheManager cacheManager, Socket theSocket)
        throws IOException {

        buffer = new byte[8 * 1024];

        scanPos = 0;
        dataEnd = 0;
        lineStart = 0;
        lineState = 0;
        atLineStart = false;

        chunkComplete = false;
        lastChunk = false;

        registered = false;

        // The slot is taken before registered is set, so finalize releases nothing if acquiring
        // throws, but does release it if opening the socket streams fails.
        ConnectionManager.acquireConnection();
        registered = true;

        this.cacheManager = cacheManager;
        socket = theSocket;
        input = socket.getInputStream();
        output = socket.getOutputStream();
        readable = true;
    }
}
