package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataUploadMedia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Media to upload: its bytes and content type.
 */
public class ODataUploadMediaDefaultImpl implements ODataUploadMedia {

    private static final long serialVersionUID = 1L;

    private final byte[] data;
    private final String contentType;

    public ODataUploadMediaDefaultImpl(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getContentLength() {
        return data.length;
    }

    /**
     * A new stream over the bytes on each call.
     */
    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }
}
