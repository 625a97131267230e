/*
 * Fetches a path from one fixed host and port by writing an HTTP/1.0 GET to a raw socket and
 * parsing the reply by hand, keeping the socket open between calls. fetch connects on first use,
 * reads the header byte by byte until a CRLF blank line, takes any Content-Length, then reads the
 * body in buffered chunks into the array that getBody returns. Any failure closes the socket and
 * re-enters fetch recursively. retryCount is shared across those calls and reset once an attempt
 * succeeds or the retries run out.
 */
package sun.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class HttpFetcher implements Runnable {
    /**
     * With 3, one fetch makes at most four attempts: the first at retryCount 0, then three retries
     * that raise it to 1, 2 and 3 before fetch returns false.
     */
    private int maxRetries = 3;
    private int bufferSize = 16384;
    private int retryCount = 0;
    private byte[] buffer = null;
    /**
     * Replaced only on success, so after a failed fetch getBody still returns the previous body,
     * or null if no fetch has succeeded yet.
     */
    private byte[] body = null;
    /**
     * Cleared at the start of each fetch. It then holds the status line and header, one char per
     * byte, and is searched for the blank line and the Content-Length.
     */
    private StringBuffer rawResponse = null;
    private StringBuffer errorLog = null;
    private SocketConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private String host = null;
    private ByteArrayOutputStream bodyStream = null;
    private int port;
    public long lastRequestTime = 0;

    public HttpFetcher(String host, int port) {
        this.rawResponse = new StringBuffer();
        this.errorLog = new StringBuffer();
        this.buffer = new byte[this.bufferSize];
        this.host = host;
        this.port = port;
    }

    public final boolean fetch(String path) {
        boolean headerDone = false;
        this.rawResponse.setLength(0);
        // Stays -1 when there is no Content-Length header. Since received starts at 0 and only
        // grows, the loop then runs until the server ends the stream.
        int contentLength = -1;
        int received = 0;

        try {
            if (this.connection == null) {
                System.out.println("Using New Connection");
                this.connection = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString());
                this.connection.setSocketOption(SocketConnection.KEEPALIVE, 5);
                this.inputStream = this.connection.openInputStream();
                this.outputStream = this.connection.openOutputStream();
            }

            this.outputStream.write(new StringBuffer().append("GET ").append(path).append(" HTTP/1.0\r\nHost: ").append(this.host).append(":").append(this.port).append("\r\nUser-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; FunWebProducts; Maxthon; .NET CLR 1.1.4322; InfoPath.1)\r\nAccept: */*\r\nConnection: Keep-Alive\r\n\r\n").toString().getBytes());
            System.out.println(new StringBuffer().append("GET ").append(path).toString());
            this.outputStream.flush();
            this.lastRequestTime = System.currentTimeMillis();
            int read;
            // A -1 on the first byte means the reused socket was closed by the peer, so it is
            // dropped and the request is resent on a new connection.
            if ((read = this.inputStream.read()) == -1) {
                this.closeConnection();
                if (this.retryCount < this.maxRetries) {
                    ++this.retryCount;
                    return this.fetch(path);
                } else {
                    this.retryCount = 0;
                    return false;
                }
            } else {
                this.rawResponse.append((char)read);
                this.bodyStream = new ByteArrayOutputStream();

                // counts consecutive line breaks to detect the end of the header block
                int newlines = 0;
                // Also ends when the body reaches Content-Length, so "Content-Length: 0" exits
                // right after the header with an empty body.
                while (read != -1 && received != contentLength) {
                    if (headerDone) {
                        int count;
                        // Takes what is already buffered, capped at bufferSize, and blocks on one
                        // byte when nothing is available. For example, 20000 available bytes are
                        // read as at most 16384 now and the rest on later passes.
                        if ((count = this.inputStream.available()) > this.bufferSize) {
                            count = this.inputStream.read(this.buffer, 0, this.bufferSize);
                        } else if (count > 0) {
                            count = this.inputStream.read(this.buffer, 0, count);
                        } else {
                            count = this.inputStream.read(this.buffer, 0, 1);
                        }

                        if (count == -1) {
                            read = count;
                        } else {
                            this.bodyStream.write(this.buffer, 0, count);
                            this.bodyStream.flush();
                            received += count;
                        }
                    } else {
                        if ((read = this.inputStream.read()) == -1) {
                            this.closeConnection();
                            if (this.retryCount < this.maxRetries) {
                                ++this.retryCount;
                                return this.fetch(path);
                            }

                            this.retryCount = 0;
                            return false;
                        }

                        this.rawResponse.append((char)read);
                        // A CR leaves the counter alone and any other character resets it, so
                        // "\r\n\r\n" brings it to 2 while a single "\r\n" between header lines
                        // reaches only 1.
                        if (read == '\n') {
                            ++newlines;
                        }

                        if (read != '\r' && read != '\n') {
                            newlines = 0;
                        }

                        if (newlines >= 2) {
                            String header;
                            // Bare LF line ends can also bring the counter to 2, so the literal
                            // CRLF blank line is checked before the header counts as done.
                            if ((header = this.rawResponse.toString()).indexOf("\r\n\r\n") != -1) {
                                headerDone = true;
                                int lengthPos;
                                if ((lengthPos = header.toLowerCase().indexOf("content-length:")) != -1) {
                                    // Offset 15 skips the 15 characters of "content-length:", and
                                    // the value runs to the next CRLF, so "Content-Length:
                                    // 512\r\n" gives 512.
                                    contentLength = Integer.parseInt(header.substring(lengthPos + 15, header.indexOf("\r\n", lengthPos)).trim());
                                }
                            }
                        }
                    }

                    if (received == contentLength) {
                        System.out.print(new StringBuffer().append(received).append(" ").append(contentLength).toString());
                        System.out.print("break");
                    }
                }

                this.body = this.bodyStream.toByteArray();
                System.out.println(new StringBuffer().append("\r\nEnd Download").append(this.getBody().length).toString());
                this.retryCount = 0;
                this.bodyStream.close();
                this.bodyStream = null;
                System.gc();
                return true;
            }
        } catch (Exception e) {
            // Any exception, a bad Content-Length number included, is logged and then retried on a
            // fresh connection, the same way as a closed socket.
            this.errorLog.append(new StringBuffer().append(e.toString()).append("\r\n").toString());
            e.printStackTrace();
            this.closeConnection();
            if (this.retryCount < this.maxRetries) {
                ++this.retryCount;
                return this.fetch(path);
            } else {
                this.retryCount = 0;
                return false;
            }
        }
    }

    // closes the socket and its streams, so that the next fetch opens a new connection
    private void closeConnection() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e) {
        }
        // Close errors are swallowed above, so these fields are cleared whatever the close calls
        // did.
        this.connection = null;
        this.inputStream = null;
        this.outputStream = null;
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final void run() {
    }
}
