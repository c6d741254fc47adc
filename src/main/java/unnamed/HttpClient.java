package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP POST at a time to the account's server URL (MessengerService.sendRequest): open, set
 * headers, write the body to openStream(), then readBody() sends it and reads the whole reply.
 */
public final class HttpClient {
    /** The URL the next request is posted to. */
    public String account;
    /** The reply body of the last request (null until readBody). */
    public byte body[];

    private HttpConnection connection;
    private OutputStream requestStream;
    private InputStream responseStream;
    private int statusCode;
    private int contentLength;

    public HttpClient() {
    }

    /**
     * Opens the connection as a POST; throws ConnectionNotFoundException when the URL's scheme
     * cannot be served.
     */
    public void open() throws IOException {
        // Drops any previous exchange and its reply, so a new request never sees an earlier body.
        release(true);
        statusCode = -1;
        contentLength = -1;
        connection = (HttpConnection) Connector.open(account, Connector.READ_WRITE, true);
        connection.setRequestMethod(HttpConnection.POST);
    }

    /** Headers without a value are left out. */
    public void setHeader(String name, String value) throws IOException {
        if (connection != null && value != null) {
            connection.setRequestProperty(name, value);
        }
    }

    /** The stream for the request body, or null when it cannot be opened. */
    public OutputStream openStream() {
        try {
            requestStream = connection.openOutputStream();
            return requestStream;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the request and reads the whole reply body.
     */
    public byte[] readBody() throws IOException {
        HttpConnection conn = connection;
        if (conn == null) {
            throw new IOException("not open");
        }
        // The body must be flushed and closed before the response code is asked for.
        if (requestStream != null) {
            requestStream.flush();
            requestStream.close();
            requestStream = null;
        }
        statusCode = conn.getResponseCode();
        // getLength gives -1 when the server sent no Content-Length; the loop then reads to the
        // end of the stream.
        int declared = (int) conn.getLength();
        InputStream in = conn.openInputStream();
        responseStream = in;
        ByteArrayOutputStream data = new ByteArrayOutputStream(declared > 0 ? declared : 256);
        byte chunk[] = new byte[512];
        int read;
        // With a declared length the loop stops once that many bytes are in, without waiting for
        // the stream to end; a declared 0 reads nothing.
        while ((declared < 0 || data.size() < declared) && (read = in.read(chunk, 0, chunk.length)) >= 0) {
            data.write(chunk, 0, read);
        }
        // A release from another thread sets connection to null; the reply read so far is then
        // discarded and this call fails.
        if (connection != conn) {
            throw new IOException("aborted");
        }
        body = data.toByteArray();
        // With a declared length, that value is reported even when the stream ended early and body
        // is shorter.
        contentLength = declared >= 0 ? declared : body.length;
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The Content-Length of the reply, or the length read when the server sent none. */
    public int getContentLength() {
        return contentLength;
    }

    public String getHeader(String name) throws IOException {
        return connection == null ? null : connection.getHeaderField(name);
    }

    /**
     * Closes the connection. force is used from other threads to abort a hanging exchange; then
     * the reply is dropped as well.
     */
    public void release(boolean force) {
        if (force) {
            body = null;
        }
        // Each close is tried on its own so a failure on one still lets the rest close and all
        // fields be cleared.
        try {
            if (requestStream != null) {
                requestStream.close();
            }
        } catch (Exception e) {
        }
        requestStream = null;
        try {
            if (responseStream != null) {
                responseStream.close();
            }
        } catch (Exception e) {
        }
        responseStream = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
    }
}
