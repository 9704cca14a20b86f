package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.StreamResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a media stream read from the store. It owns the store's response and closes it
 * when it is closed.
 */
public class OfflineStoreMediaStream extends InputStream {

    private final Response response;
    private final StreamResult stream;
    private boolean closed;

    OfflineStoreMediaStream(Response response) {
        this.response = response;
        this.stream = response.getStreamResult();
    }

    public String getContentType() {
        return response.getHeader("Content-Type");
    }

    /**
     * The length in bytes, as text.
     */
    public String getContentLength() {
        return response.getHeader("Content-Length");
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("The media stream is closed");
        }
        return length == 0 ? 0 : stream.read(buffer, offset, length);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            response.close();
        }
    }
}
