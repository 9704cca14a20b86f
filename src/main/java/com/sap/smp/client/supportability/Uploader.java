package com.sap.smp.client.supportability;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Sends a payload to the server.
 */
public interface Uploader {

  /**
   * Gives the payload to send; the uploader closes the stream.
   */
  interface PayloadProvider {
    InputStream providePayload() throws IOException;
  }

  void send(Map<String, String> headers, PayloadProvider payloadProvider, UploaderListener listener);
}
